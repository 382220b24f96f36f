// Stand-in for Google Play's billing service (Play Billing library, com.android.billingclient.api): there is no Play Store
// here, so this plain stand-in answers ActivityVip's calls itself. Only the members ActivityVip calls are present.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A purchase that a test gives the stand-in (BillingClient.setForTest).
 */
public class Purchase
{
    public interface PurchaseState
    {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String sku;
    private final long purchaseTime;
    private final String purchaseToken;
    private final int purchaseState;
    private final boolean acknowledged;

    /**
     * Play Billing builds a Purchase from JSON and a signature; this stub takes fields.
     */
    public Purchase(String sku, long purchaseTime, String purchaseToken, int purchaseState, boolean acknowledged)
    {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public ArrayList<String> getSkus()
    {
        return new ArrayList<>(Collections.singletonList(sku));
    }

    public int getPurchaseState()
    {
        return purchaseState;
    }

    public boolean isAcknowledged()
    {
        return acknowledged;
    }

    public long getPurchaseTime()
    {
        return purchaseTime;
    }

    public String getPurchaseToken()
    {
        return purchaseToken;
    }

    public String getOriginalJson()
    {
        try
        {
            return new JSONObject().put("productId", sku).put("purchaseTime", purchaseTime).put("purchaseToken", purchaseToken)
                    .put("acknowledged", acknowledged).toString();
        }
        catch (JSONException ex)
        {
            return "{}";
        }
    }
}
