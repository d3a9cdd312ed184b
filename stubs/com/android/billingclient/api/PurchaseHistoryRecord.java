// Stand-in for Google Play Billing: a past purchase, reported only after BillingClient.setOwnedForTest.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String sku;

    PurchaseHistoryRecord(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
