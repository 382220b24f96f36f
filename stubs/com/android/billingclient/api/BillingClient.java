// Stand-in for Google Play's billing service (Play Billing library, com.android.billingclient.api): there is no Play Store
// here, so this plain stand-in answers ActivityVip's calls itself. Only the members ActivityVip calls are present.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers at once on the calling (main) thread: the connection is OK; no purchases and no purchase history (unpaid);
 * no product details; buying answers that the item is unavailable. Only a test's own call of {@link #setForTest}
 * gives it products, purchases or purchase history.
 */
public class BillingClient
{
    public interface BillingResponseCode
    {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
    }

    public interface SkuType
    {
        String INAPP = "inapp";
    }

    //test hook: products, purchases and purchase history a test gives the stand-in (none otherwise)
    private static final List<SkuDetails> testSkuDetails = new ArrayList<>();
    private static final List<Purchase> testPurchases = new ArrayList<>();
    private static final List<PurchaseHistoryRecord> testPurchaseHistory = new ArrayList<>();

    public static void setForTest(List<SkuDetails> skuDetails, List<Purchase> purchases, List<PurchaseHistoryRecord> purchaseHistory)
    {
        testSkuDetails.clear();
        testPurchases.clear();
        testPurchaseHistory.clear();
        if (skuDetails != null)
            testSkuDetails.addAll(skuDetails);
        if (purchases != null)
            testPurchases.addAll(purchases);
        if (purchaseHistory != null)
            testPurchaseHistory.addAll(purchaseHistory);
    }

    private BillingClient()
    {
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public static class Builder
    {
        /**
         * The listener is dropped, so no purchase update ever arrives here; the Play library
         * reports a billing flow's outcome through it.
         */
        public Builder setListener(PurchasesUpdatedListener listener)
        {
            return this;
        }

        public Builder enablePendingPurchases()
        {
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient();
        }
    }

    public void startConnection(BillingClientStateListener listener)
    {
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection()
    {
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener)
    {
        List<SkuDetails> list = new ArrayList<>();
        for (SkuDetails skuDetails : testSkuDetails)
            if (params.getSkusList().contains(skuDetails.getSku()))
                list.add(skuDetails);
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), list);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener)
    {
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(testPurchases));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener)
    {
        listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(testPurchaseHistory));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Item unavailable");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
    {
        //a consumed purchase is no longer owned
        testPurchases.removeIf(p -> p.getPurchaseToken().equals(params.getPurchaseToken()));
        listener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.getPurchaseToken());
    }
}
