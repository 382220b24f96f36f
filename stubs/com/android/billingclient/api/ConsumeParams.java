// Stand-in for Google Play's billing service (Play Billing library, com.android.billingclient.api): there is no Play Store
// here, so this plain stand-in answers ActivityVip's calls itself. Only the members ActivityVip calls are present.
package com.android.billingclient.api;

public class ConsumeParams
{
    private final String purchaseToken;

    private ConsumeParams(String purchaseToken)
    {
        this.purchaseToken = purchaseToken;
    }

    String getPurchaseToken()
    {
        return purchaseToken;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken)
        {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * No token check here; Play Billing throws when none was set.
         */
        public ConsumeParams build()
        {
            return new ConsumeParams(purchaseToken);
        }
    }
}
