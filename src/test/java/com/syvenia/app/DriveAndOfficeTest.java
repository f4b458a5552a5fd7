/*
 * A PDF saved to the document that the Drive picker gives, and office documents
 * converted by the conversion service (LibreOffice behind the stand-in server).
 */
package com.syvenia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;

public class DriveAndOfficeTest extends AppCase {
  private static final String PDF = Base64.getEncoder().encodeToString("%PDF-1.7 drive".getBytes());

  /**
   * Sends a Drive save request whose name holds a colon and a slash, then runs the UI thread so
   * that any dialog or toast it caused is logged.
   */
  private String drive(String id, String data) {
    String answer = app.prompt("CUTEPDF_DRIVE", "{\"id\":\"" + id + "\",\"name\":\"Q3:report/v2\",\"data\":\"" + data + "\"}");
    app.report();
    return answer;
  }

  @Test public void drivePdfIsWrittenToThePickedDocument() throws Exception {
    app.launch(null);
    assertEquals("ok", drive("d-1", PDF));
    assertTrue(app.saw("dialog: Save PDF to Google Drive |"));
    // A second request while d-1 still waits for its folder is answered cancel.
    assertEquals("cancel", drive("d-2", PDF));
    app.click("Choose Drive folder");
    app.report();
    // Request code 12 is the one that pick answers with a document provider's content: URI. That
    // URI is backed by the target file through a registered output stream, so the app's write
    // lands in the file.
    assertEquals(12, app.picker.requestCode);
    // The suggested title turns the colon and slash into underscores and adds .pdf.
    assertEquals("Q3_report_v2.pdf", app.picker.intent.getStringExtra(Intent.EXTRA_TITLE));
    File target = file("drive.pdf", new byte[0]);
    app.pick(target.getPath());
    expect("cuteboy-drive-result");
    JSONObject result = detail("cuteboy-drive-result");
    assertEquals("d-1", result.getString("id"));
    assertTrue(result.getBoolean("saved"));
    assertFalse(result.getBoolean("drive"));
    assertArrayEquals(Base64.getDecoder().decode(PDF), Files.readAllBytes(target.toPath()));
  }

  @Test public void driveRefusesOtherDataAndReportsCancel() throws Exception {
    app.launch(null);
    assertEquals("cancel", drive("d-1", Base64.getEncoder().encodeToString("not a pdf".getBytes())));
    assertTrue(app.saw("toast: Could not prepare PDF for Drive."));
    // An id with a space in it is refused as well.
    assertEquals("cancel", drive("bad id", PDF));
    drive("d-2", PDF);
    app.click("Cancel");
    expect("cuteboy-drive-result");
    assertFalse(detail("cuteboy-drive-result").getBoolean("saved"));
    // Clearing the log makes detail read d-3's result rather than d-2's, which also carried saved
    // false.
    app.log.clear();
    drive("d-3", PDF);
    app.click("Choose Drive folder");
    app.report();
    // Picking no files cancels the picker: the result is RESULT_CANCELED with null data.
    app.pick();
    expect("cuteboy-drive-result");
    assertEquals("d-3", detail("cuteboy-drive-result").getString("id"));
    assertFalse(detail("cuteboy-drive-result").getBoolean("saved"));
  }

  private JSONObject office(String json) throws Exception {
    app.log.clear();
    assertEquals("ok", app.prompt("CUTEPDF_OFFICE", json));
    expect("cuteboy-office-result");
    return detail("cuteboy-office-result");
  }

  /**
   * The result's data is Base64 of the service's JSON body.
   */
  private JSONObject body(JSONObject result) throws Exception {
    return new JSONObject(new String(Base64.getDecoder().decode(result.getString("data"))));
  }

  @Test public void officeDocumentIsConvertedToPdf() throws Exception {
    app.launch(null);
    String text = Base64.getEncoder().encodeToString("A letter to convert.\n".getBytes());
    // consent true is needed here; the last test shows the refusal without it.
    JSONObject started = office("{\"action\":\"start\",\"consent\":true,\"name\":\"letter.txt\",\"data\":\"" + text + "\"}");
    assertEquals(200, started.getInt("status"));
    String id = body(started).getString("id");
    String state = "working";
    // Polls every 500 ms, at most 120 times (about a minute), while the job is still working.
    for (int i = 0; i < 120 && state.equals("working"); i++) {
      Thread.sleep(500);
      state = body(office("{\"action\":\"status\",\"id\":\"" + id + "\"}")).getString("state");
    }
    assertEquals("done", state);
    JSONObject pdf = office("{\"action\":\"download\",\"id\":\"" + id + "\"}");
    assertEquals(200, pdf.getInt("status"));
    assertEquals("application/pdf", pdf.getString("type"));
    assertTrue(new String(Base64.getDecoder().decode(pdf.getString("data"))).startsWith("%PDF-"));
  }

  @Test public void officeErrorsReachThePage() throws Exception {
    app.launch(null);
    assertEquals("Online conversion requires your permission.", office("{\"action\":\"start\",\"name\":\"a.txt\",\"data\":\"YQ==\"}").getString("error"));
    assertEquals("Invalid conversion action.", office("{\"action\":\"delete\"}").getString("error"));
    // For an unknown id the service answers 404, and its error sits in the decoded body, while the
    // app's own refusals above come as a top-level error.
    JSONObject unknown = office("{\"action\":\"status\",\"id\":\"nope\"}");
    assertEquals(404, unknown.getInt("status"));
    assertEquals("Unknown conversion.", body(unknown).getString("error"));
  }
}
