// Stand-in for Google Play Billing: an owned item, reported only after BillingClient.setOwnedForTest.
package com.android.billingclient.api;

import java.util.List;

/** A purchased, acknowledged item. */
public class Purchase {
    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    /** The answer of BillingClient.queryPurchases. */
    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return true;
    }

    /**
     * The token is made from the SKU; real tokens are issued by Google Play.
     */
    public String getPurchaseToken() {
        return "test-token-" + sku;
    }
}
