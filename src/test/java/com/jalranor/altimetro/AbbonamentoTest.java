/*
 * Runs the subscription flow from MainPage under Robolectric. The static product and purchase
 * lists on BillingClient decide what the store answers. Both lists are cleared before and after
 * every test, so no store state carries over. The main test runs three phases in order: an empty
 * store that rejects the order, a store offering the six-month plan with one purchased item
 * queued, and a relaunch that must read the saved subscription back. The second test queues a
 * product but no purchase and expects the order to end as cancelled.
 */
package com.jalranor.altimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** L'abbonamento dalla schermata principale: il controllo resta in vigore finche' il billing non da' un acquisto. */
@RunWith(RobolectricTestRunner.class)
public class AbbonamentoTest {

    private MainPage pagina;

    @Before
    public void prepara() throws Exception {
        // Sets up the test WorkManager and the local services server and saves the server's
        // address; Ambiente.Chiudi in chiudi undoes both.
        Ambiente.Avvia();
        // The lists are static, so without this clear, and the one in chiudi, one test's products
        // and purchases would reach the next.
        BillingClient.prodottiSoloPerTest.clear();
        BillingClient.acquistiSoloPerTest.clear();
        MainActivity.SalvaImpostazioni("Tutorial", "OK");
        MainActivity.SalvaImpostazioni("ConfigMediazione", "{\"0\":2,\"11\":2}");
    }

    @After
    public void chiudi() {
        BillingClient.prodottiSoloPerTest.clear();
        BillingClient.acquistiSoloPerTest.clear();
        Ambiente.Chiudi();
    }

    private void avvia() {
        // setup() runs the activity through create, start and resume. The main test calls this
        // twice, and the second call stands for a fresh launch that replaces pagina.
        pagina = Robolectric.buildActivity(MainPage.class).setup().get();
        attendi();
    }

    /**
     * Runs the work queued on the paused main looper, so posted UI updates happen before the next
     * assertion.
     */
    private void attendi() { shadowOf(Looper.getMainLooper()).idle(); }

    private void clicca(int id) {
        pagina.findViewById(id).performClick();
        attendi();
    }

    private String testo(int id) { return ((TextView) pagina.findViewById(id)).getText().toString(); }

    private int visibile(int id) { return pagina.findViewById(id).getVisibility(); }

    /**
     * Builds one product with one offer and one infinitely recurring phase. "14,99 €" is the text
     * the screen must show, and 14_990_000 is 14.99 in millionths.
     */
    private static ProductDetails SeiMesi() {
        return new ProductDetails("abbonamento_6_mesi", Collections.singletonList(
                new ProductDetails.SubscriptionOfferDetails("offerta", new ProductDetails.PricingPhases(Collections.singletonList(
                        new ProductDetails.PricingPhase(ProductDetails.RecurrenceMode.INFINITE_RECURRING, "14,99 €", 14_990_000))))));
    }

    @Test
    public void soloUnAcquistoDelBillingTogliePubblicitaESalvaLAbbonamento() {
        avvia();
        ViewGroup banner = pagina.findViewById(R.id.ad_view_container_nativo);
        assertTrue(MainPage.isFree);
        // A free user starts with exactly one child in the native ad container; later it must drop
        // to zero.
        assertEquals(1, banner.getChildCount());

        // senza prodotti nel negozio: nessun prezzo, l'ordine non e' valido e l'utente resta gratuito
        clicca(R.id.buttAbbonamento);
        // With no products loaded, the price field shows the placeholder "--".
        assertEquals("--", testo(R.id.TWPrezzo_2));
        clicca(R.id.LL_Box1);
        clicca(R.id.ButtSottoscriviAbbonamento);
        assertEquals(View.VISIBLE, visibile(R.id.LLMascheraMess));
        assertEquals(pagina.getString(R.string.Ordine_ERR_NonValido), testo(R.id.TWMessaggio_Testo));
        assertTrue(MainPage.isFree);
        assertFalse(GestoreAbbonamento.getSubscribeValueFromPref());
        clicca(R.id.buttAnnullaMasch);
        // Cancelling the message removes the fragment tagged ABBONAMENTO, so the next click builds
        // a new one that reads the updated product list.
        assertNull(pagina.getSupportFragmentManager().findFragmentByTag("ABBONAMENTO"));

        // il negozio offre il piano di 6 mesi (quello evidenziato alla riapertura) e l'acquisto riesce
        BillingClient.prodottiSoloPerTest.add(SeiMesi());
        // The purchase is kept in a local so the test can check afterwards that the flow
        // acknowledged it.
        Purchase acquisto = new Purchase(Purchase.PurchaseState.PURCHASED);
        BillingClient.acquistiSoloPerTest.add(acquisto);
        clicca(R.id.buttAbbonamento);
        assertEquals("14,99 €", testo(R.id.TWPrezzo_2));
        // LL_Box1 is not clicked this time, so the order uses the plan highlighted when the screen
        // reopens.
        clicca(R.id.ButtSottoscriviAbbonamento);
        assertEquals(pagina.getString(R.string.Ordine_OK), testo(R.id.TWMessaggio_Testo));
        assertTrue(GestoreAbbonamento.getSubscribeValueFromPref());
        assertTrue(acquisto.isAcknowledged());
        assertFalse(MainPage.isFree);
        // After the purchase the ad container must be both emptied and hidden, and the static ad
        // holders on andamento and Exit must be null.
        assertEquals(0, banner.getChildCount());
        assertEquals(View.GONE, banner.getVisibility());
        assertNull(andamento.INTERSTITIAL_CAMBIOPAGINA);
        assertNull(Exit.BANNER_NATIVO_EXIT);

        // al nuovo avvio l'abbonamento salvato vale: niente pubblicita', la pagina lo mostra valido
        BillingClient.acquistiSoloPerTest.clear();
        BillingClient.acquistiSoloPerTest.add(new Purchase(Purchase.PurchaseState.PURCHASED));
        avvia();
        assertFalse(MainPage.isFree);
        assertEquals(0, ((ViewGroup) pagina.findViewById(R.id.ad_view_container_nativo)).getChildCount());
        clicca(R.id.buttAbbonamento);
        assertEquals(View.VISIBLE, visibile(R.id.LLBoxAbbonamentoValido));
    }

    @Test
    public void acquistoAnnullatoLasciaGratuito() {
        // The product is present but no purchase is queued, so the order goes through and ends as
        // cancelled rather than invalid.
        BillingClient.prodottiSoloPerTest.add(SeiMesi());
        avvia();
        clicca(R.id.buttAbbonamento);
        clicca(R.id.ButtSottoscriviAbbonamento);
        assertEquals(pagina.getString(R.string.Ordine_ERR_Annullato), testo(R.id.TWMessaggio_Testo));
        assertEquals(pagina.getString(R.string.Errore), testo(R.id.TWMessaggio_Titolo));
        assertTrue(MainPage.isFree);
        assertFalse(GestoreAbbonamento.getSubscribeValueFromPref());
    }
}
