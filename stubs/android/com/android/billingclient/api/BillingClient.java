// Stands in for BillingClient of the Google Play Billing Library 2.x
// (com.android.billingclient:billing), which Maven Central does not serve. Instead of Google Play
// it serves the stand-in store in BillingStandIn. Listeners are called on the main thread, as the
// library does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.context = context.getApplicationContext();
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Setup always succeeds here and onBillingServiceDisconnected is never called, whereas the
        // library reports a failed or lost connection.
        mainHandler.post(() -> {
            connected = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        connected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!connected) {
            mainHandler.post(() -> listener.onSkuDetailsResponse(
                    new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null));
            return;
        }
        final List<SkuDetails> skuDetailsList = new ArrayList<>();
        if (SkuType.SUBS.equals(params.getSkuType())) {
            for (String sku : params.getSkusList()) {
                String price = BillingStandIn.SUBSCRIPTION_PRICES.get(sku);
                if (price != null) {
                    skuDetailsList.add(new SkuDetails(sku, price));
                }
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(
                new BillingResult(BillingResponseCode.OK), skuDetailsList));
    }

    /**
     * No purchase screen is shown. The purchase is reported as made when the store account holds
     * one for the product; otherwise the user is reported to have cancelled.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        final Purchase purchase = BillingStandIn.ownedPurchase(context);
        final String sku = params.getSkuDetails().getSku();
        mainHandler.post(() -> {
            if (purchase != null && purchase.getSku().equals(sku)) {
                purchasesUpdatedListener.onPurchasesUpdated(
                        new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(
                        new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) {
            // When disconnected, the result holds a null list and no code, whereas the library's
            // PurchasesResult also carries a response code, SERVICE_DISCONNECTED here.
            return new Purchase.PurchasesResult(null);
        }
        List<Purchase> purchases = new ArrayList<>();
        Purchase purchase = BillingStandIn.ownedPurchase(context);
        if (SkuType.SUBS.equals(skuType) && purchase != null) {
            purchases.add(purchase);
        }
        return new Purchase.PurchasesResult(purchases);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener listener) {
        final int responseCode;
        if (!connected) {
            responseCode = BillingResponseCode.SERVICE_DISCONNECTED;
        } else if (BillingStandIn.acknowledge(context, params.getPurchaseToken())) {
            responseCode = BillingResponseCode.OK;
        } else {
            responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        }
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(responseCode)));
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * The stand-in store has no pending purchases, so there is nothing to enable.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even with a null listener or without enablePendingPurchases, whereas the
         * library's build throws in both cases.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
