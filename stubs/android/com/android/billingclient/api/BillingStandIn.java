// Stand-in for the Google Play store behind the BillingClient stand-in (Google Play Billing Library
// 2.x is not served by Maven Central): the subscriptions it sells, with their prices, and the
// purchase held by the store account, kept in the app's SharedPreferences. Until a test stages a
// purchase the account holds none, so the app stays unpaid. Nothing in src/main calls stagePurchase.
package com.android.billingclient.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingStandIn {
    private static final String PREFERENCES_NAME = "billing_stand_in";
    private static final String KEY_ORIGINAL_JSON = "originalJson";
    private static final String KEY_SIGNATURE = "signature";
    private static final String KEY_ACKNOWLEDGED = "acknowledged";

    /**
     * Subscription product ids on sale, with their display prices.
     */
    static final Map<String, String> SUBSCRIPTION_PRICES =
            Collections.singletonMap("jp.velrilio.quickmemo.subscribe", "\u00a5200");

    private BillingStandIn() {
    }

    /**
     * Test hook only. Puts a subscription purchase in the store account, as Google Play does after
     * a payment: the next launchBillingFlow for productId reports it, and queryPurchases(SUBS)
     * returns it. The originalJson is made from the arguments and signed like Google Play does
     * (SHA1withRSA, Base64 without line breaks), here with the given stand-in key.
     */
    public static void stagePurchase(Context context, String productId, String purchaseToken,
            long purchaseTime, PrivateKey signingKey) throws GeneralSecurityException {
        String originalJson;
        try {
            originalJson = new JSONObject()
                    .put("packageName", context.getPackageName())
                    .put("productId", productId)
                    .put("purchaseTime", purchaseTime)
                    .put("purchaseState", 0)
                    .put("purchaseToken", purchaseToken)
                    .put("autoRenewing", true)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(signingKey);
        signer.update(originalJson.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        preferences(context).edit()
                .putString(KEY_ORIGINAL_JSON, originalJson)
                .putString(KEY_SIGNATURE, signature)
                .putBoolean(KEY_ACKNOWLEDGED, false)
                .commit();
    }

    /**
     * The store account's subscription purchase, or null when it holds none.
     */
    static Purchase ownedPurchase(Context context) {
        SharedPreferences preferences = preferences(context);
        String originalJson = preferences.getString(KEY_ORIGINAL_JSON, null);
        if (originalJson == null) {
            return null;
        }
        try {
            return new Purchase(originalJson, preferences.getString(KEY_SIGNATURE, ""),
                    preferences.getBoolean(KEY_ACKNOWLEDGED, false));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Marks the owned purchase with this token as acknowledged. The originalJson is left as it
     * was signed. Returns false when the account holds no purchase with this token.
     */
    static boolean acknowledge(Context context, String purchaseToken) {
        Purchase purchase = ownedPurchase(context);
        if (purchase == null || !purchase.getPurchaseToken().equals(purchaseToken)) {
            return false;
        }
        preferences(context).edit().putBoolean(KEY_ACKNOWLEDGED, true).commit();
        return true;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
