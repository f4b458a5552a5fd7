/*
 * Runs a single-page PDF app in a WebView, serving its files from bundled assets under a fixed
 * virtual HTTPS host, and connects the page's JavaScript to native features through prompt
 * messages. The intercepting client answers incoming-document paths, fixed JSON for API paths, and
 * asset files, and adds a save script to every HTML page. Prompts named CUTEPDF_* start Drive
 * uploads, cloud, account and payment actions, remote office conversions and a chunked file save.
 * Their results reach the page later as window events. Saves and Drive writes go through the
 * system document picker, and onActivityResult routes each result by request code. Flags let only
 * one flow of each kind run at a time.
 */
package com.syvenia.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity implements PaymentResultWithDataListener {
  /**
   * Requests to this host are served from the APK's assets. Prompts, confirms and camera grants
   * are also only honoured for pages on this host.
   */
  private static final String HOST = "appassets.androidplatform.net";
  private WebView web;
  private final IncomingDocument incoming = new IncomingDocument();
  /**
   * A single thread runs conversions one after another, and officeBusy further limits them to one
   * in flight.
   */
  private final ExecutorService officeWorker = Executors.newSingleThreadExecutor();
  /**
   * The file-chooser callback waiting for a picker result. It must be answered exactly once, so it
   * is given null before being replaced and again when the activity is destroyed.
   */
  private ValueCallback<Uri[]> chooser;
  /**
   * A WebView camera request that waits for the runtime permission dialog (request code 20).
   */
  private PermissionRequest cameraRequest;
  private boolean officeBusy;
  /**
   * Gathers the base64 chunks of a CUTEPDF_SAVE_* transfer into a file under the cache directory.
   */
  private final ChunkedSave saveTransfer = new ChunkedSave();
  private GoogleAccount account;
  /**
   * Both Drive writes and regular saves use this executor, so their file writes never overlap.
   */
  private final ExecutorService driveWorker = Executors.newSingleThreadExecutor();
  private byte[] driveBytes;
  /**
   * Holds the page-side id of the one Drive save in progress. While it is non-null, startDrive
   * refuses a second request.
   */
  private String driveRequest;
  private DirectPayments payments;
  /**
   * A finished transfer file that waits for payment authorization and a destination. It is deleted
   * when replaced, cancelled, copied or on destroy.
   */
  private File pendingSave;
  private String pendingName = "document.pdf";
  private String pendingType = "application/pdf";
  /**
   * saveDialog stays set from the moment the picker opens until the copy ends. checkingSave stays
   * set while payments.authorize is pending. Either flag rejects new save messages.
   */
  private boolean saveDialog, checkingSave;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    account = new GoogleAccount(this);
    web = new WebView(this);
    FrameLayout root = new FrameLayout(this);
    root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);
    // Pads the root by the system bar insets so the page is not drawn under them. The insets are
    // returned unconsumed.
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    // Page scripts can read these tokens from navigator.userAgent.
    s.setUserAgentString(s.getUserAgentString() + " CuteboyAndroid/68 CuteboyDirectAPK/68");
    // File URLs are turned off, so asset files reach the page only through the request interceptor
    // below.
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

    payments = new DirectPayments(this, web);
    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        Uri u = r.getUrl();
        // Returning null lets WebView load the request itself, so only requests for HOST are
        // answered here.
        if (!HOST.equals(u.getHost())) return null;
        String p = u.getPath();
        if (p.startsWith("/incoming/")) return incoming.response(p);
        // Every /api/ path gets a fixed local JSON answer. Session reports free use without an
        // account, checkout status reports payments off, and any other path gets
        // {"enabled":false}.
        if (p.startsWith("/api/")) {
          String body = p.equals("/api/session") ? "{\"free\":true,\"accountRequired\":false}"
              : p.equals("/api/checkout/status") ? "{\"configured\":false,\"checkoutEnabled\":false,\"message\":\"All PDF tools are free today. Paid features are not enabled.\"}"
              : "{\"enabled\":false}";
          return new WebResourceResponse("application/json", "UTF-8", new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        }
        // Example: "/" and "/account" both become "/index.html". "/tools/merge" has no dot in its
        // last segment, so it becomes "/tools/merge.html" and is read from
        // "site/tools/merge.html".
        if (p.equals("/")) p = "/index.html";
        if (p.equals("/account")) p = "/index.html";
        // Any path containing ".." gets a 404 before the assets are touched.
        if (p.contains("..")) return error();
        String tail = p.substring(p.lastIndexOf('/') + 1);
        if (!tail.contains(".")) p += ".html";
        try {
          // The extension is taken after the last dot. JavaScript and wasm types are forced, and
          // any extension with no known type falls back to application/octet-stream.
          String ext = p.substring(p.lastIndexOf('.') + 1);
          String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
          if (ext.equals("js") || ext.equals("mjs")) mime = "text/javascript";
          if (ext.equals("wasm")) mime = "application/wasm";
          if (mime == null) mime = "application/octet-stream";
          InputStream in = getAssets().open("site" + p);
          // HTML is read fully so android-save.js can be added before every "</head>". A page
          // without that tag gets no script.
          if (ext.equals("html")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192]; int count;
            while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
            in.close();
            String html = new String(bytes.toByteArray(), StandardCharsets.UTF_8)
                .replace("</head>", "<script src='/android-save.js'></script></head>");
            in = new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));
          }
          Map<String, String> headers = new HashMap<>();
          // no-store makes WebView ask the interceptor again instead of using a cached copy.
          headers.put("Cache-Control", "no-store");
          return new WebResourceResponse(mime, "UTF-8", 200, "OK", headers, in);
        } catch (Exception e) {
          Log.e("CutePDF", "Asset failed: " + p, e);
          return error();
        }
      }
      // Gives queued incoming documents to the page after each page load.
      @Override public void onPageFinished(WebView v, String u) { incoming.deliver(v, u); }
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        Uri u = r.getUrl();
        // https navigation on HOST stays in the WebView. Main-frame http, https and mailto links
        // open in an outside app. All other navigation is blocked by returning true.
        if ("https".equals(u.getScheme()) && HOST.equals(u.getHost())) return false;
        if (r.isForMainFrame() && Arrays.asList("https", "http", "mailto").contains(u.getScheme())) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, u));
          } catch (Exception noBrowser) { toast("No app available to open this link"); }
        }
        return true;
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onPermissionRequest(PermissionRequest r) {
        // The trailing slash is stripped so the origin matches the bare host URL. Only video
        // capture is ever granted, even when more resources were asked for.
        String origin = r.getOrigin().toString().replaceAll("/$", "");
        if (!("https://appassets.androidplatform.net".equals(origin)
            && Arrays.asList(r.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE))) {
          r.deny(); return;
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
          r.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
          return;
        }
        // A newer request replaces a waiting one, and the old one is denied so it does not hang.
        if (cameraRequest != null) cameraRequest.deny();
        cameraRequest = r;
        requestPermissions(new String[] { Manifest.permission.CAMERA }, 20);
      }
      @Override public void onPermissionRequestCanceled(PermissionRequest r) {
        if (cameraRequest == r) cameraRequest = null;
      }
      @Override public boolean onJsConfirm(WebView v, String url, String message, JsResult result) {
        if (!HOST.equals(Uri.parse(url).getHost())) return false;
        // Dismissing the dialog by back or by touching outside counts as cancel, so the JsResult
        // is always completed.
        new AlertDialog.Builder(MainActivity.this)
            .setMessage(message)
            .setPositiveButton("Confirm", (d, w) -> result.confirm())
            .setNegativeButton("Cancel", (d, w) -> result.cancel())
            .setOnCancelListener(d -> result.cancel())
            .show();
        return true;
      }
      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // Any earlier callback gets null first, since every chooser callback must be answered.
        if (chooser != null) chooser.onReceiveValue(null);
        chooser = cb;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        // Request code 10 brings the picked URIs back through onActivityResult.
        try { startActivityForResult(i, 10); } catch (Exception e) { chooser.onReceiveValue(null); chooser = null; }
        return true;
      }
      // The prompt message names a command and value holds its JSON. confirm("ok") tells the page
      // the command was accepted and cancel() reports a failure. Returning false leaves any other
      // prompt to WebView's default handling.
      @Override public boolean onJsPrompt(WebView v, String url, String message, String value, JsPromptResult res) {
        if (!"https".equals(Uri.parse(url).getScheme()) || !HOST.equals(Uri.parse(url).getHost())) return false;
        if (message.equals("CUTEPDF_DRIVE")) {
          // startDrive only opens a dialog. The outcome arrives later as a cuteboy-drive-result
          // event.
          try { startDrive(value); res.confirm("ok"); } catch (Exception e) { res.cancel(); toast("Could not prepare PDF for Drive. Try a PDF below 20 MB."); }
          return true;
        }
        if (message.equals("CUTEPDF_CLOUD")) {
          try {
            // The payload length is capped before the JSON is parsed.
            if (value == null || value.length() > 30_408_704) throw new IOException();
            account.cloud(new JSONObject(value), web); res.confirm("ok");
          } catch (Exception e) { res.cancel(); }
          return true;
        }
        // While a conversion is running, office returns at once and no result event follows this
        // call.
        if (message.equals("CUTEPDF_OFFICE")) { office(value); res.confirm("ok"); return true; }
        if (message.equals("CUTEPDF_DIRECT_PAYMENTS")) {
          try {
            JSONObject o = new JSONObject(value);
            // "retry" runs authorization again for the file that is already pending, and no new
            // transfer is needed.
            if (o.optString("action").equals("retry")) attemptSave();
            else payments.action(o);
            res.confirm("ok");
          } catch (Exception ignored) { res.cancel(); }
          return true;
        }
        if (message.equals("CUTEPDF_ACCOUNT")) { account.show(); res.confirm("ok"); return true; }
        // Save protocol: START with a size returns a transfer id. CHUNK appends base64 data to
        // that id. FINISH turns the transfer into pendingSave and tries to save it. ABORT drops
        // the transfer.
        if (!message.startsWith("CUTEPDF_SAVE_")) return false;
        try {
          // Refused while a picker or an authorization is open, so the pending file cannot change
          // under it.
          if (saveDialog || checkingSave) throw new IOException("Finish the current save first.");
          JSONObject o = new JSONObject(value);
          if (message.equals("CUTEPDF_SAVE_START")) {
            // A new START deletes any earlier file that was never saved.
            if (pendingSave != null) { pendingSave.delete(); pendingSave = null; }
            pendingType = o.optString("type", "application/octet-stream");
            pendingName = o.optString("name", "document.pdf");
            res.confirm(saveTransfer.start(getCacheDir(), o.getLong("size")));
          } else if (message.equals("CUTEPDF_SAVE_CHUNK")) {
            saveTransfer.append(o.getString("id"), o.getString("data")); res.confirm("ok");
          } else if (message.equals("CUTEPDF_SAVE_FINISH")) {
            pendingSave = saveTransfer.finish(o.getString("id")); attemptSave(); res.confirm("ok");
          } else if (message.equals("CUTEPDF_SAVE_ABORT")) {
            saveTransfer.abort(o.optString("id")); res.confirm("ok");
          } else res.cancel();
        } catch (Exception e) { res.cancel(); toast(e.getMessage() == null ? "Could not prepare file for saving" : e.getMessage()); }
        return true;
      }
    });

    // From API 33 the back gesture goes through this callback. Older versions use onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> { if (web.canGoBack()) web.goBack(); else finish(); });
    web.loadUrl("https://" + HOST + "/");
    // The launch intent can carry an account callback URI and a shared document. accept gets false
    // here and true from onNewIntent.
    account.callback(getIntent().getData());
    incoming.accept(this, web, getIntent(), false);
  }

  /**
   * Accepts one request at a time. The id must be 1 to 80 letters, digits or hyphens. The decoded
   * data must be 5 to 20,971,520 bytes and start with "%PDF-".
   */
  private void startDrive(String raw) throws Exception {
    if (driveRequest != null) throw new IOException("A save is already open.");
    if (raw == null || raw.length() > 30_408_704) throw new IOException();
    JSONObject o = new JSONObject(raw);
    String id = o.getString("id");
    if (!id.matches("[a-zA-Z0-9-]{1,80}")) throw new IOException();
    byte[] data = Base64.decode(o.getString("data"), Base64.DEFAULT);
    if (data.length < 5 || data.length > 20_971_520 || data[0] != '%' || data[1] != 'P' || data[2] != 'D' || data[3] != 'F' || data[4] != '-') throw new IOException();
    // Example: "Q3:report/v2" becomes "Q3_report_v2.pdf". The name is cut to 160 characters before
    // ".pdf" is added, so it can reach 164.
    String name = o.optString("name", "document.pdf").replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    if (name.length() > 160) name = name.substring(0, 160);
    if (!name.toLowerCase(Locale.ROOT).endsWith(".pdf")) name += ".pdf";
    // The state is stored before the dialog opens so that cancelling can report back through
    // finishDrive. finalName gives the lambda a fixed copy, because name is reassigned.
    driveBytes = data; driveRequest = id; String finalName = name;
    new AlertDialog.Builder(this).setTitle("Save PDF to Google Drive")
        .setMessage("In the next screen, open the location menu and choose your Google Drive account and folder. If Drive is missing, install or sign in to the Google Drive app first. Only this PDF is shared. Google Drive may finish uploading in the background.")
        .setNegativeButton("Cancel", (d, w) -> finishDrive(false, false, null))
        .setOnCancelListener(d -> finishDrive(false, false, null))
        .setPositiveButton("Choose Drive folder", (d, w) -> {
          Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf");
          intent.putExtra(Intent.EXTRA_TITLE, finalName);
          try { startActivityForResult(intent, 12); } catch (Exception e) { finishDrive(false, false, "No file picker is available."); }
        }).show();
  }

  /**
   * Clears the state first so a new Drive save can start even if no event is sent. The null id
   * check makes any later call report nothing.
   */
  private void finishDrive(boolean saved, boolean drive, String error) {
    String id = driveRequest; driveRequest = null; driveBytes = null;
    if (id == null || isFinishing() || isDestroyed()) return;
    try {
      JSONObject o = new JSONObject().put("id", id).put("saved", saved).put("drive", drive);
      if (error != null) o.put("error", error);
      // The JSON object is placed directly in the script as the event's detail literal.
      web.evaluateJavascript("window.dispatchEvent(new CustomEvent('cuteboy-drive-result',{detail:" + o.toString() + "}));", null);
    } catch (Exception ignored) {}
  }

  /**
   * The conversion service, set by the office.origin system property.
   */
  private static final String OFFICE = System.getProperty("office.origin", "https://www.docservice.example");

  // Forwards a size-bounded conversion request to the conversion service.
  private void office(String payload) {
    // officeBusy is set here on the UI thread and cleared on the UI thread after the result is
    // sent.
    if (officeBusy) return;
    officeBusy = true;
    officeWorker.execute(() -> {
      JSONObject out = new JSONObject();
      try {
        // Checks run on the worker so that a rejected request still reaches the page as an error
        // event.
        if (payload.length() > 14_100_000) throw new IOException("Choose a file below 10 MB.");
        JSONObject request = new JSONObject(payload);
        String action = request.optString("action");
        if (!Arrays.asList("start", "status", "download").contains(action)) throw new IOException("Invalid conversion action.");
        // Only "start" needs consent. "status" and "download" are passed on without it.
        if (action.equals("start") && !request.optBoolean("consent")) throw new IOException("Online conversion requires your permission.");
        HttpURLConnection connection = (HttpURLConnection)
            new URL(OFFICE + "/api/office-conversion").openConnection();
        try {
          connection.setConnectTimeout(15000); connection.setReadTimeout(45000);
          // Redirects are not followed, so a 3xx answer comes back to the page with its own status
          // and body.
          connection.setInstanceFollowRedirects(false); connection.setRequestMethod("POST");
          connection.setDoOutput(true); connection.setRequestProperty("Origin", OFFICE);
          connection.setRequestProperty("Content-Type", "application/json");
          try (OutputStream writer = connection.getOutputStream()) {
            writer.write(payload.getBytes(StandardCharsets.UTF_8));
          }
          int code = connection.getResponseCode();
          // For codes of 400 and above, the error stream is read so the page still gets the
          // service's body.
          InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream();
          if (input == null) throw new IOException("Conversion service unavailable.");
          ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count;
          try (InputStream source = input) {
            while ((count = source.read(buffer)) != -1) {
              bytes.write(buffer, 0, count);
              // Reading stops with an error once more than 26,214,400 bytes are buffered.
              if (bytes.size() > 26_214_400) throw new IOException("Converted file too large.");
            }
          }
          // The event detail holds status, content type and base64 body on success, and only error
          // after an exception.
          out.put("status", code); out.put("type", connection.getContentType());
          out.put("data", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } finally {
          connection.disconnect();
        }
      } catch (Exception e) { try { out.put("error", e.getMessage()); } catch (Exception ignored) {} }
      String result = out.toString();
      runOnUiThread(() -> {
        officeBusy = false;
        if (!isFinishing()) web.evaluateJavascript("window.dispatchEvent(new CustomEvent('cuteboy-office-result',{detail:" + result + "}));", null);
      });
    });
  }

  /**
   * Payment callbacks are passed to DirectPayments. Failure passes on neither the code nor the
   * message.
   */
  @Override public void onPaymentSuccess(String id, PaymentData data) { payments.success(data); }
  @Override public void onPaymentError(int code, String message, PaymentData data) { payments.failure(); }

  /**
   * Used for rejected paths and missing assets alike.
   */
  private WebResourceResponse error() {
    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
        Collections.emptyMap(), new ByteArrayInputStream("Not found".getBytes()));
  }
  private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

  /**
   * payments.authorize takes two callbacks. One opens the picker; the other tells the page to show
   * plans. The file stays pending, so a later "retry" can go on with it.
   */
  private void attemptSave() {
    if (pendingSave == null || saveDialog || checkingSave) return;
    checkingSave = true;
    payments.authorize(() -> { checkingSave = false; openSavePicker(); }, () -> {
      checkingSave = false;
      web.evaluateJavascript("window.dispatchEvent(new Event('cuteboy-direct-plans'));", null);
    });
  }

  /**
   * Request code 11 is used. Type and title come from the START message, and saveDialog stays true
   * until the copy ends.
   */
  private void openSavePicker() {
    if (pendingSave == null || saveDialog) return;
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType(pendingType).putExtra(Intent.EXTRA_TITLE, pendingName);
    saveDialog = true;
    try { startActivityForResult(intent, 11); } catch (Exception e) { saveDialog = false; toast("Could not open file picker"); }
  }

  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    // Code 20 is the camera request. An empty results array, such as from an interrupted dialog,
    // denies it, and the waiting request is cleared either way.
    if (code == 20 && cameraRequest != null) {
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
        cameraRequest.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
      else cameraRequest.deny();
      cameraRequest = null;
    }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Request codes: 12 is a Drive save, 10 is the file chooser and 11 is a regular save.
    if (request == 12 && driveRequest != null) {
      // Cancelling or getting no URI reports saved false with no error message.
      if (result != RESULT_OK || data == null || data.getData() == null) { finishDrive(false, false, null); return; }
      // The bytes are captured before the task runs, because finishDrive clears driveBytes.
      Uri target = data.getData(); byte[] bytes = driveBytes;
      driveWorker.execute(() -> {
        boolean ok = false, drive = false; String error = "Could not save this PDF. Check the selected folder, connection and available storage before retrying.";
        try {
          // Only content URIs are written.
          if (bytes == null || !"content".equals(target.getScheme())) throw new IOException();
          try (OutputStream out = getContentResolver().openOutputStream(target, "w")) {
            if (out == null) throw new IOException();
            out.write(bytes); out.flush();
          }
          ok = true; error = null;
          // drive is true only when the chosen provider has the Google Drive storage authority.
          // Any other folder still counts as saved.
          drive = "com.google.android.apps.docs.storage".equals(target.getAuthority());
        } catch (Exception ignored) {}
        boolean finalOk = ok; boolean finalDrive = drive; String finalError = error;
        runOnUiThread(() -> finishDrive(finalOk, finalDrive, finalError));
      });
      return;
    }
    if (request == 10 && chooser != null) {
      ArrayList<Uri> uris = new ArrayList<>();
      if (result == RESULT_OK && data != null) {
        if (data.getClipData() != null) {
          // A multiple selection arrives as ClipData and a single file as getData. An empty list
          // is sent as null, meaning cancelled.
          for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) uris.add(data.getData());
      }
      chooser.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
      chooser = null;
    }
    if (request == 11) {
      // pendingSave is cleared at once and this branch owns source, deleting it on every path.
      File source = pendingSave; pendingSave = null;
      if (result != RESULT_OK || data == null || data.getData() == null || source == null) {
        saveDialog = false;
        if (source != null) source.delete();
        return;
      }
      Uri uri = data.getData();
      driveWorker.execute(() -> {
        boolean saved = false;
        try (InputStream in = new FileInputStream(source);
             OutputStream out = getContentResolver().openOutputStream(uri, "w")) {
          if (out == null) throw new IOException();
          // Copies in 64 KiB blocks so the whole file is never held in memory.
          byte[] buffer = new byte[65536]; int count; while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
          out.flush(); saved = true;
        } catch (Exception ignored) { }
        finally { source.delete(); }
        boolean finalSaved = saved;
        runOnUiThread(() -> {
          saveDialog = false;
          // After destroy, neither the save notice nor the toast happens. saved() is only called
          // on success.
          if (isDestroyed()) return;
          if (finalSaved) payments.saved();
          toast(finalSaved ? "File saved" : "Could not save file. Check available storage.");
        });
      });
    }
  }

  @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent); setIntent(intent);
    // A new intent is handled like the launch intent, except that accept gets true.
    if (account != null) account.callback(intent.getData());
    incoming.accept(this, web, intent, true);
  }
  /**
   * Called from outside this class to tell the page that cloud sign-out happened.
   */
  void cloudSignedOut() {
    if (web != null) web.evaluateJavascript("window.dispatchEvent(new Event('cuteboy-cloud-signed-out'));", null);
  }
  @Override protected void onResume() {
    // Account and payment state are refreshed each time the activity comes back to the foreground.
    super.onResume(); if (account != null) account.refresh(); if (payments != null) payments.refresh();
  }
  @Override protected void onDestroy() {
    // Settles every open WebView callback. shutdownNow interrupts the conversion, while shutdown
    // lets queued file writes finish.
    if (chooser != null) chooser.onReceiveValue(null);
    if (account != null) account.close();
    if (payments != null) payments.close();
    officeWorker.shutdownNow(); driveWorker.shutdown(); driveBytes = null;
    if (cameraRequest != null) cameraRequest.deny();
    incoming.close(); saveTransfer.close();
    if (pendingSave != null) pendingSave.delete();
    web.destroy(); super.onDestroy();
  }
}
