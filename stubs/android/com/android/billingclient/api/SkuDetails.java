// Stands in for SkuDetails of the Google Play Billing Library 2.x
// (com.android.billingclient:billing), which Maven Central does not serve. The stand-in store
// (BillingStandIn) makes these from its catalogue.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    /**
     * Package-private here; the library's getSku is public.
     */
    String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
