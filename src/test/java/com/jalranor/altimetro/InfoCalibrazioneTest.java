/*
 * Robolectric tests cover the Info screen opened from MainPage: GPS and satellite text, the
 * pressure history chart, the calibration slider and its effect on the main altitude, Credits
 * navigation, and the conversion to feet. prepara resets static location, pressure and altitude
 * state on MainActivity and DatiAltitudine, and saves a 24-value pressure history. A test builds
 * the page with Avvia, where needed injects location, NMEA and GNSS data with Fix, and then opens
 * Info with ApriInfo. Fix always follows Avvia, so the data reaches the started page. Indietro
 * goes back and advances the looper so that the previous fragment returns.
 */
package com.jalranor.altimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/** Info (GPS, grafico pressione, calibrazione) e Crediti, aperti dalla schermata principale. */
@RunWith(RobolectricTestRunner.class)
public class InfoCalibrazioneTest {

    private Context ctx;
    /**
     * The controller is kept so that chiudi can pause, stop and destroy the activity.
     */
    private ActivityController<MainPage> controller;
    private MainPage pagina;

    @Before
    public void prepara() throws Exception {
        ctx = Ambiente.Avvia();
        MainActivity.SalvaImpostazioni("Tutorial", "OK");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // These statics outlive a single test, so they are reset here; -10000 is the no-altitude
        // value that senzaAltitudineIlCursoreEBloccato relies on.
        MainActivity.latitudine = -1;
        MainActivity.longitudine = -1;
        MainActivity.StatoSatelliti = null;
        MainActivity.nSatelliti = MainActivity.nSatellitiFix = 0;
        MainActivity.pressure_value = MainActivity.pressure_value_Congelato = 0;
        DatiAltitudine.isGeoidGiaCorretto = false;
        DatiAltitudine.setAltitudineGpsEllissoide(-10000, 0);
        DatiAltitudine.setAltitudineMappa(-10000);
        String storico = "";
        // This builds "1000#1001#...#1023", and the chart keeps the last 12 values, so its first
        // bar is 1012.
        for (int i = 0; i < 24; i++) storico += (i == 0 ? "" : "#") + (1000 + i);
        MainActivity.SalvaImpostazioni("ServiceStorico", storico);
    }

    @After
    public void chiudi() {
        // The controller is null when Avvia never ran.
        if (controller != null) controller.pause().stop().destroy();
        Ambiente.Chiudi();
    }

    private void Avvia() {
        controller = Robolectric.buildActivity(MainPage.class).setup();
        pagina = controller.get();
        Idle();
    }

    private void Idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fix GPS, frase GGA a 545.4 m s.l.m. e 3 satelliti, di cui 2 nel fix. */
    private void Fix() {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(45.1234);
        l.setLongitude(9.5678);
        // This 600 m altitude feeds the ellipsoid reading (1968.5 ft in the feet test), while the
        // displayed altitude comes from the GGA sentence, 545.4 m.
        l.setAltitude(600);
        // The 5 m accuracy is what Info shows as the vertical error, which becomes 16.4 ft in
        // feet.
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        shadowOf(lm).simulateNmeaMessage("$GPGGA,123519,4507.404,N,00934.068,E,1,08,0.9,545.4,M,46.9,M,,*47", 0);
        GnssStatus.Builder sat = new GnssStatus.Builder();
        for (int svid : new int[] {5, 12, 20})
            sat.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, svid < 20, false, 0, false, 0);
        shadowOf(lm).simulateGnssStatus(sat.build());
        Idle();
    }

    private Fragment Schermata(String tag) {
        return pagina.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private View ApriInfo() {
        pagina.findViewById(R.id.buttInfo).performClick();
        Idle();
        return Schermata("INFO").requireView();
    }

    private void Indietro() {
        pagina.getOnBackPressedDispatcher().onBackPressed();
        // The looper clock moves forward one second so that any delayed work from the back
        // navigation runs before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String Testo(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private String AltitudinePrincipale() {
        return Testo(Schermata("MAIN_FRAGMENT").requireView(), R.id.TWAltitudine);
    }

    /** Trascinamento dell'utente: il listener riceve fromUser = true. */
    private static void Trascina(SeekBar s, int progresso) {
        // The test calls the listener directly in drag order (start, change with fromUser true,
        // stop), because setProgress would report fromUser false.
        SeekBar.OnSeekBarChangeListener l = shadowOf(s).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(s);
        l.onProgressChanged(s, progresso, true);
        l.onStopTrackingTouch(s);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void infoMostraGpsSatellitiEGraficoPressione() {
        Avvia();
        Fix();
        View v = ApriInfo();

        assertEquals("Stato GPS: ON", Testo(v, R.id.TextViewGpsStatus));
        assertEquals("Errore verticale: (+/-) 5.0 m", Testo(v, R.id.TextViewErroreVerticale));
        assertEquals("Posizione: 45.1234 lat,   9.5678 long", Testo(v, R.id.TextViewLatLong));
        assertEquals("Satelliti: 2 / 3", Testo(v, R.id.TWSatelliti));
        BarDataSet barre = ((BarChart) v.findViewById(R.id.graficoAndamento)).getData().getDataSets().get(0);
        // 12 of the 24 stored hours are charted, starting at index 12, whose value is 1012.
        assertEquals(12, barre.getValues().size());
        assertEquals(1012f, barre.getValues().get(0).getY(), 0);
        assertEquals("Andamento ultime 12 ore", barre.getLabel());
        assertEquals(View.GONE, v.findViewById(R.id.TWNoData).getVisibility());
    }

    @Test
    public void cursoreSalvaCalibrazioneEAltitudinePrincipaleLaMostra() {
        Avvia();
        Fix();
        View v = ApriInfo();

        // Progress 200 is a zero offset, so 250 means +50 m: 545.4 + 50 = 595.4 m, and the main
        // screen rounds this to 595.
        Trascina(v.findViewById(R.id.seekBarCalibra), 250);
        assertEquals(50f, MainActivity.CaricaImpostazioniFloat("ValoreCalibrazione"), 0);
        assertEquals("595.4 m", Testo(v, R.id.TextViewAltitudineCalibrazione));

        Indietro();
        assertEquals("595 m", AltitudinePrincipale());
    }

    @Test
    public void azzeraRiportaLaCalibrazioneAZero() {
        // A saved +30 m applies at startup, so 545.4 + 30 = 575.4 m, shown as 575.
        MainActivity.SalvaImpostazioniFloat("ValoreCalibrazione", 30);
        Avvia();
        Fix();
        // One more second on the looper lets the main screen redraw with the calibrated value
        // before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("575 m", AltitudinePrincipale());
        View v = ApriInfo();

        v.findViewById(R.id.ButtonResetCalibration).performClick();
        Idle();
        assertEquals(0f, MainActivity.CaricaImpostazioniFloat("ValoreCalibrazione"), 0);
        // Reset moves the slider back to its zero-offset position, 200.
        assertEquals(200, ((SeekBar) v.findViewById(R.id.seekBarCalibra)).getProgress());
        assertEquals("545.4 m", Testo(v, R.id.TextViewAltitudineCalibrazione));

        Indietro();
        assertEquals("545 m", AltitudinePrincipale());
    }

    @Test
    public void senzaAltitudineIlCursoreEBloccato() {
        // anche con una calibrazione salvata (-10000 + 50 resta "nessuna altitudine")
        MainActivity.SalvaImpostazioniFloat("ValoreCalibrazione", 50);
        Avvia();
        View v = ApriInfo();

        // With no altitude, the slider is disabled and both readouts show placeholders instead of
        // the stored offset.
        assertFalse(v.findViewById(R.id.seekBarCalibra).isEnabled());
        assertEquals(" -- ", Testo(v, R.id.TextViewAltitudineCalibrazione));
        assertEquals("---- m", AltitudinePrincipale());
    }

    @Test
    public void creditiSiApronoEIndietroTornaAInfo() {
        Avvia();
        View v = ApriInfo();

        v.findViewById(R.id.ButtCreditiLingue).performClick();
        Idle();
        assertTrue(Schermata("CREDITS").isVisible());

        Indietro();
        // Back removes CREDITS, and Info becomes resumed and visible again.
        assertNull(Schermata("CREDITS"));
        assertTrue(Schermata("INFO").isResumed());
        assertTrue(Schermata("INFO").isVisible());
    }

    // --- regole su cui poggiano i lavori

    @Test
    public void inPiediValoriEVariazioneDiPressioneSonoConvertiti() {
        MainActivity.SalvaImpostazioni("UnitaMisuraAltitudine", "ft");
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        Sensor barometro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sm).addSensor(barometro);
        Avvia();
        Fix();
        // There are two barometer readings, 1000 and then 1001 hPa, and that rise of 1 hPa is the
        // pressure change Info reports.
        for (float p : new float[] {1000f, 1001f})
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(barometro, new float[] {p}).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 545.4 m * 3.28084 = 1789.4 ft, which the main screen shows rounded to 1789.
        assertEquals("1789 ft", AltitudinePrincipale());
        View v = ApriInfo();

        // 5 m * 3.28084 gives 16.4 ft, and the 600 m ellipsoid altitude gives 1968.5 ft.
        assertEquals("Errore verticale: (+/-) 16.4 ft", Testo(v, R.id.TextViewErroreVerticale));
        assertEquals("Altitudine ellissoide: 1968.5 ft", Testo(v, R.id.TWAltitudineEllissoide));
        assertEquals("Sensore di pressione: ON", Testo(v, R.id.TextViewStatoSensorediPressione));
        // +1 hPa = 8.45 m piu' in basso
        assertEquals("Variazione Pressione:-27.7 ft", Testo(v, R.id.TWVarPressione));
        assertEquals("1789.4 ft", Testo(v, R.id.TextViewAltitudineCalibrazione));
        // lo spostamento resta in metri (+50 m)
        Trascina(v.findViewById(R.id.seekBarCalibra), 250);
        // (545.4 + 50) m * 3.28084 = 1953.4 ft.
        assertEquals("1953.4 ft", Testo(v, R.id.TextViewAltitudineCalibrazione));
    }

    @Test
    public void storicoSenzaDatiRecentiMostraNessunDatoEStoricoVuotoISatelliti() throws Exception {
        String storico = "";
        // The first 12 hours hold 1013 and the last 12 hold 0, so the charted half has no data,
        // the bar list is empty and TWNoData shows.
        for (int i = 0; i < 24; i++) storico += (i == 0 ? "" : "#") + (i < 12 ? "1013" : "0");
        MainActivity.SalvaImpostazioni("ServiceStorico", storico);
        Avvia();
        Fix();
        View v = ApriInfo();
        assertEquals(View.VISIBLE, v.findViewById(R.id.TWNoData).getVisibility());
        assertEquals(0, ((BarChart) v.findViewById(R.id.graficoAndamento)).getData().getDataSets().get(0).getValues().size());

        Indietro();
        assertTrue(Schermata("MAIN_FRAGMENT").isVisible());
        // With an empty history, Info's chart is used for the satellites instead.
        MainActivity.SalvaImpostazioni("ServiceStorico", "");
        BarChart grafico = ApriInfo().findViewById(R.id.graficoAndamento);
        // il grafico dei satelliti salta fino a 4 giri del timer (1 s) dopo l'ultimo ridisegno
        for (int i = 0; i < 100 && grafico.getData() == null; i++) {
            Thread.sleep(100);
            Idle();
        }
        BarDataSet barre = grafico.getData().getDataSets().get(0);
        assertEquals("Satelliti", barre.getLabel());
        assertEquals(3, barre.getValues().size());
        // Bar 0 (satellite 5, in the fix) and bar 2 (satellite 20, not in the fix) get different
        // colours.
        assertEquals(Color.parseColor("#2d96bd"), barre.getColor(0));
        assertEquals(Color.parseColor("#8d8d8d"), barre.getColor(2));
    }
}
