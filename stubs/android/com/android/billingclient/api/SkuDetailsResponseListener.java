// Stands in for SkuDetailsResponseListener of the Google Play Billing Library 2.x
// (com.android.billingclient:billing), which Maven Central does not serve.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
