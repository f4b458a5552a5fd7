/*
 * What the tests share: the stand-in server, started once a run since the app reads its settings
 * once, with the paid switch that only tests turn on; the app driven through the launcher; and
 * the detail of the page events that the app sent.
 */
package com.syvenia.app;

import static org.junit.Assert.assertTrue;

import com.syvenia.stub.StandInServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
  static boolean paid;
  final Launcher app = new Launcher();

  @Before public void serve() throws Exception {
    paid = false;
    if (Launcher.server == null) {
      Launcher.serve(new StandInServer(Files.createTempDirectory("stand-in").toFile()) {
        @Override protected boolean paid() { return paid; }
      });
    }
  }

  @After public void close() {
    if (app.activity != null && !app.activity.isDestroyed()) app.finish();
  }

  void expect(String text) throws Exception {
    assertTrue("expected: " + text + "\n" + String.join("\n", app.log), app.waitFor(text, 30));
  }

  /** The detail of the last page event of that name. */
  JSONObject detail(String event) throws Exception {
    String line = null;
    for (String l : app.log) if (l.startsWith("event: ") && l.contains("'" + event + "'")) line = l;
    assertTrue("no " + event, line != null);
    return new JSONObject(line.substring(line.indexOf("{detail:") + 8, line.lastIndexOf("}));")));
  }

  static File file(String name, byte[] data) throws Exception {
    File f = new File(Files.createTempDirectory("test").toFile(), name);
    Files.write(f.toPath(), data);
    return f;
  }
}
