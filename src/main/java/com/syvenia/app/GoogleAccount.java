/*
 * The signed-in account and its cloud storage on the app's web service. show opens the account
 * dialog, sign-in goes through the browser and comes back to callback as the redirect URI with a
 * token, refresh checks the session, and cloud posts the page's storage requests with the bearer
 * token. Token and email live in SharedPreferences. Network calls run one at a time on a single
 * worker, and their results come back on the UI thread, dropped after close. A 401 from the
 * service signs out and tells the page.
 */
package com.syvenia.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class GoogleAccount {
  private static final String ORIGIN = System.getProperty("app.origin", "https://www.checkout-host.example");
  /**
   * The browser comes back to MainActivity through this URI, with token and email, or error.
   */
  private static final String REDIRECT = "com.syvenia.app:/account";
  private final MainActivity activity;
  private final SharedPreferences prefs;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private volatile boolean closed;

  GoogleAccount(MainActivity activity) {
    this.activity = activity;
    this.prefs = activity.getSharedPreferences("google-account-v1", MainActivity.MODE_PRIVATE);
  }

  private String token() { return prefs.getString("token", ""); }

  private void ui(Runnable task) {
    activity.runOnUiThread(() -> { if (!closed && !activity.isFinishing()) task.run(); });
  }

  private void toast(String text) { Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }

  void show() {
    AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle("Account");
    if (token().isEmpty()) {
      dialog.setMessage("Sign in to keep your documents in cloud storage.")
          .setPositiveButton("Sign in with Google", (d, w) -> {
            Uri uri = Uri.parse(ORIGIN + "/api/account/google?redirect=" + Uri.encode(REDIRECT));
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
            catch (Exception noBrowser) { toast("No app available to open this link"); }
          })
          .setNegativeButton("Cancel", null);
    } else {
      dialog.setMessage("Signed in as " + prefs.getString("email", ""))
          .setPositiveButton("Sign out", (d, w) -> signOut(token()))
          .setNegativeButton("Close", null);
    }
    dialog.show();
  }

  /**
   * Signs out only while the token that the service refused is still the current one.
   */
  private void signOut(String token) {
    if (token.isEmpty() || !token.equals(token())) return;
    prefs.edit().remove("token").remove("email").commit();
    activity.cloudSignedOut();
  }

  void callback(Uri uri) {
    if (uri == null || !REDIRECT.equals(uri.getScheme() + ":" + uri.getPath())) return;
    String error = uri.getQueryParameter("error");
    String token = uri.getQueryParameter("token");
    if (error != null || token == null || token.isEmpty()) { toast(error == null ? "Sign-in failed. Please retry." : error); return; }
    prefs.edit().putString("token", token).putString("email", uri.getQueryParameter("email")).commit();
    refresh();
  }

  void refresh() {
    String token = token();
    if (closed || token.isEmpty()) return;
    worker.execute(() -> {
      // A network failure leaves the account as it is; a 401 signs out inside call.
      try { call("/api/account/session", null, token); } catch (Exception ignored) {}
    });
  }

  void cloud(JSONObject request, WebView web) {
    String action = request.optString("action");
    String token = token();
    if (token.isEmpty()) {
      result(web, action, null, "Sign in to use cloud storage.");
      show();
      return;
    }
    worker.execute(() -> {
      try { result(web, action, call("/api/cloud", request, token), null); }
      catch (Exception e) { result(web, action, null, e.getMessage() == null ? "Cloud storage is unavailable. Please retry." : e.getMessage()); }
    });
  }

  private void result(WebView web, String action, JSONObject detail, String error) {
    try {
      JSONObject o = detail == null ? new JSONObject() : detail;
      o.put("action", action);
      if (error != null) o.put("error", error);
      ui(() -> web.evaluateJavascript("window.dispatchEvent(new CustomEvent('cuteboy-cloud-result',{detail:" + o + "}));", null));
    } catch (Exception ignored) {}
  }

  /**
   * One request to the service with the bearer token: a GET when body is null, otherwise a JSON
   * POST. Returns the JSON of a 2xx answer and throws with the service's error text otherwise.
   */
  private JSONObject call(String path, JSONObject body, String token) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
    try {
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(45000);
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Origin", ORIGIN);
      connection.setRequestProperty("Authorization", "Bearer " + token);
      if (body != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      }
      int code = connection.getResponseCode();
      if (code == 401) {
        ui(() -> signOut(token));
        throw new IOException("Signed out. Sign in again to use cloud storage.");
      }
      InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      if (input != null) {
        try (InputStream stream = input) {
          byte[] chunk = new byte[8192];
          int read;
          while ((read = stream.read(chunk)) != -1) buffer.write(chunk, 0, read);
        }
      }
      String text = buffer.toString("UTF-8").trim();
      JSONObject json = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
      if (code < 200 || code >= 300) throw new IOException(json.optString("error", "Cloud service error " + code + "."));
      return json;
    } finally {
      connection.disconnect();
    }
  }

  void close() { closed = true; worker.shutdownNow(); }
}
