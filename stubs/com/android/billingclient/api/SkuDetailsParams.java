// Stand-in for Google Play's billing service (Play Billing library, com.android.billingclient.api): there is no Play Store
// here, so this plain stand-in answers ActivityVip's calls itself. Only the members ActivityVip calls are present.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams
{
    private final List<String> skusList;

    private SkuDetailsParams(List<String> skusList)
    {
        this.skusList = skusList;
    }

    List<String> getSkusList()
    {
        return skusList;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private List<String> skusList;

        public Builder setSkusList(List<String> skusList)
        {
            this.skusList = skusList;
            return this;
        }

        /**
         * Ignored here; Play Billing stores and requires the type.
         */
        public Builder setType(String type)
        {
            return this;
        }

        public SkuDetailsParams build()
        {
            return new SkuDetailsParams(skusList);
        }
    }
}
