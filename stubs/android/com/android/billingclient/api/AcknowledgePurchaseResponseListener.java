// Stands in for AcknowledgePurchaseResponseListener of the Google Play Billing Library 2.x
// (com.android.billingclient:billing), which Maven Central does not serve.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
