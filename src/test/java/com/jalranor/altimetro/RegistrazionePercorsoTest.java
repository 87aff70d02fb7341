/*
 * Exercises route recording end to end through MainPage's fragments. Apri clicks a button in the
 * main fragment and fetches the resulting fragment by tag. Registra presses START, builds
 * ServiceBackground from the intent andamento started, and feeds three GPS fixes with one service
 * tick after each. Stop hands the STOP intent back to that service and destroys it. Results are
 * read from the stored settings and from the views, and Idle drains the main looper after each
 * click.
 */
package com.jalranor.altimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Registrazione di un percorso con fix GPS simulati, salvataggio, lista, apertura, mappa ed
 * eliminazione, come li fa l'utente dalla schermata principale.
 * I fix stanno sulla longitudine 90, dove il server dei servizi da' ondulazione del geoide 0:
 * l'altitudine registrata e' quella del fix.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrazionePercorsoTest {

    private Application app;
    private ActivityController<MainPage> controllo;
    private MainPage pagina;
    /**
     * Holds the service built by Registra or a notification test; Stop sets it back to null, so
     * chiudi destroys it only when a test leaves it running.
     */
    private ServiceController<ServiceBackground> servizio;
    /**
     * Fix timestamp in milliseconds; it is advanced by 60 s before each fix, so fixes stay 60 s
     * apart even across two recordings in one test.
     */
    private long tempoFix = 1_700_000_000_000L;

    @Before
    public void prepara() throws Exception {
        Ambiente.Avvia();
        app = RuntimeEnvironment.getApplication();
        MainActivity.SalvaImpostazioni("Tutorial", "OK");
        // Permissions are granted before the activity is built, so any permission check made
        // during setup already sees them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // These statics outlive a test, so they are reset to the same values before each one and
        // results do not depend on test order.
        andamento.isMappaInMemoria = false;
        SalvaPercorso.Tipo = "PASSEGGIATA";
        DatiAltitudine.setAltitudineGpsEllissoide(-10000, 0);
        DatiAltitudine.isGeoidGiaCorretto = false;
        Uty.CorrezioneEGM96 = -30;
        controllo = Robolectric.buildActivity(MainPage.class).setup();
        pagina = controllo.get();
        Idle();
    }

    @After
    public void chiudi() {
        if (servizio != null) servizio.destroy();
        // The activity is taken down in lifecycle order before Ambiente.Chiudi shuts the shared
        // environment.
        controllo.pause().stop().destroy();
        Ambiente.Chiudi();
    }

    //=========================================== LAVORI

    @Test
    public void startAzzeraIDatiCreaUnIdEAvviaIlServizio() {
        // A stale point history and elevation gain are written first, so the asserts below show
        // START clearing them.
        MainActivity.SalvaImpostazioni("StoricoPosizioniGPS_Percorso", "1#1#1@2#2#2");
        MainActivity.SalvaImpostazioniFloat("DatiPercorso_ElevationGain", 99);
        andamento a = Apri(R.id.buttAndamento, "ANDAMENTO");
        Clic(a, R.id.buttAvviaRegistrazioneContinua);

        assertEquals("OK", MainActivity.CaricaImpostazioni("RecordAbilita"));
        assertEquals("", MainActivity.CaricaImpostazioni("StoricoPosizioniGPS_Percorso"));
        assertEquals(0f, MainActivity.CaricaImpostazioniFloat("DatiPercorso_ElevationGain"), 0);
        // On a fresh environment the first route gets id 1.
        assertEquals(1, Uty.getIDPercorso());
        // Robolectric only records the started-service intent; no service runs in this test.
        Intent avvio = shadowOf(app).getNextStartedService();
        assertEquals(ServiceBackground.class.getName(), avvio.getComponent().getClassName());
        assertEquals("START", avvio.getAction());
        assertEquals(View.GONE, Vista(a, R.id.buttAvviaRegistrazioneContinua).getVisibility());
        assertEquals(View.VISIBLE, Vista(a, R.id.buttFermaRegistrazioneContinua).getVisibility());
    }

    @Test
    public void ilServizioRegistraPuntiAltitudiniVelocitaTempiEDislivello() {
        Registra();
        String[] punti = MainActivity.CaricaImpostazioni("StoricoPosizioniGPS_Percorso").split("@");
        assertEquals(3, punti.length);
        // The third fix is 45 + 2 × 0.001 in latitude, with altitude 125 and accuracy 5, stored as
        // the first four fields of the point.
        assertTrue(punti[2], punti[2].startsWith("45.002#90.0#125.0#5.0"));
        // The altitude of each fix is appended in order, separated by #.
        assertEquals("100#110#125", MainActivity.CaricaImpostazioni("ServiceStoricoAltitudine"));
        assertEquals(3, MainActivity.CaricaImpostazioni("ServiceStoricoAltitudineTime").split("#").length);
        // 111.19 m in 60 s is 1.853 m/s, times 3.6 gives 6.67 km/h, shown as 6.7 for each of the
        // last two samples.
        assertTrue(MainActivity.CaricaImpostazioni("StoricoVelocita").endsWith("6.7@6.7")); // 111 m in 60 s
        // Each of the three service ticks counts one second, hence at least 3.
        assertTrue(MainActivity.CaricaImpostazioniFloat("DatiPercorso_timeSecondiMoving_float") >= 3);
        assertTrue(MainActivity.CaricaImpostazioniFloat("DatiPercorso_timeSecondiTotali_float") >= 3);
        // Gain is (110 − 100) + (125 − 110) = 25; there is no descent, so the loss stays 0.
        assertEquals(25f, MainActivity.CaricaImpostazioniFloat("DatiPercorso_ElevationGain"), 0.01);
        assertEquals(0f, MainActivity.CaricaImpostazioniFloat("DatiPercorso_ElevationLoss"), 0);
    }

    @Test
    public void andamentoMostraTempoDistanzaSalitaGraficiETracciato() {
        Registra();
        // Returning to the main fragment is needed because Apri clicks a button in its view.
        pagina.getOnBackPressedDispatcher().onBackPressed();
        Idle();
        andamento a = Apri(R.id.buttAndamento, "ANDAMENTO");

        String tempo = Testo(a, R.id.TWTempo);
        // The time reads as hh:mm:ss, and the ticks during recording make it nonzero.
        assertTrue(tempo, tempo.matches("00:00:\\d\\d") && !tempo.equals("00:00:00"));
        // Two legs of 111.19 m make 222.4 m, shown as 0.22 with the unit in its own view.
        assertEquals("0.22", Testo(a, R.id.TWDistanza));
        assertEquals(" km", Testo(a, R.id.TWDistanza_unit));
        assertEquals("25", Testo(a, R.id.TWElevationGain));
        // The pixel counts only check that the altitude and speed lines were drawn in their
        // colours, with more than 100 pixels each.
        assertTrue(Pixel(Vista(a, R.id.graficoAndamento), Color.parseColor("#2bccab")) > 100);
        assertTrue(Pixel(Vista(a, R.id.graficoAndamentoVel), Color.parseColor("#00adef")) > 100);
        // The track polyline holds one point per fix.
        assertEquals(3, PuntiTracciato(a.map));
    }

    @Test
    public void stopApreSalvaPercorsoSeSiEPercorsaUnaDistanza() {
        andamento a = Registra();
        // Stop also checks that the service got STOP and stopped itself; with 222 m travelled, the
        // save fragment opens.
        Stop(a);
        assertTrue(pagina.getSupportFragmentManager().findFragmentByTag("SALVA_PERCORSO") instanceof SalvaPercorso);
        assertEquals("NO", MainActivity.CaricaImpostazioni("RecordAbilita"));
    }

    @Test
    public void stopSenzaDistanzaNonOffreNullaDaSalvare() {
        andamento a = Apri(R.id.buttAndamento, "ANDAMENTO");
        // No service is built and no fix arrives, so the distance is 0 and there is nothing to
        // save.
        Clic(a, R.id.buttAvviaRegistrazioneContinua);
        Clic(a, R.id.buttFermaRegistrazioneContinua);
        assertNull(pagina.getSupportFragmentManager().findFragmentByTag("SALVA_PERCORSO"));
        assertEquals("NO", MainActivity.CaricaImpostazioni("RecordAbilita"));
        assertEquals(View.VISIBLE, Vista(a, R.id.buttAvviaRegistrazioneContinua).getVisibility());
    }

    @Test
    public void salvareScriveIlPercorsoEloElencaConISuoiDati() {
        SalvaPercorso.Tipo = "BICI"; // scelto nel salvataggio precedente: e' quello evidenziato e salvato
        Stop(Registra());
        SalvaPercorso s = (SalvaPercorso) pagina.getSupportFragmentManager().findFragmentByTag("SALVA_PERCORSO");
        // The preselected type is fully opaque, while the other types are dimmed to 0.3.
        assertEquals(1f, Vista(s, R.id.ico_bike).getAlpha(), 0);
        assertEquals(0.3f, Vista(s, R.id.ico_walk).getAlpha(), 0.001);
        ((EditText) Vista(s, R.id.ETNomePercorso)).setText("Giro del lago");
        Clic(s, R.id.buttSalva);

        // Info fields split on #: index 0 is the id, 1 the type, 2 the name, 3 the distance in
        // metres (222.4 truncated to 222) and 6 the gain; index 4 is checked in the list row
        // below.
        String[] info = MainActivity.CaricaImpostazioni("TRACK48_1_info").split("#");
        assertEquals("1", info[0]);
        assertEquals("BICI", info[1]);
        assertEquals("Giro del lago", info[2]);
        assertEquals("222", info[3]);
        assertEquals("25", info[6]);
        // Data blocks are split on the literal {X}: there are 8 blocks, the first is the raw point
        // history and the second is the altitude history.
        String[] dati = MainActivity.CaricaImpostazioni("TRACK48_1_data").split("\\{X\\}");
        assertEquals(8, dati.length);
        assertEquals(MainActivity.CaricaImpostazioni("StoricoPosizioniGPS_Percorso"), dati[0]);
        assertEquals("100#110#125", dati[1]);

        pagina.getOnBackPressedDispatcher().onBackPressed();
        Idle();
        ListaPercorsi l = Apri(R.id.buttListaPercorsi, "LISTA_PERCORSI");
        // TestiDi flattens every text in the first row into one string, so contains() works
        // whatever the row layout is.
        String riga = TestiDi(((LinearLayout) Vista(l, R.id.LLListaPercorsi)).getChildAt(0));
        assertTrue(riga, riga.contains("Giro del lago") && riga.contains(info[4]) && riga.contains("0.22 km") && riga.contains("▲25 m"));
        assertEquals(View.GONE, Vista(l, R.id.LLNessunPercorsoRegistrato).getVisibility());
    }

    @Test
    public void aprireUnPercorsoLoMostraInAndamentoENellaMappa() {
        // Two routes are saved, and the list shows the newest first, so "Lago" is child 0.
        RegistraESalva("Giro");
        RegistraESalva("Lago");
        ListaPercorsi l = Apri(R.id.buttListaPercorsi, "LISTA_PERCORSI");
        LinearLayout lista = (LinearLayout) Vista(l, R.id.LLListaPercorsi);
        assertTrue(TestiDi(lista.getChildAt(0)).contains("Lago"));
        // Row views carry their route id as view id, so id 1 is the first saved route.
        lista.findViewById(1).performClick(); // il percorso piu' vecchio, "Giro"
        Idle();

        andamento a = (andamento) pagina.getSupportFragmentManager().findFragmentByTag("ANDAMENTO");
        // A loaded route shows its own box in place of the recording box.
        assertEquals(View.VISIBLE, Vista(a, R.id.LLBoxPercorsoCaricato).getVisibility());
        assertEquals(View.GONE, Vista(a, R.id.LLBoxRecording).getVisibility());
        assertEquals("Giro", Testo(a, R.id.TWPercorsoCaricato_Nome));
        assertEquals("0.22", Testo(a, R.id.TWDistanza));
        assertEquals(3, PuntiTracciato(a.map));

        Clic(a, R.id.BottoneMappa);
        MappaPercorso m = (MappaPercorso) pagina.getSupportFragmentManager().findFragmentByTag("MAPPAPERCORSO");
        // The map fragment shows the same distance, gain and id as andamento.
        assertEquals("0.22", Testo(m, R.id.TWDatiMappa));
        assertEquals("25", Testo(m, R.id.TWDislivello));
        assertEquals("1", Testo(m, R.id.TWIdPercorso));
        assertEquals(View.GONE, Vista(m, R.id.imgList).getVisibility());
        assertEquals(3, PuntiTracciato(m.map));

        Clic(m, R.id.mapButton);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The map-type menu has 3 entries; picking index 1 stores "Toponomastica" and switches the
        // tile source to OpenTopo.
        assertEquals(3, menu.getMenu().size());
        // The shadow exposes the listener, so the click is delivered without the popup being
        // shown.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        assertEquals("Toponomastica", MainActivity.CaricaImpostazioni("TipoMappa"));
        assertEquals(TileSourceFactory.OpenTopo, m.map.getTileProvider().getTileSource());
    }

    @Test
    public void eliminareChiedeConfermaETogliePercorso() {
        RegistraESalva("Giro");
        ListaPercorsi l = Apri(R.id.buttListaPercorsi, "LISTA_PERCORSI");
        LinearLayout lista = (LinearLayout) Vista(l, R.id.LLListaPercorsi);
        // The trash icon is the child at index 3 of the route row.
        View cestino = ((ViewGroup) lista.getChildAt(0)).getChildAt(3);
        cestino.performClick();
        assertEquals(View.VISIBLE, Vista(l, R.id.LLDomanda).getVisibility());
        Clic(l, R.id.buttNo);
        assertEquals(View.GONE, Vista(l, R.id.LLDomanda).getVisibility());
        // Answering No hides the question and leaves the list with its 2 child views.
        assertEquals(2, lista.getChildCount());

        cestino.performClick();
        Clic(l, R.id.buttSi);
        assertEquals(0, lista.getChildCount());
        assertEquals(View.VISIBLE, Vista(l, R.id.LLNessunPercorsoRegistrato).getVisibility());
        // Deleting marks the info entry with id -1 instead of removing the key.
        assertTrue(MainActivity.CaricaImpostazioni("TRACK48_1_info").startsWith("-1#"));
    }

    @Test
    public void laNotificaDelServizioHaIlSuoCanaleEApreMainPage() {
        Intent avvio = new Intent(app, ServiceBackground.class).setAction("START");
        // The service is built directly with a START intent; create plus startCommand must post
        // the foreground notification.
        servizio = Robolectric.buildService(ServiceBackground.class, avvio).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(ServiceBackground.CHANNEL_ID));
        Notification n = shadowOf(servizio.get()).getLastForegroundNotification();
        assertEquals(ServiceBackground.CHANNEL_ID, n.getChannelId());
        // The notification's content intent, read back through the shadow, must target MainPage.
        Intent apre = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainPage.class.getName(), apre.getComponent().getClassName());
    }

    @Test
    public void unaSecondaRegistrazioneTieneSoloISuoiFix() {
        RegistraESalva("Giro");
        Registra();
        // The point history holds only the three new fixes, while the altitude history starts with
        // 125, the last altitude of the previous recording.
        assertEquals(3, MainActivity.CaricaImpostazioni("StoricoPosizioniGPS_Percorso").split("@").length);
        assertEquals("125#100#110#125", MainActivity.CaricaImpostazioni("ServiceStoricoAltitudine")); // la quota allo START, poi i tre fix
    }

    @Test
    public void unaSecondaRegistrazioneNonParteConLaVelocitaDellaPrima() {
        RegistraESalva("Giro");
        Registra(0.0001); // quasi fermi: 11 m al minuto
        // 11.1 m in 60 s is 0.185 m/s, about 0.67 km/h, shown as 0.7; a first sample carried over
        // from the previous recording at 6.7 would break this string.
        assertEquals("0.7@0.7", MainActivity.CaricaImpostazioni("StoricoVelocita"));
    }

    @Test
    public void serviceA14HaIlSuoCanaleUnSoloThreadESiFermaAStop() throws Exception {
        Intent avvio = new Intent(app, ServiceA14.class).setAction("START");
        ServiceController<ServiceA14> a14 = Robolectric.buildService(ServiceA14.class, avvio).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(ServiceBackground.CHANNEL_ID));
        // A second START arrives while the service is running; after 200 ms exactly one thread
        // must be running ServiceA14 code.
        a14.startCommand(0, 2);
        Thread.sleep(200);
        assertEquals(1, ThreadDi(ServiceA14.class));
        a14.withIntent(new Intent(app, ServiceA14.class).setAction("STOP")).startCommand(0, 3);
        // After STOP, this polls up to 100 times at 10 ms until no thread is left in ServiceA14
        // code.
        for (int i = 0; i < 100 && ThreadDi(ServiceA14.class) > 0; i++) Thread.sleep(10);
        assertEquals(0, ThreadDi(ServiceA14.class));
        assertTrue(shadowOf(a14.get()).isStoppedBySelf());
        // The test only requires that this call with a null intent returns without throwing.
        a14.get().onStartCommand(null, 0, 4); // riavvio sticky dopo la morte del processo: nessun intent
    }

    //=========================================== REGOLE

    @Test
    public void inPiediIDislivelliSonoInPiedi() {
        RegistraESalva("Giro");
        ((android.widget.CheckBox) Vista(Principale(), R.id.chkUnitaFeet)).setChecked(true);
        ListaPercorsi l = Apri(R.id.buttListaPercorsi, "LISTA_PERCORSI");
        LinearLayout lista = (LinearLayout) Vista(l, R.id.LLListaPercorsi);
        assertTrue(TestiDi(lista.getChildAt(0)).contains("▲82 ft"));
        lista.getChildAt(0).performClick();
        Idle();
        andamento a = (andamento) pagina.getSupportFragmentManager().findFragmentByTag("ANDAMENTO");
        assertEquals("82", Testo(a, R.id.TWElevationGain));
        // The start-to-end difference is also 125 − 100 = 25 m, so it too reads 82.
        assertEquals("82", Testo(a, R.id.TWDifferenzaPartenzaArrivo));
        Clic(a, R.id.BottoneMappa);
        MappaPercorso m = (MappaPercorso) pagina.getSupportFragmentManager().findFragmentByTag("MAPPAPERCORSO");
        assertEquals("82", Testo(m, R.id.TWDislivello));
        assertEquals("ft", Testo(m, R.id.TWUnitaAltitudine));
    }

    @Test
    public void lAvvisoDiServizioFermoNonRestaPerLaRegistrazioneSeguente() {
        andamento a = Apri(R.id.buttAndamento, "ANDAMENTO");
        Clic(a, R.id.buttAvviaRegistrazioneContinua); // il servizio non parte: i secondi restano fermi
        // With no service running, this stored total never changes, and seven ticks with it
        // unchanged bring up the warning.
        MainActivity.SalvaImpostazioniFloat("DatiPercorso_timeSecondiTotali_float", 4321);
        for (int i = 0; i < 7; i++) Secondo(a);
        assertEquals(View.VISIBLE, Vista(a, R.id.LLWarning).getVisibility());
        Clic(a, R.id.buttFermaRegistrazioneContinua);
        // Stopping and starting again must clear the warning after a single tick.
        Clic(a, R.id.buttAvviaRegistrazioneContinua);
        Secondo(a);
        assertEquals(View.GONE, Vista(a, R.id.LLWarning).getVisibility());
    }

    //=========================================== AIUTI

    /** Un secondo del timer di andamento. */
    private static void Secondo(andamento a) {
        // Runs the body of the andamento timer task directly, on an inner instance bound to that
        // fragment, instead of waiting on a real timer.
        a.new TimeDisplayTimerTask().run();
        Idle();
    }


    private static void Idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity Principale() {
        // The main fragment is looked up by its MAIN_FRAGMENT tag.
        return (MainActivity) pagina.getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT");
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T Apri(int bottone, String tag) {
        Clic(Principale(), bottone);
        // The cast follows the caller's target type; the result is null if no fragment has the
        // tag.
        return (T) pagina.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static View Vista(Fragment f, int id) {
        // requireView throws if the fragment has no view yet.
        return f.requireView().findViewById(id);
    }

    private static String Testo(Fragment f, int id) {
        return ((TextView) Vista(f, id)).getText().toString();
    }

    private static void Clic(Fragment f, int id) {
        Vista(f, id).performClick();
        Idle();
    }

    private static String TestiDi(View v) {
        // A TextView adds its text plus a | separator; groups are walked depth-first, and other
        // views add nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(TestiDi(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Pixel del colore dato nel disegno della vista, in un riquadro di 720x400. */
    private static int Pixel(View v, int colore) {
        // Measuring and laying out at exactly 720x400 lets the view draw offscreen; the class's
        // native graphics mode makes the pixels real.
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 400);
        Bitmap bmp = Bitmap.createBitmap(720, 400, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        int n = 0;
        // Only exact ARGB matches are counted, so pixels blended at anti-aliased edges are left
        // out.
        for (int x = 0; x < 720; x++) for (int y = 0; y < 400; y++) if (bmp.getPixel(x, y) == colore) n++;
        return n;
    }

    private static int PuntiTracciato(MapView mappa) {
        int punti = 0;
        // If there are several polylines, the last one in overlay order decides the count.
        for (Overlay o : mappa.getOverlays()) if (o instanceof Polyline) punti = ((Polyline) o).getActualPoints().size();
        return punti;
    }

    /** Thread vivi che eseguono codice della classe data. */
    private static int ThreadDi(Class<?> classe) {
        int n = 0;
        for (StackTraceElement[] pila : Thread.getAllStackTraces().values())
            for (StackTraceElement riga : pila) if (riga.getClassName().startsWith(classe.getName())) { n++; break; }
        return n;
    }

    private andamento Registra() {
        // The default step of 0.001 degrees of latitude is about 111.19 m.
        return Registra(0.001);
    }

    /** Dalla schermata principale: andamento, START, il servizio avviato e tre fix a passo gradi (0.001: 111 m) e 60 s l'uno dall'altro, in salita. */
    private andamento Registra(double passo) {
        andamento a = Apri(R.id.buttAndamento, "ANDAMENTO");
        Clic(a, R.id.buttAvviaRegistrazioneContinua);
        // Robolectric only records the START intent, so the service is built from that recorded
        // intent and driven by hand.
        servizio = Robolectric.buildService(ServiceBackground.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        double[] altitudini = {100, 110, 125};
        for (int i = 0; i < 3; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(45 + passo * i);
            fix.setLongitude(90);
            fix.setAltitude(altitudini[i]);
            fix.setAccuracy(5);
            fix.setTime(tempoFix += 60000);
            // Advancing the looper by 1 s also moves SystemClock, so each fix gets a later
            // elapsed-realtime stamp.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            Idle();
            // One service tick follows each fix, which feeds the moving and total seconds.
            servizio.get().new TimeDisplayTimerTask().run(); // un secondo del servizio
            Idle();
        }
        return a;
    }

    /** STOP: andamento manda "STOP" al servizio, che si ferma. */
    private void Stop(andamento a) {
        Clic(a, R.id.buttFermaRegistrazioneContinua);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("STOP", stop.getAction());
        // STOP is delivered to the same service instance, which must stop itself.
        servizio.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(servizio.get()).isStoppedBySelf());
        servizio.destroy();
        // Clearing the field keeps chiudi from destroying the service a second time.
        servizio = null;
    }

    private void RegistraESalva(String nome) {
        Stop(Registra());
        SalvaPercorso s = (SalvaPercorso) pagina.getSupportFragmentManager().findFragmentByTag("SALVA_PERCORSO");
        ((EditText) Vista(s, R.id.ETNomePercorso)).setText(nome);
        Clic(s, R.id.buttSalva);
        // Going back to the main fragment lets the next Apri or RegistraESalva click its buttons.
        pagina.getOnBackPressedDispatcher().onBackPressed();
        Idle();
    }
}
