/*
 * Stand-in for the Razorpay checkout SDK's payment result: the ids that a payment hands back.
 */
package com.razorpay;

public class PaymentData {
  private final String paymentId, signature;

  public PaymentData(String paymentId, String signature) { this.paymentId = paymentId; this.signature = signature; }
  public String getPaymentId() { return paymentId; }
  public String getSignature() { return signature; }
}
