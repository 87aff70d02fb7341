// Stand-in for the Google Play Billing library's Purchase: a plain value a test can build.
package com.android.billingclient.api;

import java.util.UUID;

public class Purchase {

    private final int purchaseState;
    private final String purchaseToken = UUID.randomUUID().toString();
    boolean acknowledged;

    public Purchase(int purchaseState) { this.purchaseState = purchaseState; }

    public int getPurchaseState() { return purchaseState; }

    public String getPurchaseToken() { return purchaseToken; }

    public boolean isAcknowledged() { return acknowledged; }

    /**
     * The library also defines PENDING and UNSPECIFIED_STATE.
     */
    public interface PurchaseState {
        int PURCHASED = 1;
    }
}
