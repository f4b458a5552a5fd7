/*
 * Documents that other apps open or share into the app reach the page.
 */
package com.syvenia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

public class IncomingTest extends AppCase {
  private static final byte[] PDF = "%PDF-1.4 incoming".getBytes();

  /**
   * The document is queued at launch and delivered once the page load is finished.
   */
  @Test public void viewAtLaunchIsDeliveredAfterThePageLoadAndServed() throws Exception {
    File f = file("opened.pdf", PDF);
    app.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
    JSONObject doc = detail("cuteboy-incoming-document");
    assertEquals("opened.pdf", doc.getString("name"));
    // A file: VIEW intent has no type, so the type comes from the resolver or from the
    // application/pdf fallback.
    assertEquals("application/pdf", doc.getString("type"));
    WebResourceResponse r = app.get(doc.getString("url"));
    assertEquals(200, r.getStatusCode());
    // response marks the body no-store and reads it from the content resolver at request time.
    assertEquals("no-store", r.getResponseHeaders().get("Cache-Control"));
    assertArrayEquals(PDF, r.getData().readAllBytes());
    assertEquals(404, app.get("/incoming/unknown").getStatusCode());
  }

  @Test public void sendLaterIsDeliveredAtOnce() throws Exception {
    app.launch(null);
    // The intent's own type wins over the resolver's, so application/x-pdf reaches the page.
    app.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("application/x-pdf")
        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("shared.pdf", PDF))));
    app.report();
    JSONObject doc = detail("cuteboy-incoming-document");
    assertEquals("shared.pdf", doc.getString("name"));
    assertEquals("application/x-pdf", doc.getString("type"));
    assertArrayEquals(PDF, app.get(doc.getString("url")).getData().readAllBytes());
  }

  @Test public void intentsWithoutADocumentDeliverNothing() throws Exception {
    // The sign-in callback and https links are not content: or file: URIs, and a SEND without
    // EXTRA_STREAM carries no document.
    app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("com.syvenia.app:/account?error=x")));
    app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a.pdf")));
    app.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf"));
    app.report();
    assertFalse(app.saw("cuteboy-incoming-document"));
    File gone = file("gone.pdf", PDF);
    app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(gone)));
    app.report();
    // The record outlives delivery, but the file is opened only when it is fetched, so deleting it
    // turns the fetch into a 404.
    gone.delete();
    assertEquals(404, app.get(detail("cuteboy-incoming-document").getString("url")).getStatusCode());
  }
}
