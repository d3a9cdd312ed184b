// Stand-in for Google Play Billing: which products querySkuDetailsAsync asks for (the stand-in has none, so it keeps nothing).
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    private SkuDetailsParams() {}

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private Builder() {}

        /**
         * This setter and setType drop their value, unlike the real builder.
         */
        public Builder setSkusList(List<String> skus) {
            return this;
        }

        public Builder setType(String skuType) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams();
        }
    }
}
