/*
 * Sign-in through the browser and back, the session check on resume, sign-out,
 * and cloud storage through the signed-in account.
 */
package com.syvenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.syvenia.stub.StandInServer;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AccountTest extends AppCase {
  /**
   * Clears the log so that detail reads this request's result and not an earlier one. The prompt
   * answers ok at once, and the result comes later from GoogleAccount's worker through the UI
   * thread, which expect runs until the event shows.
   */
  private JSONObject cloud(String json) throws Exception {
    app.log.clear();
    assertEquals("ok", app.prompt("CUTEPDF_CLOUD", json));
    expect("cuteboy-cloud-result");
    return detail("cuteboy-cloud-result");
  }

  @Test public void signInThenUploadListAndDownload() throws Exception {
    app.launch(null);
    app.prompt("CUTEPDF_ACCOUNT", "{}");
    app.report();
    assertTrue(app.saw("dialog: Account | Sign in to keep your documents in cloud storage. | [Sign in with Google] [Cancel]"));
    // The sign-in button opens the service's sign-in page in the browser. report keeps that page
    // as link because its scheme starts with http, and Uri.encode turns the colon and slash of the
    // redirect into %3A and %2F.
    app.click("Sign in with Google");
    app.report();
    assertEquals(Launcher.server.origin() + "/api/account/google?redirect=com.syvenia.app%3A%2Faccount", app.link.toString());
    app.browse();
    app.prompt("CUTEPDF_ACCOUNT", "{}");
    app.report();
    assertTrue(app.saw("Signed in as " + StandInServer.EMAIL + " | [Sign out] [Close]"));

    byte[] pdf = "%PDF-1.5 cloud copy".getBytes();
    JSONObject uploaded = cloud("{\"action\":\"upload\",\"name\":\"cloud.pdf\",\"data\":\"" + Base64.getEncoder().encodeToString(pdf) + "\"}");
    assertEquals("upload", uploaded.getString("action"));
    assertEquals(pdf.length, uploaded.getInt("size"));
    String id = uploaded.getString("id");
    assertTrue(cloud("{\"action\":\"list\"}").getJSONArray("files").toString().contains(id));
    JSONObject downloaded = cloud("{\"action\":\"download\",\"id\":\"" + id + "\"}");
    assertEquals("cloud.pdf", downloaded.getString("name"));
    assertEquals(new String(pdf), new String(Base64.getDecoder().decode(downloaded.getString("data"))));
    // An id of 32 zeros that no upload returned. The service's error text comes back as error
    // through the IOException that call throws.
    assertEquals("File not found.", cloud("{\"action\":\"download\",\"id\":\"" + "0".repeat(32) + "\"}").getString("error"));

    app.prompt("CUTEPDF_ACCOUNT", "{}");
    app.click("Sign out");
    expect("new Event('cuteboy-cloud-signed-out')");
    assertEquals("Sign in to use cloud storage.", cloud("{\"action\":\"list\"}").getString("error"));
  }

  @Test public void cloudWhileSignedOutGivesErrorAndDialog() throws Exception {
    app.launch(null);
    assertEquals("Sign in to use cloud storage.", cloud("{\"action\":\"list\"}").getString("error"));
    assertTrue(app.saw("dialog: Account |"));
  }

  @Test public void callbackErrorsAndOtherLinksAreNotASignIn() throws Exception {
    app.launch(null);
    app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.syvenia.app:/account?error=Access%20denied")));
    app.report();
    assertTrue(app.saw("toast: Access denied"));
    // The path /other does not match the redirect URI, so callback ignores this link even though
    // it has a token; the cloud call below proves no token was stored.
    app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.syvenia.app:/other?token=t&email=e")));
    assertEquals("Sign in to use cloud storage.", cloud("{\"action\":\"list\"}").getString("error"));
  }

  @Test public void tokenTheServiceNoLongerKnowsSignsOutOnResume() throws Exception {
    RuntimeEnvironment.getApplication().getSharedPreferences("google-account-v1", 0).edit()
        .putString("token", "forgotten").putString("email", StandInServer.EMAIL).commit();
    app.launch(null);
    expect("new Event('cuteboy-cloud-signed-out')");
    app.prompt("CUTEPDF_ACCOUNT", "{}");
    app.report();
    assertTrue(app.saw("[Sign in with Google]"));
  }
}
