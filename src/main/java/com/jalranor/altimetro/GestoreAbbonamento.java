/*
 * Wraps the Play Billing client for the subscription. ConnettiAServiceBillingGoogle builds the
 * shared static client with the purchase listener; once setup reports OK it queries owned
 * subscriptions and saves the result to SETTINGS. Purchase flows end in purchasesUpdatedListener,
 * which on a real purchase saves the flag, acknowledges it, switches MainPage to the paid state
 * and tells the Abbonamento screen which page to show. getSubscribeValueFromPref reads only the
 * saved flag, so it reflects the last billing answer rather than a live check.
 */
package com.jalranor.altimetro;

import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

/**
 * Collegamento al billing di Google Play. Lo stato di abbonato e salvato in SETTINGS
 * ("Abbonamento" = "OK") solo da risultati veri del billing; di default e non abbonato.
 */
public class GestoreAbbonamento {

    /**
     * Static so other code can launch flows with it; replaced on every
     * ConnettiAServiceBillingGoogle call. billingClientisReady is true between a successful setup
     * and a disconnection.
     */
    public static BillingClient billingClient;
    public static boolean billingClientisReady = false;

    private final Context contesto;

    public GestoreAbbonamento(Context contesto) {
        this.contesto = contesto;
    }

    // si collega al billing e, a connessione riuscita, rilegge gli abbonamenti posseduti
    public void ConnettiAServiceBillingGoogle() {
        billingClient = BillingClient.newBuilder(contesto).setListener(purchasesUpdatedListener).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A setup with any code other than OK leaves billingClientisReady false and the
                // saved flag unchanged.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    return;
                billingClientisReady = true;
                billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                                // Only an OK query overwrites the flag: an empty list saves "NO",
                                // so a lapsed subscription is cleared, while a failed query keeps
                                // the previous value.
                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                    SalvaAbbonamento(ContieneAcquisto(purchases));
                            }
                        });
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingClientisReady = false;
            }
        });
    }

    // esito del flusso di acquisto avviato da Abbonamento
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Abbonamento schermata = Abbonamento.getInstance();
            int codice = billingResult.getResponseCode();
            // The page codes passed to ApriMaschera are 99 on success, 4 on user cancel and 3 on
            // any other result; the Abbonamento screen may not be open, hence the null checks.
            if (codice == BillingClient.BillingResponseCode.OK && ContieneAcquisto(purchases)) {
                SalvaAbbonamento(true);
                ConfermaAcquisti(purchases);
                MainPage.isFree = false;
                MainPage.isAbbonamento = true;
                MainPage.RimuoviBannerPerAbbonamento();
                if (schermata != null) schermata.ApriMaschera(99, false);
            } else if (codice == BillingClient.BillingResponseCode.USER_CANCELED) {
                if (schermata != null) schermata.ApriMaschera(4, true);
            } else {
                if (schermata != null) schermata.ApriMaschera(3, true);
            }
        }
    };

    /**
     * True if at least one purchase is in PURCHASED state; pending purchases, an empty list and a
     * null list give false.
     */
    private static boolean ContieneAcquisto(List<Purchase> purchases) {
        if (purchases == null) return false;
        for (Purchase p : purchases) {
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) return true;
        }
        return false;
    }

    // Google Play rimborsa gli acquisti non confermati entro tre giorni
    private static void ConfermaAcquisti(List<Purchase> purchases) {
        for (Purchase p : purchases) {
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !p.isAcknowledged())
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(p.getPurchaseToken()).build(), risultato -> { });
        }
    }

    private static void SalvaAbbonamento(boolean abbonato) {
        MainActivity.SalvaImpostazioni("Abbonamento", abbonato ? "OK" : "NO");
    }

    public static boolean getSubscribeValueFromPref() {
        return MainActivity.CaricaImpostazioni("Abbonamento").equals("OK");
    }
}
