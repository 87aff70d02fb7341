/*
 * Tests the helpers behind the main screen against the environment started by Ambiente. They cover
 * lenient number parsing and defaults for missing settings, the altitude source chosen from GPS
 * fixes and NMEA GGA sentences, the mediation config download, and the place-name fallback.
 * prepara resets the EGM96 correction and both stored GPS altitudes so that no value from an
 * earlier test reaches the display.
 */
package com.jalranor.altimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import servizi.ServerServizi;

/** Regole su cui poggia la schermata principale: conversioni, impostazioni, sorgente dell'altitudine, mediazione, luoghi. */
@RunWith(RobolectricTestRunner.class)
public class RegoleSchermataPrincipaleTest {

    private Context ctx;

    @Before
    public void prepara() throws Exception {
        // Ambiente.Avvia returns the context that is restored after contesto is nulled below.
        ctx = Ambiente.Avvia();
        Uty.CorrezioneEGM96 = 0;
        DatiAltitudine.isGeoidGiaCorretto = false;
        DatiAltitudine.setAltitudineGpsEllissoide(-10000, 0);
        DatiAltitudine.setAltitudineGpsGeoide(-10000, 0, 0);
    }

    @After
    public void chiudi() { Ambiente.Chiudi(); }

    @Test
    public void conversioniTolleranteEImpostazioniMancanti() {
        // Decimals are truncated toward zero (12.7 gives 12, −3.9 gives −3), and empty or
        // non-numeric text gives 0.
        assertEquals(12, Uty.ConvertToInt32("12.7"));
        assertEquals(-3, Uty.ConvertToInt32("-3.9"));
        assertEquals(0, Uty.ConvertToInt32(""));
        assertEquals(0, Uty.ConvertToInt32("abc"));
        // A comma is accepted as the decimal separator.
        assertEquals(3.5, Uty.ConvertToDouble("3,5"), 0);
        assertEquals(0, Uty.ConvertToLong(""));
        assertEquals(3280.84, Uty.ConvertiMetriInFeet(1000), 0.01);
        assertEquals("01:02:05", Uty.getTimeLabel(3725));
        // i secondi del percorso stanno in un int e ridanno la data di oggi
        String oggi = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
        // The current time in seconds fits in an int and formats back to today's date as
        // dd/MM/yyyy.
        assertEquals(oggi, Uty.getDateTimeFromSecond(Uty.ConvertToInt32(Uty.getTimeTotaleSecondi())).substring(0, 10));

        assertEquals("", MainActivity.CaricaImpostazioni("ChiaveMaiScritta"));
        assertEquals("", Uty.CaricaImpostazioni(null, "ChiaveMaiScritta"));
        assertEquals(0, MainActivity.CaricaImpostazioniFloat("ChiaveMaiScritta"), 0);
        // Without a context, reading a setting returns an empty string instead of failing; the
        // context is put back for the steps that follow.
        MainActivity.contesto = null;
        assertEquals("", MainActivity.CaricaImpostazioni("SkinSport"));
        MainActivity.contesto = ctx;
    }

    @Test
    public void laSchermataSceglieGgaSeAffidabileAltrimentiEllissoideCorretto() throws Exception {
        MainActivity.SalvaImpostazioni("Tutorial", "OK");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainPage pagina = Robolectric.buildActivity(MainPage.class).setup().get();
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        TextView altitudine = pagina.findViewById(R.id.TWAltitudine);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(9.2);
        fix.setAltitude(450);
        fix.setAccuracy(8);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        double n = ServerServizi.OndulazioneGeoide(45.5, 9.2);
        // The correction is set to n − 30 asynchronously, so this polls up to 100 times at 50 ms.
        for (int i = 0; i < 100 && Uty.CorrezioneEGM96 != n - 30; i++) Thread.sleep(50);
        // The displayed altitude is the fix altitude minus n, rounded to whole metres.
        String ellissoide = String.format("%.0f m", 450 - n);
        assertEquals(ellissoide, mostra(altitudine));

        shadowOf(lm).simulateNmeaMessage("$GNGGA,101500,4530.000,N,00912.000,E,1,09,0.9,300.2,M,47.0,M,,*4A", 0);
        // The GGA sentence has HDOP 0.9 and geoid separation 47.0, so its 300.2 m altitude is used
        // and shown rounded as 300.
        assertEquals("300 m", mostra(altitudine));
        // HDOP 7: frase non affidabile, resta l'ultima buona
        shadowOf(lm).simulateNmeaMessage("$GPGGA,101501,4530.000,N,00912.000,E,1,04,7.0,999.0,M,47.0,M,,*4A", 0);
        assertEquals("300 m", mostra(altitudine));
        // senza separazione del geoide si torna all'ellissoide corretto
        shadowOf(lm).simulateNmeaMessage("$GPGGA,101502,4530.000,N,00912.000,E,1,09,0.9,310.0,M,,M,,*4A", 0);
        assertEquals(ellissoide, mostra(altitudine));
    }

    private static String mostra(TextView tw) {
        // One second of looper time lets the screen's refresh run before the text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return tw.getText().toString();
    }

    @Test
    public void configMediazioneSalvataSoloSeValidaESlotMancanteZero() {
        // The slot value "1" comes as a string and still reads as 1; slot 11, which is absent,
        // reads as 0.
        Ambiente.server.setConfigMediazione("{\"0\":\"1\"}");
        Uty.ThreadScaricamentoConfigMediazioneManuale();
        assertEquals(1, Uty.getTipoCircuitoADV(0));
        assertEquals(0, Uty.getTipoCircuitoADV(11));
        // After a successful download, the day-changed check turns false.
        assertFalse(Uty.isGiornoCambiatoDaUltimoDownloadConfig());

        // risposta non JSON e server spento: resta la configurazione di prima
        Ambiente.server.setConfigMediazione("<html>errore</html>");
        Uty.ThreadScaricamentoConfigMediazioneManuale();
        Ambiente.server.stop();
        Uty.ThreadScaricamentoConfigMediazioneManuale();
        // A response that is not JSON and a stopped server both leave the stored config and the
        // parsed slot unchanged, with the loading flag cleared.
        assertEquals("{\"0\":\"1\"}", MainActivity.CaricaImpostazioni("ConfigMediazione"));
        assertEquals(1, Uty.getTipoCircuitoADV(0));
        assertFalse(Uty.CaricamentoInCorso);
    }

    @Test
    public void nomeDelLuogoNALetteraleSenzaPosizioneOSenzaRisultato() {
        // assertSame requires the very literal "NA", both for the (-1, -1) position and for a
        // lookup with no result.
        assertSame("NA", Uty.getLocationNameFromLatLong(ctx, -1, -1));
        assertSame("NA", Uty.getLocationNameFromLatLong(ctx, 45.5, 9.2));
    }
}
