// Stand-in for the Google Play Billing library's product query parameters (the stand-in ignores them).
package com.android.billingclient.api;

import java.util.List;

/**
 * Setters drop their arguments here; the library's params keep the products queried.
 */
public class QueryProductDetailsParams {

    private QueryProductDetailsParams() {}

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        public Builder setProductList(List<Product> productList) { return this; }

        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(); }
    }

    public static class Product {

        private Product() {}

        public static Builder newBuilder() { return new Builder(); }

        public static class Builder {
            public Builder setProductId(String productId) { return this; }

            public Builder setProductType(String productType) { return this; }

            public Product build() { return new Product(); }
        }
    }
}
