// Stand-in for Google Play Billing: told of purchases made through a purchase flow (the stand-in never reports one).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
