// Stand-in for the Google Play Billing library's BillingClient: no store; it answers unpaid. Connection OK,
// no purchases, no products, every purchase flow ends cancelled; acknowledging marks an owned purchase. Only a test may fill the two lists below.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** Solo per i test (l'app non li tocca mai): prodotti restituiti da queryProductDetailsAsync. */
    public static final List<ProductDetails> prodottiSoloPerTest = new ArrayList<>();
    /** Solo per i test (l'app non li tocca mai): acquisti posseduti, restituiti da queryPurchasesAsync
     *  e consegnati con OK da launchBillingFlow; vuota = il flusso di acquisto finisce annullato. */
    public static final List<Purchase> acquistiSoloPerTest = new ArrayList<>();

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() { return new BillingClient(listener); }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Always answers OK at once here; the real connection can fail or drop later.
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /**
     * Any feature string is reported supported here; the real client can answer
     * FEATURE_NOT_SUPPORTED.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> acquisti = new ArrayList<>(acquistiSoloPerTest);
        handler.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), acquisti));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        QueryProductDetailsResult risultato = new QueryProductDetailsResult(new ArrayList<>(prodottiSoloPerTest));
        handler.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), risultato));
    }

    /**
     * Activity and params are ignored; no purchase screen opens, unlike the real client.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (acquistiSoloPerTest.isEmpty()) {
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        } else {
            List<Purchase> acquisti = new ArrayList<>(acquistiSoloPerTest);
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), acquisti));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    /** Conferma l'acquisto posseduto con quel token; un token che non e' tra gli acquisti da' un errore. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int codice = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase p : acquistiSoloPerTest) {
            if (p.getPurchaseToken().equals(params.purchaseToken)) {
                p.acknowledged = true;
                codice = BillingResponseCode.OK;
            }
        }
        BillingResult risultato = new BillingResult(codice);
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(risultato));
    }
}
