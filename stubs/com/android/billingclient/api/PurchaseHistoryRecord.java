// Stand-in for Google Play's billing service (Play Billing library, com.android.billingclient.api): there is no Play Store
// here, so this plain stand-in answers ActivityVip's calls itself. Only the members ActivityVip calls are present.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A purchase history record that a test gives the stand-in (BillingClient.setForTest); it has no developer payload.
 */
public class PurchaseHistoryRecord
{
    private final String sku;
    private final long purchaseTime;
    private final boolean acknowledged;

    public PurchaseHistoryRecord(String sku, long purchaseTime, boolean acknowledged)
    {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.acknowledged = acknowledged;
    }

    /**
     * Always empty here; Play Billing reads developerPayload from the record's JSON.
     */
    public String getDeveloperPayload()
    {
        return "";
    }

    public String getOriginalJson()
    {
        try
        {
            return new JSONObject().put("productId", sku).put("purchaseTime", purchaseTime).put("acknowledged", acknowledged).toString();
        }
        catch (JSONException ex)
        {
            return "{}";
        }
    }

    public ArrayList<String> getSkus()
    {
        return new ArrayList<>(Collections.singletonList(sku));
    }
}
