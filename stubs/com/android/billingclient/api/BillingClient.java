// Stand-in for Google Play Billing: the client answers "unpaid" (no purchases, empty lists, no purchase flow); only setOwnedForTest can report an owned item.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Setup succeeds, queries answer OK with empty lists and a purchase flow answers
 * BILLING_UNAVAILABLE without ever reporting a purchase. Listeners are called later on the main
 * thread, as the real client calls them once its service has answered.
 */
public class BillingClient {
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    /** The SKU that queries report as bought; null (the default) means nothing is bought. */
    private static String ownedSku = null;

    /**
     * TEST ONLY: from now on queryPurchases and queryPurchaseHistoryAsync report sku as a
     * purchased, acknowledged in-app item. Pass null to go back to "unpaid". No app code calls this.
     */
    public static void setOwnedForTest(String sku) {
        ownedSku = sku;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private Builder() {}

        /**
         * The listener is dropped, so onPurchasesUpdated is never called; the real client calls it
         * with each purchase update.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient() {}

    /**
     * Every connection succeeds and onBillingServiceDisconnected is never called; the real client
     * reports setup errors and lost connections to its service.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        if (ownedSku != null && SkuType.INAPP.equals(skuType))
            purchases.add(new Purchase(ownedSku));
        return new Purchase.PurchasesResult(purchases);
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        if (ownedSku != null && SkuType.INAPP.equals(skuType))
            records.add(new PurchaseHistoryRecord(ownedSku));
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), Collections.<SkuDetails>emptyList()));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }
}
