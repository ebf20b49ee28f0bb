// Stands in for BillingResult of the Google Play Billing Library 2.x
// (com.android.billingclient:billing), which Maven Central does not serve.
package com.android.billingclient.api;

public final class BillingResult {
    /**
     * Only the code is kept; the library's BillingResult also carries a debug message.
     */
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
