// Stand-in for the Google Play Billing library's owned-purchases query parameters (the stand-in ignores them).
package com.android.billingclient.api;

public class QueryPurchasesParams {

    private QueryPurchasesParams() {}

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        /**
         * The type is ignored in this stub.
         */
        public Builder setProductType(String productType) { return this; }

        public QueryPurchasesParams build() { return new QueryPurchasesParams(); }
    }
}
