/*
 * Robolectric's WebView keeps only the last script that the app evaluates; this shadow keeps them
 * all, so every event that the app sends the page can be seen. robolectric.properties installs it.
 */
package com.syvenia.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
  static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

  @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    super.evaluateJavascript(script, callback);
  }
}
