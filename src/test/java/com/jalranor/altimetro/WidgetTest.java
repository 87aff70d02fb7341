/*
 * Checks the home-screen widget as drawn by its two writers: onUpdate of MyAppWidgetProvider,
 * which runs the worker, and ServiceBackground while recording. Each test creates or binds a
 * widget and feeds it settings and simulated GPS locations. It then reads back the rendered views:
 * text, visibility, and the colour and angle of the dial bitmaps through Colore and Angolo.
 * prepara resets the statics shared by the worker, the service, Uty and DatiAltitudine, and ties
 * the geoid correction to ServerServizi so expected readings follow from the altitude of each
 * location. The shadowed AppWidgetManager makes updates sent by provider name reach every bound
 * widget id.
 */
package com.jalranor.altimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import servizi.ServerServizi;

/** Il widget dell'altimetro: aggiornato dal worker (onUpdate) e dal servizio di registrazione. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WidgetTest.WidgetManagerDiProva.class)
public class WidgetTest {

    /** Come il servizio di sistema: updateAppWidget(ComponentName, ...) aggiorna ogni widget del provider. */
    @Implements(AppWidgetManager.class)
    public static class WidgetManagerDiProva extends ShadowAppWidgetManager {
        /**
         * Forwards the ComponentName overload to the int[] overload with all ids bound to that
         * provider, so getViewFor(id) shows what the app pushes by provider name.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private Context ctx;

    @Before
    public void prepara() throws Exception {
        ctx = Ambiente.Avvia();
        // Background location is granted up front; only the last test withdraws it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        DatiAltitudine.setAltitudineGpsEllissoide(-10000, 0);
        DatiAltitudine.setAltitudineMappa(-10000);
        DatiAltitudine.isGeoidGiaCorretto = false;
        // Set to the undulation ServerServizi gives for 45.5, 9.2 minus 30. A location reported at
        // 1030 m therefore expects 1000 - CorrezioneEGM96 on screen, which equals 1030 minus that
        // undulation.
        Uty.CorrezioneEGM96 = ServerServizi.OndulazioneGeoide(45.5, 9.2) - 30;
        // Weather state is cleared, so a test that waits for DatiMeteoFreschi only sees a download
        // made during that test.
        Uty.DatiMeteoFreschi = false;
        Uty.Pressione_Forecast = "";
        // The worker and the service each keep their own copies of maximum altitude, position and
        // accuracy, so both sets are reset.
        WorkerBackground.altitudine_max = -1;
        WorkerBackground.latitudine = WorkerBackground.longitudine = -10000;
        WorkerBackground.accuratezza = 0;
        ServiceBackground.altitudine_max = -1;
        ServiceBackground.latitudine = ServiceBackground.longitudine = -10000;
        ServiceBackground.accuratezza = 0;
    }

    @After
    public void chiudi() {
        Ambiente.Chiudi();
    }

    @Test
    public void widgetDalWorker() {
        // These saved values are what onUpdate draws before any location arrives.
        MainActivity.SalvaImpostazioniFloat("UltimaAltitudineService", 523f);
        MainActivity.SalvaImpostazioniFloat("AltitudineMAX", 2000f);

        // il sistema crea il widget e chiama onUpdate: WorkerBackground lo riempie con l'ultima altitudine
        int id = shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(MyAppWidgetProvider.class, R.layout.widget_layout);
        View w = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(id);
        assertEquals("523 m", ((TextView) w.findViewById(R.id.textViewAltitudineWidget)).getText().toString());
        assertEquals(View.GONE, w.findViewById(R.id.LLGpsErrorPermission).getVisibility());
        // The needle angles use a 3500 m dial. 523 * 360 / 3500 is about 53.8 degrees, checked at
        // 52.6 with 3 degrees of slack. The maximum needle, 2000 * 360 / 3500, is about 205.7
        // degrees and is checked at 204.7.
        assertEquals(523 * 360 / 3500f - 1.2f, Angolo(w, R.id.imageViewLancettaWidget), 3);
        assertEquals(2000 * 360 / 3500f - 1f, Angolo(w, R.id.imageViewLancettaWidgetMax), 3);
        // Drawing the widget leaves the stored maximum unchanged.
        assertEquals(2000f, MainActivity.CaricaImpostazioniFloat("AltitudineMAX"), 0);

        // arriva un fix: il widget mostra la nuova altitudine e il led verde
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is drained both before and after the location arrives, so work posted on
        // either side of it has run before the view is read again.
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(Fix(45.5, 9.2, 1030, 8));
        shadowOf(Looper.getMainLooper()).idle();
        w = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(id);
        // The expected reading is 1000 - CorrezioneEGM96, which by the setup equals 1030 minus the
        // geoid undulation at 45.5, 9.2.
        assertEquals(String.format("%.0f m", 1000 - Uty.CorrezioneEGM96), ((TextView) w.findViewById(R.id.textViewAltitudineWidget)).getText().toString());
        assertEquals(0xFF43A047, Colore(w, R.id.imageViewBarraSegnaleWidget));
        // The saved position is a # separated string made of latitude, longitude and a further
        // field.
        assertTrue(MainActivity.CaricaImpostazioni("UltimaPosizione").startsWith("45.5#9.2#"));

        // la corsa seguente del worker toglie l'ascoltatore GPS della precedente prima di registrare il suo
        MainActivity.SalvaImpostazioniFloat("MinutiProssimoLancioWorker", -10000);
        shadowOf(AppWidgetManager.getInstance(ctx)).getAppWidgetProviderFor(id).onUpdate(ctx, AppWidgetManager.getInstance(ctx), new int[]{id});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void widgetDalServizioInPiedi() {
        // With feet selected the service draws the needles on a dial of 16000 per full turn.
        MainActivity.SalvaImpostazioni("UnitaMisuraAltitudine", "ft");
        MainActivity.SalvaImpostazioniFloat("UltimaAltitudineService", 800f);
        MainActivity.SalvaImpostazioniFloat("AltitudineMAX", 2000f);
        // Id 7 is bound but never rendered here. Only the service's update by provider name,
        // routed through WidgetManagerDiProva, can fill it.
        shadowOf(AppWidgetManager.getInstance(ctx)).bindAppWidgetId(7, new ComponentName(ctx, MyAppWidgetProvider.class));

        ServiceController<ServiceBackground> servizio = Robolectric.buildService(ServiceBackground.class,
                new Intent(ctx, ServiceBackground.class).setAction("START")).create().startCommand(0, 1);
        View w = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(7);
        // 800 m / 0.3048 = 2624.67 ft, shown as 2625. The 2000 m maximum becomes 6561.68 ft, which
        // places the second needle.
        assertEquals("2625 ft", ((TextView) w.findViewById(R.id.textViewAltitudineWidget)).getText().toString());
        assertEquals(0xFF90CAF9, Colore(w, R.id.imgBaseWidget));
        assertEquals(0xFF1565C0, Colore(w, R.id.imageViewLancettaWidget));
        // On a 16000 turn, 2624.67 ft gives about 59.1 degrees and 6561.68 ft about 147.6 degrees.
        assertEquals(2624.67f * 360 / 16000, Angolo(w, R.id.imageViewLancettaWidget), 3);
        assertEquals(6561.68f * 360 / 16000, Angolo(w, R.id.imageViewLancettaWidgetMax), 3);
        assertEquals(2000f, MainActivity.CaricaImpostazioniFloat("AltitudineMAX"), 0);

        // un fix piu' alto del massimo sposta anche la lancetta del massimo
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(Fix(45.5, 9.2, 2530, 5));
        shadowOf(Looper.getMainLooper()).idle();
        w = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(7);
        // The same derivation as in metres: 2500 - CorrezioneEGM96 equals 2530 minus the
        // undulation, which is then converted with the app's own helper.
        float piedi = Uty.ConvertiMetriInFeet((float) (2500 - Uty.CorrezioneEGM96));
        assertEquals(String.format("%.0f ft", piedi), ((TextView) w.findViewById(R.id.textViewAltitudineWidget)).getText().toString());
        assertEquals(piedi * 360 / 16000, Angolo(w, R.id.imageViewLancettaWidgetMax), 3);
        // The service is destroyed here so it does not outlive the test.
        servizio.destroy();
    }

    @Test
    public void meteoScaricatoOgniTrentaAggiornamenti() throws Exception {
        // This is the only test in this class that enables recording.
        MainActivity.SalvaImpostazioni("RecordAbilita", "OK");
        ServiceController<ServiceBackground> servizio = Robolectric.buildService(ServiceBackground.class,
                new Intent(ctx, ServiceBackground.class).setAction("START")).create().startCommand(0, 1);
        // in registrazione arriva un fix al secondo; al trentesimo aggiornamento del widget parte il meteo
        for (int i = 0; i < 30; i++) {
            // Latitude advances 0.0002 degrees per step, so each of the 30 locations is a new
            // position. One second of looper time passes between them.
            shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(Fix(45.5 + i * 0.0002, 9.2, 1030, 8));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The weather download finishes off the main thread, so the test polls up to 100 times at
        // 50 ms intervals, about 5 seconds.
        for (int i = 0; i < 100 && !Uty.DatiMeteoFreschi; i++) Thread.sleep(50);
        long ora = System.currentTimeMillis() / 1000;
        assertTrue(Uty.DatiMeteoFreschi);
        // Current pressure must match the sea-level value ServerServizi gives for now, within 0.2
        // hPa. The forecast field must match the value 12 hours, or 43200 s, ahead.
        assertEquals(ServerServizi.PressioneSLM(45.5, 9.2, ora), Uty.getPressioneMeteo(), 0.2);
        assertEquals(ServerServizi.PressioneSLM(45.5, 9.2, ora + 12 * 3600), Uty.ConvertToDouble(Uty.Pressione_Forecast), 0.2);
        servizio.destroy();
    }

    @Test
    public void workerSenzaFixNePermessoEntroIQuindiciMinuti() throws Exception {
        // Without background location the widget must show NO GPS and the error row instead of an
        // altitude.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        MainActivity.SalvaImpostazioniFloat("UltimaAltitudineService", 523f);
        // meteo dovuto e nessun fix in questo processo: vale l'ultima posizione salvata (di un'ora fa)
        MainActivity.SalvaImpostazioniFloat("secondi_checkM", 30);
        // The third field is a minute count from Uty.getTotalMinuteFrom2000, set here 60 minutes
        // back.
        MainActivity.SalvaImpostazioni("UltimaPosizione", "45.5#9.2#" + (Uty.getTotalMinuteFrom2000() - 60));

        AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
        int id = shadowOf(awm).createWidget(MyAppWidgetProvider.class, R.layout.widget_layout);
        View w = shadowOf(awm).getViewFor(id);
        assertEquals("NO GPS", ((TextView) w.findViewById(R.id.textViewAltitudineWidget)).getText().toString());
        assertEquals(View.VISIBLE, w.findViewById(R.id.LLGpsErrorPermission).getVisibility());
        // Weather is fetched for the saved position in the background, and the test polls for up
        // to about 5 seconds.
        for (int i = 0; i < 100 && !Uty.DatiMeteoFreschi; i++) Thread.sleep(50);
        assertTrue(Uty.DatiMeteoFreschi);
        assertEquals(ServerServizi.PressioneSLM(45.5, 9.2, System.currentTimeMillis() / 1000), Uty.getPressioneMeteo(), 0.2);
        assertEquals(1f, MainActivity.CaricaImpostazioniFloat("secondi_checkM"), 0);

        // concesso il permesso, un altro onUpdate entro 15 minuti non aggiorna nulla
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // A second onUpdate straight after the first, even with permission now granted, still
        // leaves NO GPS on the widget.
        shadowOf(awm).getAppWidgetProviderFor(id).onUpdate(ctx, awm, new int[]{id});
        assertEquals("NO GPS", ((TextView) shadowOf(awm).getViewFor(id).findViewById(R.id.textViewAltitudineWidget)).getText().toString());
    }

    /**
     * Builds a GPS location stamped with the current wall clock and elapsed-realtime clock, so it
     * carries present timestamps rather than zero.
     */
    private static Location Fix(double lat, double lon, double alt, float acc) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setAccuracy(acc);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private static Bitmap Immagine(View w, int id) {
        // Both casts throw unless the app put a bitmap drawable on that ImageView. Under NATIVE
        // graphics the pixels read from it are really rendered.
        return ((BitmapDrawable) ((ImageView) w.findViewById(id)).getDrawable()).getBitmap();
    }

    /** Colore del primo pixel opaco. */
    private static int Colore(View w, int id) {
        // Scans row by row from the top-left and returns the first pixel whose alpha is 0xFF;
        // returns 0 when no pixel is fully opaque.
        Bitmap b = Immagine(w, id);
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (b.getPixel(x, y) >>> 24 == 0xFF) return b.getPixel(x, y);
        return 0;
    }

    /** Verso cui punta la lancetta (gradi in senso orario dalle 12): baricentro dei pixel opachi rispetto al centro. */
    private static float Angolo(View w, int id) {
        // Pixels with alpha above 0x80 count. Their offsets are summed from the bitmap centre,
        // with y growing downward.
        Bitmap b = Immagine(w, id);
        double sx = 0, sy = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (b.getPixel(x, y) >>> 24 > 0x80) {
                    sx += x - b.getWidth() / 2.0;
                    sy += y - b.getHeight() / 2.0;
                }
        // atan2(sx, -sy) measures clockwise from straight up. A centroid right of centre gives 90,
        // below gives 180, and left gives -90, which adding 360 and taking % 360 turns into 270.
        return (float) ((Math.toDegrees(Math.atan2(sx, -sy)) + 360) % 360);
    }
}
