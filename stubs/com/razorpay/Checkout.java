/*
 * Stand-in for the Razorpay checkout SDK, a billing service that is not rebuilt here. It answers
 * unpaid: open never takes a payment and reports, later on the UI thread, that checkout was closed,
 * as the real sheet does when the buyer leaves it.
 */
package com.razorpay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Checkout {
  public static final int PAYMENT_CANCELED = 0;
  private String keyId;

  public void setKeyID(String keyId) { this.keyId = keyId; }

  public void open(Activity activity, JSONObject options) {
    if (keyId == null || keyId.isEmpty()) throw new IllegalStateException("No checkout key.");
    new Handler(Looper.getMainLooper()).post(() ->
        ((PaymentResultWithDataListener) activity).onPaymentError(PAYMENT_CANCELED, "Payment cancelled.", null));
  }
}
