// Stand-in for Google Play's billing service (Play Billing library, com.android.billingclient.api): there is no Play Store
// here, so this plain stand-in answers ActivityVip's calls itself. Only the members ActivityVip calls are present.
package com.android.billingclient.api;

/**
 * Product details that a test gives the stand-in (BillingClient.setForTest).
 */
public class SkuDetails
{
    private final String sku;
    private final String price;

    /**
     * Play Billing's constructor takes JSON instead.
     */
    public SkuDetails(String sku, String price)
    {
        this.sku = sku;
        this.price = price;
    }

    public String getSku()
    {
        return sku;
    }

    public String getPrice()
    {
        return price;
    }
}
