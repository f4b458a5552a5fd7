/*
 * The start page and its files, the local API, links, the file chooser, the
 * camera, confirm dialogs and back.
 */
package com.syvenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Drives the launched app through the inherited app helper and checks how the WebView's client and
 * chrome callbacks behave. It covers served assets and the local API, overridden and blocked
 * links, the file chooser's results, the camera grant, confirm dialogs and the back key. The
 * client is also called directly through the Robolectric shadow, for requests to other hosts.
 */
public class PageTest extends AppCase {
  /**
   * Reads the whole response stream, so a response can be read only once; the script checks below
   * therefore fetch the same path twice.
   */
  private String body(WebResourceResponse r) throws Exception {
    return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test public void startPageIsServedWithTheSaveScript() throws Exception {
    app.launch(null);
    assertEquals("https://appassets.androidplatform.net/", app.web.getUrl());
    // The root and /account must both get the page with the save script injected just before
    // </head>.
    for (String path : new String[] { "/", "/account" }) {
      WebResourceResponse page = app.get(path);
      assertEquals(200, page.getStatusCode());
      assertEquals("text/html", page.getMimeType());
      String html = body(page);
      assertTrue(html.contains("<script src='/android-save.js'></script></head>"));
      assertTrue(html.contains("Save to Google Drive"));
    }
    assertEquals("text/javascript", app.get("/android-save.js").getMimeType());
    assertTrue(body(app.get("/android-save.js")).contains("CUTEPDF_SAVE_START"));
    // A path that climbs out of the asset folder, an absent asset and an unknown route must all
    // answer 404 instead of falling through to the network.
    assertEquals(404, app.get("/../AndroidManifest.xml").getStatusCode());
    assertEquals(404, app.get("/missing.png").getStatusCode());
    assertEquals(404, app.get("/tools/merge").getStatusCode());
    // A null response leaves WebView to load another host's request itself, untouched by the app.
    assertNull(shadowOf(app.web).getWebViewClient().shouldInterceptRequest(app.web, Launcher.request("https://other.example/", true)));
  }

  @Test public void localApiAnswers() throws Exception {
    app.launch(null);
    // The local API reports a free app with no account, and any /api path it does not know answers
    // {"enabled":false}.
    assertEquals("{\"free\":true,\"accountRequired\":false}", body(app.get("/api/session")));
    assertTrue(body(app.get("/api/checkout/status")).contains("\"checkoutEnabled\":false"));
    assertEquals("{\"enabled\":false}", body(app.get("/api/anything")));
    assertEquals("application/json", app.get("/api/session").getMimeType());
  }

  @Test public void linksStayOpenOutsideOrAreBlocked() throws Exception {
    app.launch(null);
    // The app's own origin must not be overridden, so it stays in the WebView; mailto is
    // overridden and handed to a VIEW intent.
    assertFalse(app.link("https://appassets.androidplatform.net/account"));
    assertTrue(app.link("mailto:help@syvenia.example"));
    app.report();
    assertTrue(app.saw("started: android.intent.action.VIEW null mailto:help@syvenia.example"));
    assertTrue(app.link("intent://evil"));
    assertTrue(shadowOf(app.web).getWebViewClient().shouldOverrideUrlLoading(app.web, Launcher.request("https://example.com/", false)));
    app.report();
    assertFalse(app.saw("intent://evil"));
    assertFalse(app.saw("https://example.com/"));
    // With checkActivities on, Robolectric fails startActivity when nothing resolves the intent,
    // so the http link must end in the toast.
    shadowOf(app.activity.getApplication()).checkActivities(true);
    app.link("http://example.com/");
    expect("toast: No app available to open this link");
  }

  @Test public void fileChooserHandsPickedFilesToThePage() throws Exception {
    app.launch(null);
    File a = file("a.pdf", new byte[1]), b = file("b.pdf", new byte[1]);
    app.choose(false);
    app.report();
    // Request code 10 marks the open-file chooser; SaveTest sees 11 for the save picker.
    assertEquals(10, app.picker.requestCode);
    app.pick(a.getPath());
    expect("chosen: [file://" + a.getPath() + "]");
    app.choose(true);
    app.report();
    app.pick(a.getPath(), b.getPath());
    expect("chosen: [file://" + a.getPath() + ", file://" + b.getPath() + "]");
    // Opening the chooser again while one is pending must answer the first one with null, so the
    // page is not left waiting.
    app.choose(false);
    app.choose(false);
    expect("chosen: null");
    app.log.clear();
    app.report();
    // A pick with no files also gives null rather than an empty list.
    app.pick();
    expect("chosen: null");
  }

  @Test public void cameraIsGrantedOnlyToTheAppAfterThePermission() throws Exception {
    app.launch(null);
    // A camera request from any origin other than the app page is denied at once.
    app.camera("https://other.example/");
    expect("camera: denied");
    app.log.clear();
    // From the app page, nothing is answered until the runtime permission result arrives.
    app.camera(Launcher.PAGE);
    app.report();
    assertFalse(app.saw("camera:"));
    app.permit(false);
    expect("camera: denied");
    app.camera(Launcher.PAGE);
    app.permit(true);
    expect("camera: granted [android.webkit.resource.VIDEO_CAPTURE]");
    app.log.clear();
    // Once the permission is held, a later request is granted without calling permit again.
    app.camera(Launcher.PAGE);
    expect("camera: granted");
  }

  @Test public void confirmIsAlwaysCompleted() throws Exception {
    app.launch(null);
    // answers[i] pairs with results[i]; null stands for dismissing with back, which must still
    // complete as a cancel.
    String[] answers = { "Confirm", "Cancel", null };
    String[] results = { "confirm: confirmed", "confirm: cancelled", "confirm: cancelled" };
    for (int i = 0; i < answers.length; i++) {
      app.log.clear();
      app.confirm("Delete?");
      app.report();
      // The dialog has an empty title, the message and both buttons.
      assertTrue(app.saw("dialog:  | Delete? | [Confirm] [Cancel]"));
      if (answers[i] == null) app.back(); else app.click(answers[i]);
      expect(results[i]);
    }
  }

  @Test public void backGoesThroughPageHistoryThenFinishes() throws Exception {
    app.launch(null);
    // The in-app /account link adds one history entry, so the first back returns within the page
    // and the second, with no history left, finishes the activity.
    app.link("https://appassets.androidplatform.net/account");
    app.back();
    assertTrue(app.saw("page went back"));
    assertFalse(app.activity.isFinishing());
    app.back();
    assertTrue(app.activity.isFinishing());
  }
}
