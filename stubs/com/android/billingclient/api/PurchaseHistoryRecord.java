// Stand-in for Google Play's billing service (Play Billing library, com.android.billingclient.api): there is no Play Store
// here, so this plain stand-in answers ActivityVip's calls itself. Only the members ActivityVip calls are present.
package com.android.billingclient.api;

import java.util.ArrayList;

/**
 * The stand-in keeps no purchase history (unpaid), so no record is ever made.
 */
public abstract class PurchaseHistoryRecord
{
    public abstract String getDeveloperPayload();

    public abstract String getOriginalJson();

    public abstract ArrayList<String> getSkus();
}
