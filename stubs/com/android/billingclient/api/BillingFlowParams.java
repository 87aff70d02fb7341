// Stand-in for the Google Play Billing library's purchase-flow parameters (the stand-in ignores them).
package com.android.billingclient.api;

import java.util.List;

/**
 * Setters drop their arguments here, unlike the library, whose params keep the chosen products.
 */
public class BillingFlowParams {

    private BillingFlowParams() {}

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { return this; }

        public BillingFlowParams build() { return new BillingFlowParams(); }
    }

    public static class ProductDetailsParams {

        private ProductDetailsParams() {}

        public static Builder newBuilder() { return new Builder(); }

        public static class Builder {
            public Builder setProductDetails(ProductDetails productDetails) { return this; }

            public Builder setOfferToken(String offerToken) { return this; }

            public ProductDetailsParams build() { return new ProductDetailsParams(); }
        }
    }
}
