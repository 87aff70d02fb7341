/*
 * Exercises MainPage end to end under Robolectric: first-run altitude from GPS and then from the
 * barometer, navigation to each secondary screen and back, the exit screen, and saved settings,
 * plus the separate vote and Gdpr activities. State is shared through statics on MainActivity, Uty
 * and DatiAltitudine and through saved settings. prepara therefore resets the statics before each
 * test, and Ambiente starts and tears down the environment. The helpers follow every click and
 * back press with a main-looper drain, because fragment transactions and display refreshes are
 * posted to that looper rather than run inline.
 */
package com.jalranor.altimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import servizi.ServerServizi;

/** La schermata principale: altitudine, schermate raggiungibili, uscita, impostazioni. */
@RunWith(RobolectricTestRunner.class)
public class SchermataPrincipaleTest {

    private Context ctx;
    private MainPage pagina;

    @Before
    public void prepara() throws Exception {
        // Ambiente.Avvia runs first, so the resets below apply to the fresh environment it
        // returns.
        ctx = Ambiente.Avvia();
        // Statics outlive a single test, so position, geoid correction and stored altitudes are
        // set back to fixed values before each test.
        MainActivity.latitudine = -1;
        MainActivity.longitudine = -1;
        Uty.CorrezioneEGM96 = 0;
        DatiAltitudine.isGeoidGiaCorretto = false;
        DatiAltitudine.setAltitudineGpsEllissoide(-10000, 0);
        DatiAltitudine.setAltitudineMappa(-10000);
    }

    @After
    public void chiudi() { Ambiente.Chiudi(); }

    private MainPage avvia() {
        // setup() takes the activity through create, start and resume. The instance is kept in
        // pagina, which every helper below reads.
        pagina = Robolectric.buildActivity(MainPage.class).setup().get();
        attendi();
        return pagina;
    }

    private void attendi() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Advances the main looper clock by one second and runs any delayed work that falls due within
     * it.
     */
    private void secondo() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }

    private void clicca(int id) {
        pagina.findViewById(id).performClick();
        attendi();
    }

    /**
     * The view is cast to TextView, so only ids of text views may be passed.
     */
    private String testo(int id) { return ((TextView) pagina.findViewById(id)).getText().toString(); }

    private void indietro() {
        // The press goes through the dispatcher, so registered back callbacks receive it as on a
        // device; this is how the wizard and the exit screen are reached below.
        pagina.getOnBackPressedDispatcher().onBackPressed();
        attendi();
    }

    /**
     * Returns null once the fragment has been removed; the tests use this to check that back
     * really removed it.
     */
    private Fragment frammento(String tag) { return pagina.getSupportFragmentManager().findFragmentByTag(tag); }

    @Test
    public void primoAvvioMostraAltitudineDaGpsPoiDaBarometroInMetriEPiedi() throws Exception {
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        // The pressure sensor is registered before launch, so it already exists when the activity
        // looks for sensors.
        Sensor barometro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sm).addSensor(barometro);
        // The calibration offset of 12 m shows up in both expected readings below: terrain + 12,
        // and 500 + 12 = 512.
        MainActivity.SalvaImpostazioniFloat("ValoreCalibrazione", 12);
        avvia();

        // nuovo utente: prima il wizard, chiuso con indietro; nel wizard concede la posizione
        assertTrue(frammento("TUTORIAL").isVisible());
        indietro();
        assertNull(frammento("TUTORIAL"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        secondo();
        assertEquals("---- m", testo(R.id.TWAltitudine));

        // fix GPS; con le impostazioni del wizard l'altitudine e' quella del terreno (servizio web) alla posizione
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(9.2);
        fix.setAltitude(450);
        fix.setAccuracy(8);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        attendi();
        // The expected height is the terrain value ServerServizi returns for this position. The
        // 450 m altitude carried by the location is not what ends up on screen.
        double terreno = ServerServizi.AltitudineTerreno(45.5, 9.2);
        // The terrain lookup finishes off the main thread, so the test polls up to 100 times at 50
        // ms intervals, about 5 seconds, until the stored map altitude equals it.
        for (int i = 0; i < 100 && DatiAltitudine.getAltitudineMappa() != terreno; i++) Thread.sleep(50);
        secondo();
        // Worked example: the text is round(terreno + 12) followed by " m", the 12 being the
        // calibration saved above.
        assertEquals(Math.round(terreno + 12) + " m", testo(R.id.TWAltitudine));
        assertEquals(45.5, MainActivity.latitudine, 0);

        // barometro: la pressione di 500 m in atmosfera standard
        MainActivity.SalvaImpostazioni("UtilizzaPressione", "OK");
        // Uses the app's sea-level pressure when it is above 500 hPa, otherwise the standard
        // 1013.25 hPa.
        double p0 = Uty.getPressioneMeteo() > 500 ? Uty.getPressioneMeteo() : 1013.25;
        // The standard-atmosphere formula inverted for 500 m. With p0 = 1013.25, (1 -
        // 500/44330.8)^5.25588 is about 0.942, so p is about 954.6 hPa.
        float p = (float) (p0 * Math.pow(1 - 500 / 44330.8, 5.25588));
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(barometro).setValues(new float[]{p}).build());
        secondo();
        // The 500 m obtained from pressure plus the 12 m calibration gives 512 m.
        assertEquals("512 m", testo(R.id.TWAltitudine));

        clicca(R.id.chkUnitaFeet);
        assertEquals("ft", MainActivity.CaricaImpostazioni("UnitaMisuraAltitudine"));
        // 512 m / 0.3048 is about 1679.8 ft, shown rounded as 1680. The unit choice is both saved
        // and applied to the display at once.
        assertEquals("1680 ft", testo(R.id.TWAltitudine));
    }

    @Test
    public void ogniSchermataSiApreDallaPrincipaleEIndietroTorna() {
        // With Tutorial saved as OK the main screen opens without the wizard.
        MainActivity.SalvaImpostazioni("Tutorial", "OK");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        avvia();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.1);
        fix.setLongitude(11.3);
        fix.setAccuracy(5);
        // This location has no altitude. Only its latitude is checked later, through the map
        // screen.
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        attendi();

        // senza SEND_SMS il pulsante chiede il permesso e non apre nulla
        clicca(R.id.buttSmsSend);
        assertNull(frammento("SMS_SEND"));
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(pagina).getLastRequestedPermission().requestedPermissions[0]);
        // Granted now, so SEND_SMS opens its screen when the loop reaches it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);

        // pulsanti and tag are parallel arrays: button i must open the fragment tagged tag[i].
        int[] pulsanti = {R.id.buttAndamento, R.id.buttListaPercorsi, R.id.buttMappa, R.id.buttInfo,
                R.id.buttSmsSetting, R.id.buttSmsSend, R.id.buttAbbonamento};
        String[] tag = {"ANDAMENTO", "LISTA_PERCORSI", "MAPPA_OSM", "INFO", "SMS_SETTING", "SMS_SEND", "ABBONAMENTO"};
        Fragment principale = frammento("MAIN_FRAGMENT");
        for (int i = 0; i < tag.length; i++) {
            clicca(pulsanti[i]);
            assertTrue(tag[i], frammento(tag[i]).isVisible());
            assertTrue(tag[i], principale.isHidden());
            if (tag[i].equals("MAPPA_OSM")) assertEquals(46.1, MappaOsm.latitudineMap, 0);
            indietro();
            assertNull(tag[i], frammento(tag[i]));
            assertTrue(tag[i], principale.isVisible());
            // Each screen must leave the back stack empty after back, so every iteration starts
            // from the same state.
            assertEquals(0, pagina.getSupportFragmentManager().getBackStackEntryCount());
        }

        clicca(R.id.buttVota);
        // The vote button starts a separate activity instead of showing a fragment.
        assertEquals(vote.class.getName(), shadowOf(pagina).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void indietroSullaPrincipaleApreExitCheChiudeLApp() {
        MainActivity.SalvaImpostazioni("Tutorial", "OK");
        avvia();
        indietro();
        assertTrue(frammento("EXIT").isVisible());
        clicca(R.id.buttEsciNo);
        // The No button only removes the exit screen; the Si button finishes the whole activity.
        assertNull(frammento("EXIT"));
        assertFalse(pagina.isFinishing());

        indietro();
        clicca(R.id.buttEsciSi);
        assertTrue(pagina.isFinishing());
    }

    @Test
    public void impostazioniDellaPrincipaleSalvateERispettate() {
        MainActivity.SalvaImpostazioni("Tutorial", "OK");
        avvia();
        // Both boxes are toggled by click, so the saved values, the static SempreAttivo and the
        // window flag are all set by the click handlers.
        clicca(R.id.chkSkinSport);
        clicca(R.id.chkSempreAttivo);
        assertEquals("OK", MainActivity.CaricaImpostazioni("SkinSport"));
        assertEquals("OK", MainActivity.CaricaImpostazioni("SempreAttivo"));
        assertTrue(MainActivity.SempreAttivo);
        assertTrue((pagina.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        clicca(R.id.buttInfo);
        TextView titolo = frammento("INFO").requireView().findViewById(R.id.textView3);
        assertEquals(Color.WHITE, titolo.getCurrentTextColor());

        // al nuovo avvio le caselle ripartono dalle impostazioni salvate
        avvia();
        assertTrue(((CheckBox) pagina.findViewById(R.id.chkSkinSport)).isChecked());
        assertTrue(((CheckBox) pagina.findViewById(R.id.chkSempreAttivo)).isChecked());
        // The feet box was never touched in this test, so it starts unchecked.
        assertFalse(((CheckBox) pagina.findViewById(R.id.chkUnitaFeet)).isChecked());
        assertTrue((pagina.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void voteApreLaPaginaDellAppGratuita() {
        vote voto = Robolectric.buildActivity(vote.class).setup().get();
        voto.findViewById(R.id.ImageViewVota).performClick();
        // The click must hand the system an ACTION_VIEW intent carrying a fixed store address.
        Intent negozio = shadowOf(voto).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, negozio.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.jalranor.altimetrofree&reviewId=0", negozio.getDataString());
    }

    @Test
    public void gdprSalvaLaSceltaEMostraIlMessaggio() {
        Gdpr gdpr = Robolectric.buildActivity(Gdpr.class).setup().get();
        // The message box stays hidden until a choice is made.
        assertEquals(View.GONE, gdpr.findViewById(R.id.LayoutMessBox).getVisibility());
        gdpr.findViewById(R.id.TWNonAccetto).performClick();
        assertEquals("NO", MainActivity.CaricaImpostazioni("GDPR"));
        assertEquals(gdpr.getString(R.string.GDPR_No_desc), ((TextView) gdpr.findViewById(R.id.MessBox_Testo)).getText().toString());
        // A second choice overwrites the first: the stored value goes from NO to OK and the
        // message text changes to match.
        gdpr.findViewById(R.id.ButtSiAccetto).performClick();
        assertEquals("OK", MainActivity.CaricaImpostazioni("GDPR"));
        assertEquals(gdpr.getString(R.string.GDPR_Si_desc), ((TextView) gdpr.findViewById(R.id.MessBox_Testo)).getText().toString());
        assertEquals(View.VISIBLE, gdpr.findViewById(R.id.LayoutMessBox).getVisibility());

        gdpr.findViewById(R.id.TWScopridiPiu).performClick();
        assertEquals(Gdpr.url_gdpr, shadowOf(gdpr).getNextStartedActivity().getDataString());
        // OK on the message box finishes the activity.
        gdpr.findViewById(R.id.MessBox_ButtOK).performClick();
        assertTrue(gdpr.isFinishing());
    }
}
