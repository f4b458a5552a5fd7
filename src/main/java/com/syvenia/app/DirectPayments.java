/*
 * Manages paid download access for the web page. Requests arrive through action, and results go
 * back as 'cuteboy-direct-status' events evaluated in the WebView, while network calls run one at
 * a time on a single background thread. A local daily counter allows three free saves per UTC day;
 * beyond that, authorize asks the server to consume paid access and marks one download as
 * reserved, which saved then spends. Purchases open Razorpay Checkout on the UI thread and store
 * the plan and id so success can verify the payment afterwards. The busy and checkoutOpen flags
 * block new payment actions and downloads while one is in flight.
 */
package com.syvenia.app;

import android.content.SharedPreferences;
import android.webkit.WebView;

import com.razorpay.Checkout;
import com.razorpay.PaymentData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class DirectPayments {
    private static final String ORIGIN = System.getProperty("app.origin", "https://www.checkout-host.example");
    private final MainActivity activity;
    private final WebView web;
    private final SharedPreferences prefs;
    /**
     * A single thread keeps api calls, and the stored cookie they read and write, strictly
     * ordered.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Read inside ui callbacks; once set, queued UI work is dropped and refresh does nothing.
     */
    private volatile boolean closed;
    private boolean busy;
    private boolean checkoutOpen;

    DirectPayments(MainActivity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        this.prefs = activity.getSharedPreferences("direct-payments-v1", MainActivity.MODE_PRIVATE);
    }

    /**
     * An ISO year-month-day string for the UTC date, compared as text with the stored day.
     */
    private String day() { return LocalDate.now(ZoneOffset.UTC).toString(); }
    /**
     * A count stored under an earlier day reads as zero, so the three free downloads reset when
     * the UTC date changes without any write.
     */
    private int used() { return day().equals(prefs.getString("day", "")) ? prefs.getInt("used", 0) : 0; }

    private void ui(Runnable task) {
        // Runs on the UI thread and skips the task after close or while the activity is finishing,
        // so worker results never reach a finished WebView.
        activity.runOnUiThread(() -> { if (!closed && !activity.isFinishing()) task.run(); });
    }

    private void emit(JSONObject detail) {
        // The JSON text is inserted directly as the event's detail object literal.
        ui(() -> web.evaluateJavascript("window.dispatchEvent(new CustomEvent('cuteboy-direct-status',{detail:" + detail.toString() + "}));", null));
    }

    private void message(String text) {
        // If building the message fails, the page simply gets no text.
        try { emit(new JSONObject().put("message", text)); } catch (Exception ignored) {}
    }

    /**
     * Makes one request to the checkout API: a GET when body is null, otherwise a JSON POST. It
     * returns the parsed JSON for statuses below 400 and throws otherwise.
     */
    private JSONObject api(String action, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + "/api/checkout/v2/" + action).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(25000);
        // Redirects are not followed; any 3xx status becomes an error below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Origin", ORIGIN);
        String cookie = prefs.getString("cookie", "");
        // Sends back the single name=value pair stored from an earlier Set-Cookie, if there is
        // one.
        if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400) throw new IOException("Payment service redirected unexpectedly. Please contact support.");
            String setCookie = connection.getHeaderField("Set-Cookie");
            // Only a cookie with this name and value prefix is kept. commit writes synchronously,
            // so the next request on the worker sees it.
            if (setCookie != null && setCookie.startsWith("__Host-cuteboy-access=cbp_")) {
                // split keeps only the part before the first semicolon, dropping cookie
                // attributes.
                prefs.edit().putString("cookie", setCookie.split(";", 2)[0]).commit();
            }
            // Error statuses read the error stream so the server's JSON error text can be shown.
            InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (input == null) throw new IOException("Payment service unavailable. Please retry.");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream stream = input) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = stream.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                    // Reject oversized responses instead of buffering them.
                    if (buffer.size() > 100000) throw new IOException("Invalid payment response.");
                }
            }
            // A body that is not JSON throws JSONException, which callers report like any other
            // failure.
            JSONObject json = new JSONObject(buffer.toString("UTF-8"));
            // The server's "error" field becomes the exception message, with "Please retry." as
            // the fallback.
            if (code >= 400) throw new IOException(json.optString("error", "Please retry."));
            return json;
        } finally {
            // Runs on every path, including thrown errors.
            connection.disconnect();
        }
    }

    /**
     * Builds the status the page shows. The config response decides whether the status call is
     * made at all, and then the local remaining and reserved fields are added. With 2 free saves
     * used today, remaining is 1; with 5 recorded, it is clamped to 0.
     */
    private JSONObject status() throws Exception {
        JSONObject config = api("config", null);
        JSONObject data = config.optBoolean("enabled") ? api("status", null) : new JSONObject();
        data.put("enabled", config.optBoolean("enabled"));
        data.put("subscriptionsEnabled", config.optBoolean("subscriptionsEnabled"));
        data.put("remaining", Math.max(0, 3 - used()));
        data.put("reserved", prefs.getBoolean("reserved", false));
        return data;
    }

    void refresh() {
        // No refresh is queued while checkout is open or after close.
        if (closed || checkoutOpen) return;
        worker.execute(() -> {
            try { emit(status()); }
            catch (Exception e) { message("Could not refresh purchases. Check your internet connection and try again."); }
        });
    }

    void action(JSONObject request) {
        String action = request.optString("action");
        // Refresh is allowed even while busy; every other action is refused while one is pending.
        if (action.equals("refresh")) { refresh(); return; }
        if (busy || checkoutOpen) { message("Please wait for the current payment action."); return; }
        if (action.equals("buy")) {
            String plan = request.optString("plan");
            // Unknown plans are ignored without a message.
            if (plan.equals("extra") || plan.equals("monthly") || plan.equals("yearly")) buy(plan);
            return;
        }
        // Any other action name is dropped silently, before busy is set.
        if (!action.equals("restore") && !action.equals("recovery") && !action.equals("cancel") && !action.equals("cancelScheduled")) return;
        busy = true;
        worker.execute(() -> {
            try {
                if (action.equals("restore")) {
                    String code = request.optString("code").trim();
                    // Checked locally before any request: "cbp_" followed by exactly 64 lowercase
                    // hex digits.
                    if (!code.matches("cbp_[a-f0-9]{64}")) throw new IOException("Enter a valid purchase recovery code.");
                    api("restore", new JSONObject().put("code", code));
                } else if (action.equals("cancelScheduled")) {
                    api("cancel", new JSONObject().put("scheduled", true));
                } else if (action.equals("cancel")) {
                    api("cancel", new JSONObject());
                } else {
                    // Recovery only emits the issued code and returns, skipping the status refresh
                    // and message below.
                    JSONObject issued = api("recovery", new JSONObject());
                    emit(new JSONObject().put("recoveryCode", issued.getString("code")));
                    return;
                }
                JSONObject data = status();
                // Both cancel variants share the cancellation message.
                data.put("message", action.equals("restore") ? "Purchase restored. You can retry your download." : "Renewal cancelled. Pro remains active until the paid period ends.");
                emit(data);
            } catch (Exception e) { message(e.getMessage()); }
            finally { ui(() -> busy = false); }
        });
    }

    /**
     * Works in two phases. On the worker it checks config, creates an order for the extra pack or
     * a subscription for monthly or yearly, and stores its id. Then, on the UI thread, it opens
     * checkout with those options.
     */
    private void buy(String plan) {
        busy = true;
        message("Preparing secure Razorpay checkout…");
        worker.execute(() -> {
            try {
                JSONObject config = api("config", null);
                if (!config.optBoolean("enabled") || (!plan.equals("extra") && !config.optBoolean("subscriptionsEnabled"))) throw new IOException("This plan is temporarily unavailable. Please retry later.");
                String orderAction = plan.equals("extra") ? "order" : "subscribe";
                String planField = plan.equals("extra") ? "product" : "plan";
                JSONObject order = api(orderAction, new JSONObject().put(planField, plan.equals("extra") ? "download_pack" : plan));
                String checkoutId = plan.equals("extra") ? order.getString("id") : order.getString("subscriptionId");
                // Stored so that success can read back the plan and id to pick the verification
                // endpoint and field.
                prefs.edit().putString("checkoutPlan", plan).putString("checkoutId", checkoutId).commit();

                JSONObject options = new JSONObject()
                    .put("name", "Example Docs")
                    .put("currency", "INR")
                    .put("theme", new JSONObject().put("color", "#a30f25"));
                options.put("description", plan.equals("extra") ? "10 downloads - INR 19" : plan.equals("monthly") ? "Pro Monthly - INR 49/month" : "Pro Yearly - INR 399/year");
                // The one-time pack passes order_id plus the amount from the order response;
                // subscriptions pass only subscription_id.
                if (plan.equals("extra")) options.put("order_id", checkoutId).put("amount", order.getInt("amount"));
                else options.put("subscription_id", checkoutId);
                options.put("modal", new JSONObject().put("confirm_close", true));

                ui(() -> {
                    try {
                        Checkout checkout = new Checkout();
                        checkout.setKeyID(config.optString("keyId"));
                        // Set before open so that refresh and new actions stay blocked until
                        // success or failure clears it. busy is released in finally either way.
                        checkoutOpen = true;
                        checkout.open(activity, options);
                    } catch (Exception e) {
                        checkoutOpen = false;
                        message("Could not open checkout. Please retry.");
                    } finally { busy = false; }
                });
            } catch (Exception e) {
                message(e.getMessage());
                // Reset here because the UI block that normally clears busy never ran.
                ui(() -> busy = false);
            }
        });
    }

    /**
     * Called after checkout reports a payment. checkoutOpen is cleared, and busy stays set until
     * verification finishes.
     */
    void success(PaymentData data) {
        checkoutOpen = false;
        busy = true;
        message("Verifying payment securely…");
        worker.execute(() -> {
            try {
                if (data == null) throw new IOException("Payment response missing. Use Refresh purchase.");
                String plan = prefs.getString("checkoutPlan", "");
                String id = prefs.getString("checkoutId", "");
                JSONObject body = new JSONObject()
                    .put("razorpay_payment_id", data.getPaymentId())
                    .put("razorpay_signature", data.getSignature());
                // Plan "extra" verifies against the order id; otherwise the stored id is sent as
                // the subscription id.
                body.put(plan.equals("extra") ? "razorpay_order_id" : "razorpay_subscription_id", id);
                JSONObject verification = api(plan.equals("extra") ? "verify" : "verify-subscription", body);
                JSONObject status = status();
                // A reply without verified set is reported as still confirming, not as an error.
                status.put("message", verification.optBoolean("verified") ? "Payment verified. Your purchase is ready. Keep your recovery code safe." : "Payment is being confirmed. Tap Refresh purchase shortly.");
                emit(status);
            } catch (Exception e) {
                // Every failure, including missing payment data, gets the same text telling the
                // user to refresh rather than pay again.
                message("Payment verification needs a retry. Tap Refresh purchase; do not pay again.");
            } finally { ui(() -> busy = false); }
        });
    }

    void failure() {
        checkoutOpen = false;
        busy = false;
        message("Checkout closed or payment failed. No access was unlocked. If money was debited, use Refresh purchase before retrying.");
    }

    /**
     * Decides whether a save may go ahead by running allow or deny. It does this directly when no
     * request is needed, and otherwise on the UI thread after the consume call.
     */
    void authorize(Runnable allow, Runnable deny) {
        if (busy || checkoutOpen) { message("Please wait, then retry the download."); deny.run(); return; }
        // Fewer than three saves today, or a paid download already reserved, lets the save proceed
        // with no request. With 3 used and nothing reserved, the server is asked.
        if (used() < 3 || prefs.getBoolean("reserved", false)) { allow.run(); return; }
        busy = true;
        worker.execute(() -> {
            try {
                JSONObject response = api("consume", new JSONObject());
                if (!response.optBoolean("allowed")) throw new IOException("Choose a plan to download more today.");
                // The reservation stays until saved spends it, so a retry after a failed save
                // needs no new consume.
                prefs.edit().putBoolean("reserved", true).commit();
                ui(allow);
            } catch (Exception e) {
                // A refused consume and a network error both get this same message.
                message("Your 3 free downloads are used. Choose a plan, restore a purchase, or try again tomorrow. Internet is required for paid access.");
                ui(deny);
            } finally { ui(() -> busy = false); }
        });
    }

    void saved() {
        // A reserved paid download is spent first; otherwise count a free one for today.
        if (prefs.getBoolean("reserved", false)) prefs.edit().putBoolean("reserved", false).commit();
        else prefs.edit().putString("day", day()).putInt("used", used() + 1).commit();
        // Pushes the new remaining count to the page.
        refresh();
    }

    /**
     * shutdownNow interrupts the running request and discards queued ones, while closed stops
     * pending UI callbacks.
     */
    void close() { closed = true; worker.shutdownNow(); }
}
