/*
 * Stand-in for the Razorpay checkout SDK's callback, which the activity that opens checkout
 * implements.
 */
package com.razorpay;

public interface PaymentResultWithDataListener {
  void onPaymentSuccess(String paymentId, PaymentData data);
  void onPaymentError(int code, String description, PaymentData data);
}
