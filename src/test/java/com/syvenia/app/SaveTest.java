/*
 * A chunked save through the picker, three free saves a day and then paid access,
 * and purchases through the checkout stand-ins.
 */
package com.syvenia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.razorpay.PaymentData;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Exercises the save protocol that the page drives through named prompts. START declares a size
 * and answers a session id. CHUNK adds base64 data under that id. FINISH opens the create-document
 * picker with request code 11, and the picked file receives the bytes. The tests also cover the
 * refusals on bad transfers, the count of free saves, and paid access through the inherited paid
 * flag. Purchases run against the Razorpay checkout stub, which always reports a cancel.
 */
public class SaveTest extends AppCase {
  /**
   * Small enough to go in a single chunk, so send needs only one CHUNK prompt.
   */
  private static final byte[] PDF = "%PDF-1.4 a small document".getBytes();

  /**
   * Calls report after each prompt, before the log checks that follow.
   */
  private String ask(String name, String json) {
    String answer = app.prompt(name, json);
    app.report();
    return answer;
  }

  /** Sends data through the save prompts as android-save.js does. */
  private String send(byte[] data) {
    // The declared size is what later chunks and FINISH are measured against; the returned id ties
    // them to this session.
    String id = ask("CUTEPDF_SAVE_START", "{\"size\":" + data.length + ",\"type\":\"application/pdf\",\"name\":\"report.pdf\"}");
    ask("CUTEPDF_SAVE_CHUNK", "{\"id\":\"" + id + "\",\"data\":\"" + Base64.getEncoder().encodeToString(data) + "\"}");
    return ask("CUTEPDF_SAVE_FINISH", "{\"id\":\"" + id + "\"}");
  }

  /**
   * Clears the log first, so the saved toast that is checked belongs to this save.
   */
  private File save() throws Exception {
    app.log.clear();
    assertEquals("ok", send(PDF));
    assertEquals(11, app.picker.requestCode);
    File out = file("out.pdf", new byte[0]);
    app.pick(out.getPath());
    expect("toast: File saved");
    return out;
  }

  private void pay(String json) { ask("CUTEPDF_DIRECT_PAYMENTS", json); }

  @Test public void saveWritesThePickedFileAndCountsAFreeSave() throws Exception {
    app.launch(null);
    File out = save();
    assertArrayEquals(PDF, Files.readAllBytes(out.toPath()));
    // After one save, the status shows 2 of the 3 free saves left.
    expect("\"remaining\":2");
    // This save stays pending at the picker, so the next START is refused until pick() with no
    // file cancels it.
    send(PDF);
    assertEquals("report.pdf", app.picker.intent.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("application/pdf", app.picker.intent.getType());
    assertEquals("cancel", ask("CUTEPDF_SAVE_START", "{\"size\":1}"));
    assertTrue(app.saw("toast: Finish the current save first."));
    app.pick();
    app.report();
    // A fresh id is 36 characters of lowercase hex digits and dashes, the shape of a UUID string.
    assertTrue(ask("CUTEPDF_SAVE_START", "{\"size\":1}").matches("[0-9a-f-]{36}"));
  }

  @Test public void transferRulesRefuseBadChunks() throws Exception {
    app.launch(null);
    // A negative size is refused with the same toast as an oversized one.
    assertEquals("cancel", ask("CUTEPDF_SAVE_START", "{\"size\":-1}"));
    assertTrue(app.saw("toast: Output exceeds 500 MB."));
    String id = ask("CUTEPDF_SAVE_START", "{\"size\":2}");
    // Only one session may be open, so a second START while it runs is refused.
    assertEquals("cancel", ask("CUTEPDF_SAVE_START", "{\"size\":2}"));
    assertTrue(app.saw("toast: Another download is being prepared."));
    // "AAAA" decodes to 3 bytes, more than the 2 declared, so the chunk is refused as a size
    // mismatch.
    assertEquals("cancel", ask("CUTEPDF_SAVE_CHUNK", "{\"id\":\"" + id + "\",\"data\":\"AAAA\"}"));
    assertTrue(app.saw("toast: Download size mismatch."));
    // A chunk under an id that is not the open session's counts as an expired session.
    assertEquals("cancel", ask("CUTEPDF_SAVE_CHUNK", "{\"id\":\"other\",\"data\":\"AA==\"}"));
    assertTrue(app.saw("toast: Download session expired."));
    // FINISH with fewer bytes than declared is refused, yet the session survives these refusals,
    // as the good chunk further down shows.
    assertEquals("cancel", ask("CUTEPDF_SAVE_FINISH", "{\"id\":\"" + id + "\"}"));
    assertTrue(app.saw("toast: Download is incomplete."));
    // This is one four-character base64 group over 262144 characters; it is refused as too large,
    // not as a mismatch, so the chunk limit is checked first.
    assertEquals("cancel", ask("CUTEPDF_SAVE_CHUNK", "{\"id\":\"" + id + "\",\"data\":\"" + "A".repeat(262148) + "\"}"));
    assertTrue(app.saw("toast: Download chunk is too large."));
    // Aborting an unknown id leaves the open session alone, so its next chunk is still accepted.
    ask("CUTEPDF_SAVE_ABORT", "{\"id\":\"stale\"}");
    // "AA==" decodes to 1 byte, within the 2 declared.
    assertEquals("ok", ask("CUTEPDF_SAVE_CHUNK", "{\"id\":\"" + id + "\",\"data\":\"AA==\"}"));
    ask("CUTEPDF_SAVE_ABORT", "{\"id\":\"" + id + "\"}");
    assertEquals("cancel", ask("CUTEPDF_SAVE_CHUNK", "{\"id\":\"" + id + "\",\"data\":\"AA==\"}"));
    // Prompts with other names answer "not handled".
    assertEquals("not handled", ask("OTHER", "{}"));
  }

  @Test public void threeFreeSavesThenPlansThenPaidAccess() throws Exception {
    app.launch(null);
    // Three saves use up the free quota.
    for (int i = 0; i < 3; i++) save();
    app.log.clear();
    // The fourth save opens no picker; the page gets the plans event and a status message instead.
    send(PDF);
    expect("event: window.dispatchEvent(new Event('cuteboy-direct-plans'));");
    assertTrue(detail("cuteboy-direct-status").getString("message").startsWith("Your 3 free downloads are used."));
    // With paid on, retry restarts the pending save, and the picker is waited for rather than
    // checked at once.
    paid = true;
    app.picker = null;
    pay("{\"action\":\"retry\"}");
    assertTrue(app.waitFor("started: android.intent.action.CREATE_DOCUMENT", 30));
    app.pick();
    // The reservation holds: the next save needs no consume.
    paid = false;
    app.log.clear();
    // Paid is off again, yet this save still reaches the picker.
    send(PDF);
    assertEquals(11, app.picker.requestCode);
    app.pick(file("paid.pdf", new byte[0]).getPath());
    expect("toast: File saved");
    // The save uses up the reservation: reserved is false and none remain, so the next save shows
    // the plans again.
    expect("\"reserved\":false");
    assertEquals(0, detail("cuteboy-direct-status").getInt("remaining"));
    app.log.clear();
    send(PDF);
    expect("cuteboy-direct-plans");
  }

  @Test public void purchasesGoThroughTheCheckoutService() throws Exception {
    app.launch(null);
    // Right after launch the page gets a status with 3 free saves, no reservation and
    // subscriptions enabled.
    expect("cuteboy-direct-status");
    JSONObject status = detail("cuteboy-direct-status");
    assertEquals(3, status.getInt("remaining"));
    assertFalse(status.getBoolean("reserved"));
    assertTrue(status.getBoolean("subscriptionsEnabled"));
    // The checkout stub always posts a cancel, so every buy ends in the closed-or-failed message.
    pay("{\"action\":\"buy\",\"plan\":\"extra\"}");
    expect("Checkout closed or payment failed.");
    // verify knows only the order issued under the access cookie that the app sends back.
    app.activity.onPaymentSuccess("pay_1", new PaymentData("pay_1", "signature"));
    expect("Payment is being confirmed.");
    paid = true;
    pay("{\"action\":\"buy\",\"plan\":\"monthly\"}");
    app.log.clear();
    expect("Checkout closed or payment failed.");
    app.activity.onPaymentSuccess("pay_2", new PaymentData("pay_2", "signature"));
    expect("Payment verified.");
    // A success that carries no payment data asks for a retry.
    app.activity.onPaymentSuccess("pay_3", null);
    expect("Payment verification needs a retry.");
    pay("{\"action\":\"restore\",\"code\":\"not-a-code\"}");
    expect("Enter a valid purchase recovery code.");
    // cbp_ followed by 64 hex digits has the accepted shape, so unlike not-a-code it reaches the
    // checkout service, which knows no such code.
    pay("{\"action\":\"restore\",\"code\":\"cbp_" + "0".repeat(64) + "\"}");
    expect("Recovery code not found.");
    pay("{\"action\":\"recovery\"}");
    expect("No purchase found.");
  }
}
