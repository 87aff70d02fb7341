// Stand-in for the Google Play Billing library's Purchase: a plain value a test can build.
package com.android.billingclient.api;

public class Purchase {

    private final int purchaseState;

    public Purchase(int purchaseState) { this.purchaseState = purchaseState; }

    public int getPurchaseState() { return purchaseState; }

    public interface PurchaseState {
        int PURCHASED = 1;
    }
}
