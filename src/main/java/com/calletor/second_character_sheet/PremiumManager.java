/*
 * Manages one in-app product, premium_upgrade, through the Play Billing client, and calls
 * MainActivity.applyPremiumState whenever ownership is confirmed. startConnection builds the
 * client with this object as its purchase listener. Once setup succeeds, it checks cached
 * purchases, falling back to the store's purchase history, and requests the product details.
 * launchBillingFlow needs those details. Completed purchases come back through onPurchasesUpdated
 * and are passed to handlePurchase, which applies premium and acknowledges the purchase.
 */
package com.calletor.second_character_sheet;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class PremiumManager implements PurchasesUpdatedListener
{
    MainActivity activity = null;
    private BillingClient billingClient;
    /**
     * Filled only by onProductDetailsResponse once the asynchronous details query returns;
     * launchBillingFlow passes it on as it is.
     */
    SkuDetails premiumProduct = null;

    public PremiumManager (MainActivity a)
    {
        activity = a;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        // Only an OK result with a non-null list is processed. A cancel only logs, and other error
        // codes are ignored.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            for (Purchase purchase : purchases)
            {
                handlePurchase(purchase);
            }
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            Log.i ("PREMUPGR", "user canceled");
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
        {
            Log.i ("PREMUPGR", "item already owned");
            // An already-owned response counts as proof of premium, even though no purchase object
            // comes with it.
            onPremiumApplied();
        }
    }

    public void onPremiumApplied ()
    {
        if (activity != null)
        {
            Log.i ("PREMUPGR", "premium APPLIED");
            activity.applyPremiumState();
        }
    }

    /**
     * Reads the purchases the client already knows about and applies premium on the first
     * premium_upgrade found. Only when none is found does it fall back to the asynchronous store
     * history query.
     */
    public void checkLocalPurchases ()
    {
        if (billingClient != null)
        {
            Log.i ("PREMUPGR", "premium local check");
            List<Purchase> purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
            if (purchases != null)
            {
                for (Purchase p : purchases)
                {
                    if (p.getSku().equals("premium_upgrade"))
                    {
                        Log.i("PREMUPGR", "local check SUCCESSFUL");
                        onPremiumApplied();
                        return;
                    }
                }
            }
            Log.i ("PREMUPGR", "local NOT FOUND");
            checkStorePurchases();
        }
    }

    public void checkStorePurchases()
    {
        if (billingClient != null)
        {
            Log.i ("PREMUPGR", "async store check");
            // The answer arrives later on this listener, and onPremiumApplied runs once for each
            // matching history record.
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener()
            {
                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list)
                {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null)
                    {
                        for (PurchaseHistoryRecord purchase : list)
                        {
                            if (purchase.getSku().equals("premium_upgrade"))
                            {
                                Log.i("PREMUPGR", "store PURCHASE FOUND");
                                onPremiumApplied();
                            }
                            else
                            {
                                Log.i("PREMUPGR", "purchase: " + purchase.getSku());
                            }
                        }
                    }
                }
            });
        }
    }

    public void handlePurchase (Purchase purchase)
    {
        // Only the PURCHASED state is handled, so a pending purchase gets neither premium nor an
        // acknowledgement here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {
            if (purchase.getSku().equals("premium_upgrade"))
            {
                onPremiumApplied();
            }
            // Every purchased item is acknowledged, not only premium_upgrade, and the
            // acknowledgement response is ignored.
            if (!purchase.isAcknowledged())
            {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        //do nothing
                    }
                };
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }
    }

    public void queryProductDetails ()
    {
        if (billingClient != null)
        {
            List<String> skuList = new ArrayList<>();
            skuList.add("premium_upgrade");

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList);
            params.setType(BillingClient.SkuType.INAPP);

            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                    PremiumManager.this.onProductDetailsResponse (billingResult, list);
                }
            });
        }
    }

    /**
     * Needs billingClient from startConnection and premiumProduct from queryProductDetails. The
     * purchase outcome arrives later through onPurchasesUpdated.
     */
    public void launchBillingFlow ()
    {
        if (billingClient != null)
        {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(premiumProduct)
                    .build();

            billingClient.launchBillingFlow(activity, flowParams);
        }
    }

    public void onProductDetailsResponse (BillingResult billingResult, List<SkuDetails> list)
    {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null)
        {
            for (SkuDetails details : list)
            {
                String id = details.getSku();
                details.getPrice();
                if ("premium_upgrade".equals(id))
                {
                    premiumProduct = details;
                }
            }
        }
    }

    /**
     * Must run before the other methods, which all do nothing while billingClient is null.
     */
    public void startConnection ()
    {
        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.setListener (this);
        builder.enablePendingPurchases();
        billingClient = builder.build();

        Log.i ("PREMUPGR", "starting");

        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
                {
                    Log.i ("PREMUPGR", "setup OK");
                    // Purchases are checked and product details requested only after a successful
                    // setup, because both need a connected client.
                    checkLocalPurchases ();
                    queryProductDetails();
                }
                else
                {
                    Log.i ("PREMUPGR", "setup - " + billingResult.getResponseCode());
                }
            }
            @Override
            public void onBillingServiceDisconnected()
            {
                // Only logs; billingClient stays set and no reconnection is started here.
                Log.i ("PREMUPGR", "disconnect");
            }
        });
    }
}
