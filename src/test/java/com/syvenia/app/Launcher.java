/*
 * The start: runs the app under Robolectric, its host here, and plays the part of the host that
 * Robolectric lacks (the page's calls into the WebView's clients, the system pickers, the dialogs
 * on screen, the permission dialog and the browser). It starts the stand-in server of stubs/,
 * points the app.origin and office.origin settings at it, launches MainActivity (an argument, a
 * file or URI, becomes the launch intent's VIEW data), finishes the page load and then reads
 * commands from standard input; see the README. It prints each page event, toast, dialog and
 * started activity as it happens. Not a test: surefire doesn't run it; the tests drive the app
 * through the same methods.
 */
package com.syvenia.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;

import com.syvenia.stub.StandInServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
  static final String PAGE = "https://appassets.androidplatform.net/";
  private static final int[] BUTTONS = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL };
  /** One server a run: the app reads its settings once. */
  static StandInServer server;
  final List<String> log = Collections.synchronizedList(new ArrayList<>());
  boolean echo;
  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView web;
  /** The picker that the app opened last, and the last web link it opened outside. */
  ShadowActivity.IntentForResult picker;
  Uri link;
  /** The id that the last CUTEPDF_SAVE_START answered, which $id stands for in a command. */
  private String transfer = "";
  /** The page's confirm() that waits for its dialog. */
  private JsResult confirming;
  private int scripts = RecordingWebView.scripts.size(), toasts, dialogs;

  public static void main(String[] args) {
    if (args.length > 0) System.setProperty("launcher.open", args[0]);
    Result result = JUnitCore.runClasses(Launcher.class);
    for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  static void serve(StandInServer standIn) {
    server = standIn;
    System.setProperty("app.origin", standIn.origin());
    System.setProperty("office.origin", standIn.origin());
  }

  @Test public void run() throws Exception {
    echo = true;
    serve(new StandInServer(Files.createTempDirectory("stand-in").toFile()));
    String open = System.getProperty("launcher.open");
    launch(open == null ? null : new Intent(Intent.ACTION_VIEW, uri(open)));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      // Typed commands show already; piped ones are shown with their output.
      if (System.console() == null) System.out.println("> " + line);
      try { command(line); } catch (Exception e) { say("error: " + e); }
      report();
    }
    finish();
    server.stop();
  }

  void command(String line) throws Exception {
    String[] words = line.split("\\s+", 2);
    String rest = words.length > 1 ? words[1] : "";
    switch (words[0]) {
      case "GET": {
        WebResourceResponse r = get(rest);
        String body = r == null ? "" : new String(r.getData().readNBytes(160), UTF_8).replaceAll("\\s+", " ");
        say(r == null ? "left to the WebView" : (r.getStatusCode() == 0 ? 200 : r.getStatusCode()) + " " + r.getMimeType() + " " + body);
        break;
      }
      case "link": say(link(rest) ? "link: not loaded in the page" : "link: loaded in the page"); break;
      case "confirm": confirm(rest); break;
      case "choose": choose(rest.equals("multiple")); break;
      case "camera": camera(rest.isEmpty() ? PAGE : rest); break;
      case "pick": pick(rest.isEmpty() ? new String[0] : rest.split("\\s+")); break;
      case "open": controller.newIntent(new Intent(Intent.ACTION_VIEW, uri(rest))); break;
      case "share": controller.newIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri(rest))); break;
      case "browse": browse(); break;
      case "click": click(rest); break;
      case "allow": case "deny": permit(words[0].equals("allow")); break;
      case "wait": waitFor(null, Double.parseDouble(rest)); break;
      case "back": back(); break;
      default: {
        String answer = prompt(words[0], rest.replace("$id", transfer));
        if (words[0].equals("CUTEPDF_SAVE_START")) transfer = answer;
        say("answer: " + answer);
      }
    }
  }

  void say(String line) {
    log.add(line);
    if (echo) System.out.println(line);
  }

  boolean saw(String text) {
    synchronized (log) { for (String line : log) if (line.contains(text)) return true; }
    return false;
  }

  /** Runs the UI thread's work and prints what it showed, until text is seen or the time is up. */
  boolean waitFor(String text, double seconds) throws InterruptedException {
    long end = System.nanoTime() + (long) (seconds * 1e9);
    do {
      report();
      if (text != null && saw(text)) return true;
      Thread.sleep(20);
    } while (System.nanoTime() < end);
    return false;
  }

  void report() {
    shadowOf(Looper.getMainLooper()).idle();
    while (scripts < RecordingWebView.scripts.size()) say("event: " + RecordingWebView.scripts.get(scripts++));
    if (ShadowToast.shownToastCount() > toasts) { toasts = ShadowToast.shownToastCount(); say("toast: " + ShadowToast.getTextOfLatestToast()); }
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    while (dialogs < shown.size()) {
      Dialog d = shown.get(dialogs++);
      StringBuilder text = new StringBuilder("dialog:");
      if (d instanceof AlertDialog) {
        text.append(' ').append(Objects.toString(shadowOf((AlertDialog) d).getTitle(), ""))
            .append(" | ").append(Objects.toString(shadowOf((AlertDialog) d).getMessage(), "")).append(" |");
        for (int b : BUTTONS) {
          Button button = ((AlertDialog) d).getButton(b);
          if (button != null && button.getText().length() > 0) text.append(" [").append(button.getText()).append(']');
        }
      }
      say(text.toString());
    }
    for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
      say("started: " + i.getAction() + " " + i.getType() + " " + i.getData());
      if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null && String.valueOf(i.getData().getScheme()).startsWith("http")) link = i.getData();
    }
    for (ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
      if (!r.intent.getAction().equals(PackageManager.ACTION_REQUEST_PERMISSIONS)) picker = r;
    }
    // Robolectric keeps a cancel to itself instead of completing the result.
    if (confirming != null && (confirming.getResult() || ((ShadowJsResult) Shadow.extract(confirming)).wasCancelled())) {
      say("confirm: " + (confirming.getResult() ? "confirmed" : "cancelled"));
      confirming = null;
    }
  }

  void launch(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    shadowOf(web).pushEntryToHistory(web.getUrl());
    shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    report();
  }

  void finish() {
    controller.pause().stop().destroy();
    report();
  }

  private WebChromeClient chrome() { return shadowOf(web).getWebChromeClient(); }

  private static Uri uri(String arg) {
    return arg.matches("[a-zA-Z][\\w+.-]*:.*") ? Uri.parse(arg) : Uri.fromFile(new File(arg).getAbsoluteFile());
  }

  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /** The page's prompt(name, json): its value, cancel, or not handled. */
  String prompt(String name, String json) {
    JsPromptResult result = new JsPromptResult(r -> { });
    if (!chrome().onJsPrompt(web, PAGE, name, json, result)) return "not handled";
    return result.getResult() ? result.getStringResult() : "cancel";
  }

  WebResourceResponse get(String path) {
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(PAGE + path.replaceFirst("^/", ""), true));
  }

  /** Navigation from the page; a link that the app keeps is loaded as the WebView would. */
  boolean link(String url) {
    boolean taken = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, true));
    if (!taken) {
      web.loadUrl(url);
      shadowOf(web).pushEntryToHistory(url);
      shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }
    return taken;
  }

  void confirm(String text) {
    JsResult result = new JsResult(r -> { });
    if (chrome().onJsConfirm(web, PAGE, text, result)) confirming = result;
    else say("confirm: not handled");
  }

  void choose(boolean multiple) {
    chrome().onShowFileChooser(web, uris -> say("chosen: " + (uris == null ? "null" : Arrays.toString(uris))), new WebChromeClient.FileChooserParams() {
      public int getMode() { return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[0]; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return null; }
    });
  }

  void camera(String origin) {
    chrome().onPermissionRequest(new PermissionRequest() {
      public Uri getOrigin() { return Uri.parse(origin); }
      public String[] getResources() { return new String[] { RESOURCE_VIDEO_CAPTURE }; }
      public void grant(String[] resources) { say("camera: granted " + Arrays.toString(resources)); }
      public void deny() { say("camera: denied"); }
    });
  }

  /** Answers the runtime permission dialog that the app opened last. */
  void permit(boolean allow) {
    ShadowActivity.PermissionsRequest p = shadowOf(activity).getLastRequestedPermission();
    if (p == null) { say("no permission was asked for"); return; }
    if (allow) shadowOf(activity.getApplication()).grantPermissions(p.requestedPermissions);
    int[] results = new int[p.requestedPermissions.length];
    Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // As the system does, so that the activity may ask again.
    Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, p.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
        ReflectionHelpers.ClassParameter.from(int.class, p.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, answer));
  }

  /** Answers the picker that the app opened last with these files; none cancels it. */
  void pick(String... files) throws Exception {
    if (picker == null) { say("no picker is open"); return; }
    ShadowActivity.IntentForResult p = picker;
    picker = null;
    Intent data = files.length == 0 ? null : new Intent();
    ClipData clip = null;
    for (String name : files) {
      File file = new File(name).getAbsoluteFile();
      Uri uri = Uri.fromFile(file);
      if (p.requestCode == 12) {
        // A document provider's content: URI, backed by the file.
        uri = Uri.parse("content://com.syvenia.launcher.documents/" + Uri.encode(file.getName()));
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, new FileOutputStream(file));
      }
      if (clip == null) { data.setData(uri); clip = ClipData.newRawUri("", uri); }
      else clip.addItem(new ClipData.Item(uri));
    }
    if (files.length > 1) data.setClipData(clip);
    shadowOf(activity).receiveResult(p.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
  }

  /**
   * Plays the browser for the last web link: fetches it without following redirects, and a
   * redirect to an app's URI comes back as a new VIEW intent. Only this machine is fetched.
   */
  void browse() throws Exception {
    if (link == null || !"127.0.0.1".equals(link.getHost())) { say("browser: no link on this machine to open"); return; }
    HttpURLConnection connection = (HttpURLConnection) new URL(link.toString()).openConnection();
    connection.setInstanceFollowRedirects(false);
    int code = connection.getResponseCode();
    String location = connection.getHeaderField("Location");
    connection.disconnect();
    say("browser: " + code + (location == null ? "" : " " + location));
    if (location != null && !location.startsWith("http")) controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
  }

  void click(String label) {
    Dialog d = ShadowDialog.getLatestDialog();
    if (d instanceof AlertDialog && d.isShowing()) {
      for (int b : BUTTONS) {
        Button button = ((AlertDialog) d).getButton(b);
        if (button != null && label.contentEquals(button.getText())) { button.performClick(); return; }
      }
    }
    say("no button " + label + " on screen");
  }

  /** Back closes a dialog on screen first, as it does on a device. */
  void back() {
    Dialog d = ShadowDialog.getLatestDialog();
    if (d != null && d.isShowing()) { d.cancel(); return; }
    activity.onBackPressed();
    say(activity.isFinishing() ? "activity finished" : "page went back");
  }
}
