/*
 * Takes documents that other apps open or share into this one. accept records a VIEW or SEND
 * document under a random id and queues it, deliver tells a loaded page about each queued one as a
 * cuteboy-incoming-document event, and response serves /incoming/ID from the content resolver to
 * the page's fetch. Records are read on the WebView's request thread, so they sit in a concurrent
 * map; the queue is only touched on the UI thread.
 */
package com.syvenia.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

final class IncomingDocument {
  private static final String HOST = "appassets.androidplatform.net";
  private final Map<String, String[]> documents = new ConcurrentHashMap<>();
  private final List<String> queue = new ArrayList<>();
  private volatile ContentResolver resolver;

  /**
   * Only VIEW with a content: or file: URI and SEND with EXTRA_STREAM carry a document; the
   * launcher's and the sign-in callback's intents are left alone. With loaded true the page is
   * already there, so the document is delivered at once.
   */
  void accept(Context context, WebView web, Intent intent, boolean loaded) {
    if (intent == null) return;
    Uri uri = null;
    if (Intent.ACTION_VIEW.equals(intent.getAction())) uri = intent.getData();
    else if (Intent.ACTION_SEND.equals(intent.getAction())) uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    if (uri == null || !("content".equals(uri.getScheme()) || "file".equals(uri.getScheme()))) return;
    resolver = context.getContentResolver();
    String name = null;
    try (Cursor c = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
      if (c != null && c.moveToFirst()) name = c.getString(0);
    } catch (Exception ignored) {}
    if (name == null || name.isEmpty()) name = uri.getLastPathSegment();
    if (name == null || name.isEmpty()) name = "document.pdf";
    String type = intent.getType();
    if (type == null) type = resolver.getType(uri);
    if (type == null) type = "application/pdf";
    String id = UUID.randomUUID().toString();
    documents.put(id, new String[] { uri.toString(), name, type });
    queue.add(id);
    if (loaded) deliver(web, web.getUrl());
  }

  /**
   * Hands each queued document to a page of the app's host and empties the queue. The records
   * stay, so the page can read them afterwards.
   */
  void deliver(WebView view, String url) {
    if (url == null || !HOST.equals(Uri.parse(url).getHost())) return;
    for (String id : queue) {
      String[] d = documents.get(id);
      if (d == null) continue;
      try {
        JSONObject detail = new JSONObject().put("url", "/incoming/" + id).put("name", d[1]).put("type", d[2]);
        view.evaluateJavascript("window.dispatchEvent(new CustomEvent('cuteboy-incoming-document',{detail:" + detail + "}));", null);
      } catch (Exception ignored) {}
    }
    queue.clear();
  }

  /**
   * Serves /incoming/ID with the document's type; an unknown id or a failed open is a 404.
   */
  WebResourceResponse response(String path) {
    String[] d = documents.get(path.substring("/incoming/".length()));
    try {
      InputStream in = d == null ? null : resolver.openInputStream(Uri.parse(d[0]));
      if (in != null) return new WebResourceResponse(d[2], null, 200, "OK", Collections.singletonMap("Cache-Control", "no-store"), in);
    } catch (Exception ignored) {}
    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
        Collections.emptyMap(), new ByteArrayInputStream("Not found".getBytes()));
  }

  void close() { documents.clear(); queue.clear(); }
}
