/*
 * One small HTTP server on 127.0.0.1 for what the app's services can't be here; the app reaches it
 * through the app.origin and office.origin settings.
 * - /api/checkout/v2/: a plain stand-in of the checkout service, a billing service that is not
 *   rebuilt. It answers unpaid: no paid access, consume refused, payments never verified, nothing
 *   to restore, recover or cancel. Orders and subscriptions set the access cookie, and verify only
 *   knows the ids it issued under that cookie.
 * - /api/account/: a plain stand-in of the Google sign-in service with one local account. Its
 *   sign-in page redirects straight back with a new token.
 * - /api/cloud: a small working cloud storage for that account, kept in a folder.
 * - /api/office-conversion: a working conversion to PDF, handed on to LibreOffice's soffice.
 */
package com.syvenia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one HttpServer on a free loopback port, and every request passes through handle, which
 * parses any body as JSON and dispatches by path. Any exception becomes a 400 JSON error, and the
 * exchange is closed in every case. Checkout keeps each id it issues in orders, under the access
 * cookie. It reuses the caller's cookie only when that cookie already owns an id, and verify
 * accepts an id only from the cookie that owns it. Sign-in adds a random token, and the session
 * and cloud paths require it as a Bearer header. Conversions run one at a time on a daemon thread
 * and are polled by id; stop ends the server and that thread.
 */
public class StandInServer {
  public static final String EMAIL = "reader@localhost";
  private static final String COOKIE = "__Host-cuteboy-access=";
  private final SecureRandom random = new SecureRandom();
  private final File folder;
  private final HttpServer server;
  private final ExecutorService converter = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "office-conversion"); t.setDaemon(true); return t;
  });
  private final Set<String> tokens = ConcurrentHashMap.newKeySet();
  /** Each order or subscription id it issued, with the access cookie it was issued under. */
  private final Map<String, String> orders = new ConcurrentHashMap<>();
  /** Each conversion: its state, then the error or the PDF's path. */
  private final Map<String, String[]> conversions = new ConcurrentHashMap<>();

  /** Listens on 127.0.0.1 at a free port and keeps its files in folder. */
  public StandInServer(File folder) throws IOException {
    this.folder = folder;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      try { handle(ex); }
      catch (Exception e) { send(ex, 400, error(e.getMessage() == null ? "Bad request." : e.getMessage()), null); }
      finally { ex.close(); }
    });
    server.start();
  }

  public String origin() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

  public void stop() { server.stop(0); converter.shutdownNow(); }

  /** The stand-in answers unpaid. */
  protected boolean paid() { return false; }

  private String hex(int bytes) {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < bytes; i++) s.append(String.format("%02x", random.nextInt(256)));
    return s.toString();
  }

  private static JSONObject error(String text) {
    try { return new JSONObject().put("error", text); } catch (Exception e) { throw new IllegalStateException(e); }
  }

  private static void send(HttpExchange ex, int code, JSONObject json, String cookie) throws IOException {
    if (cookie != null) ex.getResponseHeaders().add("Set-Cookie", COOKIE + cookie + "; Path=/; Secure; HttpOnly; SameSite=Lax");
    send(ex, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(body); }
  }

  private void handle(HttpExchange ex) throws Exception {
    String path = ex.getRequestURI().getPath();
    byte[] raw = ex.getRequestBody().readAllBytes();
    JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
    if (path.startsWith("/api/checkout/v2/")) checkout(ex, path.substring(17), body);
    else if (path.equals("/api/account/google")) signIn(ex);
    else if (path.equals("/api/account/session")) {
      if (signedIn(ex)) send(ex, 200, new JSONObject().put("email", EMAIL), null);
    } else if (path.equals("/api/cloud")) { if (signedIn(ex)) cloud(ex, body); }
    else if (path.equals("/api/office-conversion")) office(ex, body);
    else send(ex, 404, error("Not found."), null);
  }

  private void checkout(HttpExchange ex, String action, JSONObject body) throws Exception {
    String header = ex.getRequestHeaders().getFirst("Cookie");
    String cookie = header != null && header.startsWith(COOKIE) ? header.substring(COOKIE.length()) : null;
    switch (action) {
      case "config": send(ex, 200, new JSONObject().put("enabled", true).put("subscriptionsEnabled", true).put("keyId", "rzp_test_standin"), null); return;
      case "status": send(ex, 200, new JSONObject().put("access", paid()), null); return;
      case "consume": send(ex, 200, new JSONObject().put("allowed", paid()), null); return;
      case "order":
      case "subscribe": {
        boolean pack = action.equals("order");
        String item = body.optString(pack ? "product" : "plan");
        if (pack ? !item.equals("download_pack") : !item.equals("monthly") && !item.equals("yearly")) {
          send(ex, 400, error("Unknown " + (pack ? "product." : "plan.")), null);
          return;
        }
        if (cookie == null || !orders.containsValue(cookie)) cookie = "cbp_" + hex(32);
        String id = (pack ? "order_" : "sub_") + hex(8);
        orders.put(id, cookie);
        send(ex, 200, pack ? new JSONObject().put("id", id).put("amount", 1900).put("currency", "INR") : new JSONObject().put("subscriptionId", id), cookie);
        return;
      }
      case "verify":
      case "verify-subscription": {
        String id = body.optString(action.equals("verify") ? "razorpay_order_id" : "razorpay_subscription_id");
        if (cookie == null || !cookie.equals(orders.get(id))) send(ex, 400, error("Unknown checkout."), null);
        else send(ex, 200, new JSONObject().put("verified", paid()), null);
        return;
      }
      case "restore": send(ex, 404, error("Recovery code not found."), null); return;
      case "recovery":
      case "cancel": send(ex, 404, error("No purchase found."), null); return;
      default: send(ex, 404, error("Not found."), null);
    }
  }

  private void signIn(HttpExchange ex) throws IOException {
    String query = ex.getRequestURI().getRawQuery();
    String redirect = query == null || !query.startsWith("redirect=") ? "" : URLDecoder.decode(query.substring(9), StandardCharsets.UTF_8);
    if (redirect.isEmpty()) { send(ex, 400, error("Missing redirect."), null); return; }
    String token = hex(24);
    tokens.add(token);
    ex.getResponseHeaders().set("Location", redirect + "?token=" + token + "&email=" + URLEncoder.encode(EMAIL, StandardCharsets.UTF_8));
    send(ex, 302, "text/plain", new byte[0]);
  }

  private boolean signedIn(HttpExchange ex) throws IOException {
    String header = ex.getRequestHeaders().getFirst("Authorization");
    if (header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7))) return true;
    send(ex, 401, error("Not signed in."), null);
    return false;
  }

  /** The one account's files: ID holds the bytes and ID.name the name. */
  private void cloud(HttpExchange ex, JSONObject body) throws Exception {
    File account = new File(folder, "cloud");
    account.mkdirs();
    String action = body.optString("action");
    if (action.equals("upload")) {
      String name = body.optString("name");
      if (name.isEmpty()) throw new IOException("A name is required.");
      byte[] data = Base64.getMimeDecoder().decode(body.getString("data"));
      String id = hex(16);
      Files.write(new File(account, id).toPath(), data);
      Files.write(new File(account, id + ".name").toPath(), name.getBytes(StandardCharsets.UTF_8));
      send(ex, 200, new JSONObject().put("id", id).put("name", name).put("size", data.length), null);
    } else if (action.equals("list")) {
      JSONArray files = new JSONArray();
      for (File f : account.listFiles((d, n) -> n.matches("[0-9a-f]{32}"))) {
        files.put(new JSONObject().put("id", f.getName()).put("size", f.length())
            .put("name", Files.readString(new File(account, f.getName() + ".name").toPath())));
      }
      send(ex, 200, new JSONObject().put("files", files), null);
    } else if (action.equals("download")) {
      String id = body.optString("id");
      File f = new File(account, id);
      if (!id.matches("[0-9a-f]{32}") || !f.isFile()) { send(ex, 404, error("File not found."), null); return; }
      send(ex, 200, new JSONObject().put("id", id).put("name", Files.readString(new File(account, id + ".name").toPath()))
          .put("data", Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()))), null);
    } else send(ex, 400, error("Unknown action."), null);
  }

  private void office(HttpExchange ex, JSONObject body) throws Exception {
    String action = body.optString("action");
    if (action.equals("start")) {
      String name = new File(body.optString("name")).getName();
      if (!body.optBoolean("consent") || name.isEmpty() || !body.has("data")) {
        send(ex, 400, error("Consent, name and data are required."), null);
        return;
      }
      byte[] data = Base64.getMimeDecoder().decode(body.getString("data"));
      String id = hex(16);
      conversions.put(id, new String[] { "working", null });
      converter.execute(() -> conversions.put(id, convert(id, name, data)));
      send(ex, 200, new JSONObject().put("id", id), null);
      return;
    }
    String id = body.optString("id");
    String[] job = conversions.get(id);
    if (!action.equals("status") && !action.equals("download")) send(ex, 400, error("Unknown action."), null);
    else if (job == null) send(ex, 404, error("Unknown conversion."), null);
    else if (action.equals("status")) {
      JSONObject status = new JSONObject().put("id", id).put("state", job[0]);
      if (job[0].equals("failed")) status.put("error", job[1]);
      send(ex, 200, status, null);
    } else if (!job[0].equals("done")) send(ex, 409, error("The conversion is not done."), null);
    else send(ex, 200, "application/pdf", Files.readAllBytes(new File(job[1]).toPath()));
  }

  /** Runs soffice on the file in a folder of its own and answers {state, error or PDF path}. */
  private String[] convert(String id, String name, byte[] data) {
    try {
      File dir = new File(folder, "office/" + id);
      dir.mkdirs();
      File input = new File(dir, name);
      Files.write(input.toPath(), data);
      Process p = new ProcessBuilder("soffice", "-env:UserInstallation=" + new File(folder, "office/profile").toURI(),
          "--headless", "--convert-to", "pdf", "--outdir", dir.getPath(), input.getPath())
          .redirectErrorStream(true).redirectOutput(new File(dir, "soffice.log")).start();
      if (!p.waitFor(120, TimeUnit.SECONDS)) { p.destroyForcibly(); return new String[] { "failed", "The conversion took too long." }; }
      int dot = name.lastIndexOf('.');
      File pdf = new File(dir, (dot > 0 ? name.substring(0, dot) : name) + ".pdf");
      if (pdf.isFile() && !pdf.equals(input)) return new String[] { "done", pdf.getPath() };
      return new String[] { "failed", "This document could not be converted." };
    } catch (Exception e) {
      return new String[] { "failed", "The converter is not available." };
    }
  }
}
