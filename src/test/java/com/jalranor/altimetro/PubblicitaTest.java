/*
 * Drives a free user's main screen through the ad lifecycle against the test server set up by
 * Ambiente. A first launch downloads the mediation config and stores it. A second launch must then
 * fill the native container and load both page-change interstitials. A back press opens the exit
 * screen, which must show the preloaded native. prepara clears the static ad holders on andamento,
 * MappaPercorso and Exit so that objects left by an earlier test cannot satisfy these assertions.
 */
package com.jalranor.altimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Configurazione di mediazione dal server e pubblicita' consegnate dalla schermata principale a un utente gratuito. */
@RunWith(RobolectricTestRunner.class)
public class PubblicitaTest {

    private MainPage pagina;

    @Before
    public void prepara() throws Exception {
        Ambiente.Avvia();
        MainActivity.SalvaImpostazioni("Tutorial", "OK");
        andamento.INTERSTITIAL_CAMBIOPAGINA = null;
        MappaPercorso.INTERSTITIAL_CAMBIOPAGINA = null;
        Exit.BANNER_NATIVO_EXIT = null;
        Exit.PrineRelView = null;
    }

    @After
    public void chiudi() { Ambiente.Chiudi(); }

    private void avvia() {
        // setup() takes the activity through create, start and resume; attendi then drains the
        // messages those steps posted on the main looper.
        pagina = Robolectric.buildActivity(MainPage.class).setup().get();
        attendi();
    }

    private void attendi() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test
    public void configScaricataAlPrimoAvvioDecideBannerNativoEInterstiziali() throws Exception {
        String config = "{\"0\":1,\"11\":2}";
        Ambiente.server.setConfigMediazione(config);
        avvia();
        // The download runs off the main thread, so this polls up to 100 times at 50 ms (5 s at
        // most) until the day-changed check turns false and no load is in progress.
        for (int i = 0; i < 100 && (Uty.isGiornoCambiatoDaUltimoDownloadConfig() || Uty.CaricamentoInCorso); i++) Thread.sleep(50);
        assertEquals(config, MainActivity.CaricaImpostazioni("ConfigMediazione"));
        // Each slot key maps to the number given in the JSON, so slot 0 reads 1 and slot 11 reads
        // 2.
        assertEquals(1, Uty.getTipoCircuitoADV(0));
        assertEquals(2, Uty.getTipoCircuitoADV(11));

        // secondo avvio: banner nativo nel contenitore, interstiziali di cambio pagina caricati
        avvia();
        ViewGroup contenitore = pagina.findViewById(R.id.ad_view_container_nativo);
        assertNotNull(contenitore.findViewById(R.id.ad_headline));
        assertTrue(andamento.INTERSTITIAL_CAMBIOPAGINA.isLoaded());
        assertTrue(MappaPercorso.INTERSTITIAL_CAMBIOPAGINA.isLoaded());

        // l'uscita mostra il nativo precaricato, e quello che arriva mentre e' aperta
        pagina.getOnBackPressedDispatcher().onBackPressed();
        attendi();
        ViewGroup nativoExit = pagina.findViewById(R.id.FLNativoExit);
        // The native preloaded at startup must be the very view placed in the exit container.
        assertSame(Exit.PrineRelView, nativoExit.getChildAt(0));
        // Clearing the holder and asking for a new native simulates one arriving while the exit
        // screen is open.
        Exit.PrineRelView = null;
        pagina.CaricaBannerNativoPrineRel();
        attendi();
        // A count of 1 shows that the late native replaces the old child instead of being added
        // beside it.
        assertEquals(1, nativoExit.getChildCount());
        assertSame(Exit.PrineRelView, nativoExit.getChildAt(0));
    }
}
