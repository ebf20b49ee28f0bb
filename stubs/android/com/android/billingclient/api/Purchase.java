// Stands in for Purchase of the Google Play Billing Library 2.x
// (com.android.billingclient:billing), which Maven Central does not serve. As in the library, the
// product id and token are read from the signed originalJson.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final boolean acknowledged;
    private final JSONObject parsedJson;

    Purchase(String originalJson, String signature, boolean acknowledged) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.acknowledged = acknowledged;
        this.parsedJson = new JSONObject(originalJson);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getPurchaseToken() {
        return parsedJson.optString("purchaseToken");
    }

    public String getDeveloperPayload() {
        return parsedJson.optString("developerPayload");
    }

    /**
     * The library reads this from the acknowledged field of the originalJson; here it is the
     * separate flag passed to the constructor, so the signed JSON never changes.
     */
    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
