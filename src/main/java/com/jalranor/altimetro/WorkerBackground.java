/*
 * Runs as a WorkManager job that, at most once per stored interval, starts GPS and NMEA listening
 * and redraws the home-screen altimeter widget. doWork checks a persisted next-run minute, then
 * AvviaGPS posts listener registration to the main looper, and AggiornaWidget draws at once from
 * stored values. Later fixes arrive in LocationListener.onLocationChanged, which hands them to
 * AnalizzaDatiGPS; that method corrects the altitude, records track, altitude and speed history,
 * and redraws the widget. State is shared through static fields and the private "SETTINGS"
 * SharedPreferences file. Those preferences are reached through the static contesto, which the
 * constructor sets.
 */
package com.jalranor.altimetro;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class WorkerBackground extends Worker {
    /**
     * Static context behind every preference helper; each constructor overwrites it, so static
     * callers use the most recently built worker's context.
     */
    private static Context contesto;
    private static final String TAG = "WorkerBackground";
    public static double altitudine_gps;
    /**
     * -10000 means no position known yet; AggiornaSpie and RegistraPosizionePercorso test for this
     * value before using coordinates.
     */
    public static double latitudine = -10000;
    public static double longitudine = -10000;
    /**
     * Accuracy in metres of the latest fix handed to AnalizzaDatiGPS; it sets the widget signal
     * colour and gates track recording below 70.
     */
    public static double accuratezza;
    MyGpsStatusListener gpsstatusListener;
    GpsStatus.NmeaListener gpsstatusNmeaListener;
    private static boolean AltitudinePrelevata = false;
    private static String accuratezza_Notif = "";

    /**
     * Passed to requestLocationUpdates as minimum time in milliseconds; LOCATION_DISTANCE below is
     * the minimum distance in metres.
     */
    private static final int LOCATION_INTERVAL = 20; //20
    private static final float LOCATION_DISTANCE = 10f; //10
    private static int contatore_ultimoUpdatePosizione = 0;
    public static int nSatelliti = 0, nSatellitiFix = 0, contatore = 0;
    private static float accuratezza_last = 100;
    public static float altitudine_max = -1;
    /**
     * ultima_velocita is in km/h as computed in AnalizzaDatiGPS; -1000 means no speed yet, and
     * only values above -1 are saved.
     */
    private static double ultima_altitudinegps = -1000, ultima_bearing = -1000, ultima_velocita = -1000;
    private static boolean isUtilizzaAltitudineInMappa = false;
    private static float diff_altitudinePerScatto = 3;
    private static float altitudine_old = -10000;
    int contasecondi_ScaricaMeteoWeb = 29;
    public static boolean isUtilizzaPressione = false, isSalvaPuntoGPS = false;
    /**
     * Offset added to both the GPS-derived and the map altitude before they are saved as
     * UltimaAltitudineService.
     */
    public static float ValCalibrazione = 0;
    int minpassati = 0;
    public static int contatore_percorso = 0;
    public static String mCurGGAString="", mCurRMCString="";

    /**
     * Added to the current minute-since-2000 to form the earliest minute at which doWork will act
     * again.
     */
    private static int MinutiTraLanciWorker = 15;
    /**
     * AvviaGPS registers only the first element, with the GPS provider.
     */
    LocationListener[] mLocationListeners = new LocationListener[]{
            new LocationListener("gps"),
            new LocationListener("network")
    };

    LocationManager lm;
    LocationListener locationListener;
    // Gli ascoltatori registrati dall'ultima corsa: la corsa seguente li toglie prima di metterne di nuovi
    private static android.location.LocationListener ascoltatoreGpsPrecedente;
    private static GpsStatus.NmeaListener ascoltatoreNmeaPrecedente;

    /**
     * Metres subtracted from the ellipsoidal GPS altitude together with the EGM96 value in
     * AnalizzaDatiGPS.
     */
    public static int correzione = 30;
    private LocationManager mLocationManager = null;
    public static boolean isAcquisizioneVeloce = false;

    /**
     * Instance fields, so each worker instance starts with old_time at -10000 and its first
     * accepted fix becomes the speed reference point.
     */
    private double old_latitudine = -10000, old_longitudine = -10000;
    private long old_time = -10000;

    public WorkerBackground(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        contesto = context;
    }


    @Override
    public Result doWork() {
        Log.e("WORKER", "Ricezione doWork()");

        // Lists and then cancels every pending JobScheduler job of this app before the throttle
        // check runs.
        JobScheduler js = contesto.getSystemService(JobScheduler.class);
        List<JobInfo> jobs = js.getAllPendingJobs();
        Log.e("MyAppWidgetProvider", "JOBS="+jobs.size());

        Log.e("MyAppWidgetProvider", "RIMUOVO JOBS IN CODA!!!!!");
        js.cancelAll();

        Log.e("MyAppWidgetProvider", "JOBS="+jobs.size());


        int minutoAttuale = (int) Uty.getTotalMinuteFrom2000();
        int minutoProssimoLancio = (int) CaricaImpostazioniFloat("MinutiProssimoLancioWorker");
        // Throttle. The stored next-run minute defaults to -10000 when absent, so the first run
        // always passes. The minute count since 2000 is compared with it, and MinutiTraLanciWorker
        // is added to that minute count. Example: now 12000000 stores 12000015, and any run before
        // that minute returns failure without touching GPS or the widget.
        if(minutoAttuale - minutoProssimoLancio > 0)
        {
            Log.e("WORKER", "Tempo check passato");
            // The next allowed minute is stored before any GPS or widget work, so the throttle
            // advances even if that work fails later.
            SalvaImpostazioniFloat("MinutiProssimoLancioWorker", (int)Uty.getTotalMinuteFrom2000() + MinutiTraLanciWorker);
            // AvviaGPS only posts registration and returns, so AggiornaWidget here draws from
            // stored values; fresh fixes redraw the widget through AnalizzaDatiGPS.
            AvviaGPS();
            AggiornaWidget();
            return Result.success();
        }
        else
        {
            Log.e("WORKER", "Tempo NON PASSATO! NON FACCIO NULLA");
            return Result.failure();
        }
    }

    private void AggiornaWidget() {
        Log.e("WORKER", "Ricezione AggiornaWidget()");
        // getAltitude's value comes from Uty first, then from the stored UltimaAltitudineService,
        // which is -10000 when missing.
        float alt = (float) getAltitudine();
        Log.e("WORKER", "Altitudine=" + alt);
        AppWidgetManager wm = AppWidgetManager.getInstance(contesto);
        RemoteViews views = new RemoteViews(contesto.getPackageName(), R.layout.widget_layout);
        ComponentName thisWidget = new ComponentName(contesto, MyAppWidgetProvider.class);

        // Advances the persisted weather counter on every redraw, including the redraws triggered
        // by each fix.
        AggiornaSpie();
        //SEZIONE RECORDING
        String dati = CaricaImpostazioni("RecordAbilita");
        // With recording on, every redraw appends the current altitude, position and speed to the
        // stored histories.
        if (dati.equals("OK")) {
            AnalizzaEMemorizzaAltitudineStorico(alt);
        }

        boolean isgpsok = isPermessiGpsOk();
        dati = CaricaImpostazioni("AcquisizioneVeloce");
        isAcquisizioneVeloce = dati.equals("OK");

        dati = CaricaImpostazioni("UnitaMisuraAltitudine");
        boolean isFeet = dati.equals("ft");

        String sAlt;
        if(isFeet)
            sAlt = String.format("%.0f ft", Uty.ConvertiMetriInFeet(alt));
        else
            sAlt = String.format("%.0f m", alt);

        // The -10000 sentinel shows dashes; the permission check below can still replace the text
        // with "NO GPS".
        if (alt <= -10000) sAlt = "----";

        dati = CaricaImpostazioni("RecordAbilita");
        if (dati != null && dati.equals("OK")) {
            if(isFeet) views.setImageViewBitmap(R.id.imgBaseWidget, BitmapFactory.decodeResource(contesto.getResources(), R.drawable.basewnuovo_feet_rec));
            else views.setImageViewBitmap(R.id.imgBaseWidget, BitmapFactory.decodeResource(contesto.getResources(), R.drawable.basewnuovo_rec));
        } else {
            if(isFeet) views.setImageViewBitmap(R.id.imgBaseWidget, BitmapFactory.decodeResource(contesto.getResources(), R.drawable.basewnuovo_feet));
            else views.setImageViewBitmap(R.id.imgBaseWidget, BitmapFactory.decodeResource(contesto.getResources(), R.drawable.basewnuovo));
        }

        if (!isgpsok) {
            views.setViewVisibility(R.id.LLGpsErrorPermission, View.VISIBLE);
            sAlt = "NO GPS";
        } else views.setViewVisibility(R.id.LLGpsErrorPermission, View.GONE);

        // Keeps the running maximum in preferences; e.g. alt 1200 with stored 1100 saves 1200,
        // while a sentinel -10000 never beats a stored maximum.
        altitudine_max = CaricaImpostazioniFloat("AltitudineMAX");
        if (alt > altitudine_max) {
            altitudine_max = alt;
            SalvaImpostazioniFloat("AltitudineMAX", alt);
        }

        // The ImageView only serves to load the needle drawable as a bitmap; the feet needle
        // chosen below replaces any skin choice.
        final ImageView lancetta = new ImageView(contesto);
        dati = CaricaImpostazioni("SkinSport");
        if (dati != null && dati.equals("OK")) {
            lancetta.setImageResource(R.drawable.lancettaarancionewidget);
        } else lancetta.setImageResource(R.drawable.lancettawidget);


        dati = CaricaImpostazioni("UnitaMisuraAltitudine");
        if (dati != null && dati.equals("ft")) {
            lancetta.setImageResource(R.drawable.lancettawidget_feet);
        }
        views.setImageViewBitmap(R.id.imageViewLancettaWidget, ruotaImg(((BitmapDrawable) lancetta.getDrawable()).getBitmap(), alt));

        //Lancetta MAX
        float max = CaricaImpostazioniFloat("AltitudineMAX");
        // The maximum needle is drawn only once a maximum has been stored, since a missing key
        // loads as -10000.
        if (max > -10000) {
            final ImageView lancettaMAX = new ImageView(contesto);
            lancettaMAX.setImageResource(R.drawable.lancetta_max_widget);
            views.setImageViewBitmap(R.id.imageViewLancettaWidgetMax, ruotaImg(((BitmapDrawable) lancettaMAX.getDrawable()).getBitmap(), max));
        }
        views.setTextViewText(R.id.textViewAltitudineWidget, sAlt);

        //POMPETTA
        Bitmap bmSegnale = BitmapFactory.decodeResource(contesto.getResources(), R.drawable.rosso);
        if (isUtilizzaPressione) {
            if (minpassati > 60 && minpassati < 120)
                bmSegnale = BitmapFactory.decodeResource(contesto.getResources(), R.drawable.giallo);
            if (minpassati >= 0 && minpassati <= 60)
                bmSegnale = BitmapFactory.decodeResource(contesto.getResources(), R.drawable.verde);
        } else {
            if (accuratezza > 12 && accuratezza < 30)
                bmSegnale = BitmapFactory.decodeResource(contesto.getResources(), R.drawable.giallo);
            if (accuratezza > 0 && accuratezza <= 12)
                bmSegnale = BitmapFactory.decodeResource(contesto.getResources(), R.drawable.verde);
        }

        views.setImageViewBitmap(R.id.imageViewBarraSegnaleWidget, bmSegnale);

        // Full update goes to every widget of the provider; on failure a partial update is tried
        // on the first widget id only, and any second failure, such as no ids, is swallowed.
        try {
            wm.updateAppWidget(thisWidget, views);
            if(DatiAltitudine.isDebugEnable)
                Log.e("UpdateWidget", "WORKER ->OK");
        } catch (Exception e) {
            try {
                Log.e("UpdateWidget", "ERRORE 1 -" + e.toString());
                wm.partiallyUpdateAppWidget(AppWidgetManager.getInstance(contesto).getAppWidgetIds(thisWidget)[0],views);
            } catch (Exception e1) {

            }
        }
    }

    private void AnalizzaDatiGPS(Location l) {
        Log.e("WORKER", "AnalizzaDatiGPS (" + l.getAltitude() + ";" + l.getLatitude() + ";" + l.getLongitude() + "-----acc=" + l.getAccuracy());
        // Set before the accuracy filter, so the widget signal bar also reflects fixes that are
        // rejected below.
        accuratezza = l.getAccuracy();

        // Fixes worse than 90 m, or 250 m in fast acquisition, skip altitude, position and speed
        // updates but still run the map and history steps after the block.
        int accuratezza_massima = 90;
        if (isAcquisizioneVeloce) accuratezza_massima = 250;

        //SEZIONE EGM96
        Uty.ThreadScaricamentoCorrezioneEGM96(contesto, "" + l.getLatitude(), "" + l.getLongitude());

        // Only fixes of 20 m or better set this flag, which gates saving UltimaPosizioneConAlt
        // below.
        if(accuratezza <= 20) isSalvaPuntoGPS=true;

        if(accuratezza <= accuratezza_massima)
        {
            //CALCOLA VELOCITA
            if(old_time > 0)
            {
               // Speed is distance per second times 3.6; e.g. 100 over 20 s gives 5, then 18.
               // Seconds come from integer division, so 5999 ms counts as 5 and is skipped, and
               // the anchor then stays put.
               double dist = Uty.CalcolaDistanza(l.getLatitude(),l.getLongitude(),old_latitudine,old_longitudine);
               long deltaTempo = (l.getTime()-old_time) / 1000;
               if(deltaTempo > 5) {
                   ultima_velocita = (dist / deltaTempo) * 3.6f;
                   old_latitudine = l.getLatitude();
                   old_longitudine = l.getLongitude();
                   old_time = l.getTime();
               }
            }
            else if(old_time < 0)
            {
                // First accepted fix of this instance only seeds the anchor; no speed is computed
                // until a later fix.
                old_latitudine = l.getLatitude();
                old_longitudine = l.getLongitude();
                old_time = l.getTime();
            }


            altitudine_gps = l.getAltitude();
            // A fix with altitude, bearing and speed all zero is treated as lacking altitude and
            // is not passed on as ellipsoidal altitude.
            if(l.getAltitude() != 0 || l.getBearing() != 0 || l.getSpeed() != 0) DatiAltitudine.setAltitudineGpsEllissoide(altitudine_gps, 0);

            // Example: ellipsoidal 500 m, correzione 30 and EGM96 47 give 423 m.
            altitudine_gps = altitudine_gps - correzione - Uty.CorrezioneEGM96;

            if(DatiAltitudine.isDebugEnable)
                Log.e("ALTIMETRO", "GPS con correzione EGM96="+ Uty.CorrezioneEGM96  + "   -> ALT=" + altitudine_gps + " ->>>>> " + DatiAltitudine.getAltitudineGps());

            if(DatiAltitudine.isDebugEnable) Log.e("ALTIMETRO", "SATELLITI PRESI=" + nSatellitiFix + "/" + nSatelliti);

            latitudine = l.getLatitude();
            longitudine = l.getLongitude();

            //SEZIONE RECORDING
            String dati = CaricaImpostazioni("RecordAbilita");
            if (dati.equals("OK")) {

                // Records the combined altitude, falling back to the raw fix altitude when Uty and
                // preferences give the -10000 sentinel.
                double alt = getAltitudine();
                if (alt == -10000)
                    alt = l.getAltitude();
                RegistraPosizionePercorso(alt);

            }



            // AggiornaSpie reads this value back split on '#', expecting latitude, longitude and a
            // minute stamp.
            SalvaImpostazioni("UltimaPosizione", Uty.ComponiDatiPosizione("" + latitudine, "" + longitudine));

            // Calibration is applied after the position is saved and before the altitude is
            // stored.
            altitudine_gps = altitudine_gps + ValCalibrazione;

            if(DatiAltitudine.isDebugEnable) Log.e("ALTIMETRO", "ALTITUDINE SALVATA="+DatiAltitudine.getAltitudineGps() +" (GPS)");
            SalvaImpostazioniFloat("UltimaAltitudineService", (float) altitudine_gps);
        }


        // Only UsaAltitudineAuto decides the flag from here on, as both of its branches assign it.
        String dati = CaricaImpostazioni("UtilizzaAltitudineInMappa");
        if (dati.equals("OK")) isUtilizzaAltitudineInMappa = true;
        else isUtilizzaAltitudineInMappa = false;

        if (l.getAltitude() == 0 && l.getBearing() == 0) isUtilizzaAltitudineInMappa = true;

        dati = CaricaImpostazioni("UsaAltitudineAuto");
        if (dati.equals("OK")) isUtilizzaAltitudineInMappa = true;
        else isUtilizzaAltitudineInMappa = false;

        if (isUtilizzaAltitudineInMappa) {
            if ((latitudine != -1 && longitudine != -1))
                Uty.ThreadAltitudineFFZMap(contesto, latitudine, longitudine, l.getSpeed());

            if(DatiAltitudine.isDebugEnable) Uty.LogAdd(contesto, "LogService", "ALTITUDINE IN MAPPA:" + DatiAltitudine.getAltitudineMappa(), true);
            // Reads whatever map altitude is stored now; a value above -10000 replaces the GPS
            // altitude and overwrites UltimaAltitudineService.
            float altMappa = CaricaImpostazioniFloat("AltitudineInMappa");

            if (altMappa > -10000) {
                altitudine_gps = altMappa + ValCalibrazione;

                SalvaImpostazioniFloat("UltimaAltitudineService", (float) altitudine_gps);

                if(DatiAltitudine.isDebugEnable) Log.e("ALTIMETRO", "ALTITUDINE IN MAPPA ->>>>> " + DatiAltitudine.getAltitudineMappa());
                if(DatiAltitudine.isDebugEnable) Log.e("ALTIMETRO", "ALTITUDINE SALVATA="+altitudine_gps +" (MAPPA MEM)");
            }
        }

        if (isSalvaPuntoGPS) {
            // Stored as "lat#lon#alt"; AnalizzaEMemorizzaAltitudineStorico appends this triple to
            // the position history on each redraw.
            String p = latitudine + "#" + longitudine + "#" + altitudine_gps;
            SalvaImpostazioni("UltimaPosizioneConAlt", p);
        }

        if(ultima_velocita > -1)
        {
            // Formatting uses the default locale, so a decimal comma is replaced to keep a dot in
            // the stored speed.
            String sVel = String.format("%.1f", ultima_velocita).replace(',','.');
            SalvaImpostazioni("UltimaVelocita", sVel);
        }

        AltitudinePrelevata = true;
        if(DatiAltitudine.isDebugEnable) Log.e("WORKER", "ALTITUDINE NUOVO SISTEMA AnalizzaDatiGPS->>>>> " + Uty.getAltitudine(contesto,true) + "  (" + Uty.TipoAltDebug + ")");
        // Each processed fix redraws the widget, which also advances the weather counter and, with
        // recording on, the histories.
        AggiornaWidget();

        dati = CaricaImpostazioni("RecordAbilita");
        if (dati.equals("OK")) {
            dati = CaricaImpostazioni("RecordAbilita");
        }
    }



    public static void RegistraPosizionePercorso(double alt) {

        //Registra solo ogni minuto
        String s1 = CaricaImpostazioni("StoricoPosizioneGPS_LastRegistrationTime");
        long ultimo_salvataggio = Uty.ConvertToLong(s1);
        if(Uty.getTimeTotaleSecondi_int() - ultimo_salvataggio < 60)
        {
            AddLogService("RP SERVICE NON SERVE !");
            return;
        }


        Log.e("WORKER", "Dati registrazionePosizione  lat: " + latitudine + "  lon:" + longitudine + "   acc:"+accuratezza +"     alt:"+alt );
        String LogMessage = "RP lat=" + latitudine + " lon=" + longitudine + " alt=" + alt + "  acc=" + accuratezza;
        // Needs a known position and accuracy under 70 m; otherwise only the log message is
        // produced.
        if (latitudine > -10000 && longitudine > -10000 && accuratezza < 70) {

            String punto = latitudine + "#" + longitudine + "#" + alt;
            s1 = CaricaImpostazioni("StoricoPosizioniGPS_Percorso");


            //VEDO SE LO SPOSTAMENTO PER SALVARE IL PUNTO E' SIGNIFICATIVO
            boolean isPuntoDaRegistrare = Uty.SpostamentoSignificativo(s1, latitudine,longitudine,accuratezza);

            if(!isPuntoDaRegistrare)
            {
                return;
            }

            // The track is '@'-separated "lat#lon#alt" points; a stored value of five characters
            // or fewer is replaced by the new point.
            if (s1 != "" && s1.length() > 5)
                s1 = s1 + "@" + punto;
            else s1 = punto; //PRIMA POSIZIONE

            SalvaImpostazioni("StoricoPosizioniGPS_Percorso", s1);
            Log.e("WORKER", "Storico Percorso Nuovo: " + s1);

            // "[S]" marks messages for points that were actually saved.
            LogMessage = "RP[S] lat=" + latitudine + " lon=" + longitudine + " alt=" + alt + "  acc=" + accuratezza;
        }
        AddLogService(LogMessage);
    }


    public static void AnalizzaEMemorizzaAltitudineStorico(double alt) {
        if(DatiAltitudine.isDebugEnable) Log.e("ALTIMETRO", "SALVO ALTITUDINE altitudine=" + alt);

        // The altitude goes to the time-stamped altitude lists first, then the latest position
        // triple and speed are appended.
        ProcessaStoricoAltitudine("" + alt);
        String storico = CaricaImpostazioni("StoricoPosizioniGPS");
        // Appends UltimaPosizioneConAlt once per call even if it has not changed, so entries match
        // calls, not movement; a value of five characters or fewer starts a new history.
        if (storico == "" || storico.length() <= 5) storico = "";
        else storico = storico + "@";

        if (storico == "") storico = "" + CaricaImpostazioni("UltimaPosizioneConAlt");
        else storico = storico + CaricaImpostazioni("UltimaPosizioneConAlt");

        SalvaImpostazioni("StoricoPosizioniGPS", storico);
        if(DatiAltitudine.isDebugEnable) Log.e("ALTIMETRO", "STORICO POSIZIONI " + storico);



        // Same pattern for speed, with a two-character threshold before a history is kept.
        storico = CaricaImpostazioni("StoricoVelocita");
        if (storico == "" || storico.length() <= 2) storico = "";
        else storico = storico + "@";

        if (storico == "") storico = "" + CaricaImpostazioni("UltimaVelocita");
        else storico = storico +  CaricaImpostazioni("UltimaVelocita");

        SalvaImpostazioni("StoricoVelocita", storico);
    }


    public static void ProcessaStoricoAltitudine(String NuovoDato) {
        int alt = Uty.ConvertToInt32(NuovoDato);
        // Zero becomes 1, and anything under -1000, including the -10000 sentinel, is skipped, so
        // both lists gain an entry together or not at all.
        if (alt == 0) alt = 1;
        if (alt < -1000) {
            //ERRORE ALTITUDINE
        } else {
            Calendar calendar1 = Calendar.getInstance();
            // Only hour and minute are stored, with no date, so entries from different days share
            // the same stamps.
            SimpleDateFormat formatterT = new SimpleDateFormat("HH:mm");
            String time_now = formatterT.format(calendar1.getTime());

            String dati = CaricaImpostazioni("ServiceStoricoAltitudine");
            String datiT = CaricaImpostazioni("ServiceStoricoAltitudineTime");
            // Two parallel '#'-separated lists, altitude and time, matched by position; nothing
            // here trims them, so they grow with every call.
            if (dati == "") {
                dati = "" + alt;
                datiT = time_now;
            } else {
                dati = dati + "#" + alt;

                datiT = datiT + "#" + time_now;

            }
            SalvaImpostazioni("ServiceStoricoAltitudine", dati);
            SalvaImpostazioni("ServiceStoricoAltitudineTime", datiT);
            if(DatiAltitudine.isDebugEnable) Log.e("ALTIMETRO", "PROCESSA STORICO dati=" + dati);
            if(DatiAltitudine.isDebugEnable) Log.e("ALTIMETRO", "PROCESSA STORICO datiT=" + datiT);


        }
    }



    /**
     * Every key lives in the single private "SETTINGS" file; a missing key or any exception, such
     * as a null contesto, yields an empty string.
     */
    public static String CaricaImpostazioni(String nome) {
        try {
            SharedPreferences settings;
            settings = contesto.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            return settings.getString(nome, "");
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * commit writes synchronously, so a load right after sees the value; failures are swallowed
     * without notice.
     */
    public static void SalvaImpostazioni(String nome, String dati) {

        try {
            SharedPreferences settings;
            settings = contesto.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor;
            editor = settings.edit();
            editor.putString(nome, dati);
            editor.commit();
        } catch (Exception e) {

        }
    }

    public static void SalvaImpostazioniFloat(String nome, float dati) {

        try {
            SharedPreferences settings;
            settings = contesto.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor;
            editor = settings.edit();
            editor.putFloat(nome, dati);
            editor.commit();
        } catch (Exception e) {

        }
    }

    /**
     * A missing key returns -10000, the sentinel tested throughout; an exception, such as a key
     * stored as a string, returns 0 instead.
     */
    public static float CaricaImpostazioniFloat(String nome) {
        try {
            SharedPreferences settings;
            settings = contesto.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            return settings.getFloat(nome, -10000);
        } catch (Exception e) {
            return 0;
        }


    }


    /**
     * Prefers the Uty altitude when it is above -10000; otherwise returns the last stored value,
     * itself -10000 when never saved.
     */
    public static double getAltitudine() {
        //NUOVO SISTEMA
        double dato = Uty.getAltitudine(contesto, true);
        float ultima_altitudine = CaricaImpostazioniFloat("UltimaAltitudineService");

        if (dato > -10000) {
            if(DatiAltitudine.isDebugEnable) Log.e("ALTIMETRO", "WORKER getAltitudine() servizio ->>>>> " + dato + "  ("+Uty.TipoAltDebug+")");
            return dato;
        }

        if(DatiAltitudine.isDebugEnable) Log.e("ALTIMETRO", "WORKER getAltitudine() da memoria ->>>>> " + ultima_altitudine);
        return ultima_altitudine;
    }

    /**
     * Created lazily per worker instance from the application context.
     */
    private void initializeLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) contesto.getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Without all required location permissions nothing is registered and the widget later shows
     * "NO GPS".
     */
    public void AvviaGPS() {
        Log.e("WORKER", "Avvio GPS");
        if (!isPermessiGpsOk()) {
            Log.e("WORKER", "NON HO PERMESSI ACCESS_BACKGROUND_LOCATION !!!!!!!!!!!!!!!!!!!!!!");
            return;
        }

        initializeLocationManager();

        try {
            // requestLocationUpdates without a Looper argument needs a looper thread, and doWork
            // runs on a background one, so registration is posted to the main looper.
            Handler handler = new Handler(contesto.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener removed belongs to an earlier worker; the static reference is
                    // swapped to this instance's listener before registering.
                    if (ascoltatoreGpsPrecedente != null) mLocationManager.removeUpdates(ascoltatoreGpsPrecedente);
                    ascoltatoreGpsPrecedente = mLocationListeners[0];
                    mLocationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,LOCATION_INTERVAL,LOCATION_DISTANCE,
                            mLocationListeners[0]);
                }
            });
        } catch (java.lang.SecurityException ex) {
            Log.e("WorkerBackground", "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.e("WorkerBackground", "gps provider does not exist " + ex.getMessage());
        }

        try {
            gpsstatusListener = new MyGpsStatusListener();

            gpsstatusNmeaListener = new MyNmeaListener();
            // Same swap for the NMEA listener, done directly on the worker thread.
            if (ascoltatoreNmeaPrecedente != null) mLocationManager.removeNmeaListener(ascoltatoreNmeaPrecedente);
            ascoltatoreNmeaPrecedente = gpsstatusNmeaListener;
            mLocationManager.addNmeaListener(gpsstatusNmeaListener);
        } catch (Exception e) {
            Log.e("WorkerBackground", "Eccezione:", e);
        }
    }


    /**
     * Copies each fix into mLastLocation, sets an accuracy label, and forwards fixes under 250 m
     * to AnalizzaDatiGPS.
     */
    private class LocationListener implements android.location.LocationListener {
        android.location.Location mLastLocation;

        public LocationListener(String provider) {
            mLastLocation = new android.location.Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.e("WORKER", "onLocationChanged() alt="+location.getAltitude());


            mLastLocation.set(location);
            AddLogService("WORKER onLocationChanged  lat="+location.getLatitude()+"  lon="+location.getLongitude()+" acc="+location.getAccuracy());

            ultima_altitudinegps = location.getAltitude();
            ultima_bearing = location.getBearing();

            double currentAccuratezza = location.getAccuracy();
            accuratezza_last = (float) currentAccuratezza;
            // Labels: 12 m or better is Ottimo, up to 30 m is Buono, above 30 m is Scadente.
            if (currentAccuratezza <= 12)
                accuratezza_Notif = "(" + contesto.getResources().getString(R.string.Ottimo) + ")";
            else if (currentAccuratezza > 12 && currentAccuratezza <= 30)
                accuratezza_Notif = "(" + contesto.getResources().getString(R.string.Buono) + ")";
            else if (currentAccuratezza > 30)
                accuratezza_Notif = "(" + contesto.getResources().getString(R.string.Scadente) + ")";

            //CONTROLLO ACCURATEZZA
            if(currentAccuratezza < 250) {

                if(DatiAltitudine.isDebugEnable) Log.e("ALTIMETRO", "ACCURATEZZA OK (" + currentAccuratezza+")  ->" + location.getLatitude()+","+location.getLongitude());
                // Notes the current counter as the time of the last position update before
                // analysis runs.
                contatore_ultimoUpdatePosizione = contatore;
                AnalizzaDatiGPS(mLastLocation);

            }
            else Log.e("ALTIMETRO", "ACCURATEZZA non BUONA - IGNORO (" + currentAccuratezza+")");


        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    /**
     * Parses NMEA: RMC sentences with status V (void) clear the stored RMC string, and GGA
     * sentences with an E/W hemisphere field are kept and their altitude extracted.
     */
    class MyNmeaListener implements GpsStatus.NmeaListener {

        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
            try {
                final String myNmea = nmea.toLowerCase(Locale.ENGLISH);

                // Only the GP talker prefix is matched; the lowercase copy makes the ",v," status
                // test case-insensitive.
                if (nmea.startsWith("$GPRMC")) {
                    if (myNmea.indexOf(",v,") == -1) {
                        mCurRMCString = nmea;
                    }
                    else
                        mCurRMCString = null;

                }
                if (nmea.startsWith("$GPGGA")) {
                    if (myNmea.indexOf(",e,") > 0 || myNmea.indexOf(",w,") > 0) {
                        WorkerBackground.mCurGGAString = nmea;
                        Log.e("ALTIMETRO", "NMEA= "+nmea);
                        AddLogService("NMEA="+nmea);

                        //REGISTRA SQUILLO GPS
                        contatore_ultimoUpdatePosizione = contatore;

                        String[] items_nmea = mCurGGAString.split(",");
                        // In "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47"
                        // split gives 15 items: index 8 HDOP 0.9, index 9 altitude 545.4, index 11
                        // geoid separation 46.9.
                        if (items_nmea.length == 15) {
                            String geoideData = items_nmea[11];
                            if (geoideData != "" && geoideData.length() > 0) {
                                double GeoideAltitudine = Uty.ConvertToDouble(items_nmea[9]);
                                double GeoideAltitudineCorrezione = Uty.ConvertToDouble(geoideData);
                                double hprec = Uty.ConvertToDouble(items_nmea[8]);

                                //SEGNALAZIONE SE HO IL GEOID
                                if (hprec > 0 && hprec < 5) {
                                    if(DatiAltitudine.isDebugEnable) Log.e("ALTIMETRO", "INSERITA ALTITUDINE NMEA=" + GeoideAltitudine + " corrGeoid=" + GeoideAltitudineCorrezione + "   hprec=" + hprec);
                                    DatiAltitudine.setAltitudineGpsGeoide(GeoideAltitudine, GeoideAltitudineCorrezione, 0);
                                    DatiAltitudine.isGeoidGiaCorretto = true;
                                }
                            }
                            else DatiAltitudine.isGeoidGiaCorretto = false;

                        }
                    }
                    else
                        mCurGGAString = null;
                }
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * On satellite-status events, when lm is set and fine location is granted, counts visible
     * satellites and those used in the fix into the static counters.
     */
    class MyGpsStatusListener implements GpsStatus.Listener {
        @Override
        public void onGpsStatusChanged(int event) {
            try {
                switch (event) {
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        if (ActivityCompat.checkSelfPermission(contesto, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            if (lm != null) {
                                Iterable<GpsSatellite> iSats = lm.getGpsStatus(null).getSatellites();
                                Log.e("WORKER", "PRELEVO NUMERO SATELLITI");
                                int length = 0, nUsed = 0;
                                Iterator<GpsSatellite> it = iSats.iterator();
                                while (it.hasNext()) {
                                    length++;
                                    GpsSatellite oSat = it.next();
                                    if (oSat.usedInFix()) {
                                        nUsed++;
                                    }
                                }
                                nSatelliti = length;
                                nSatellitiFix = nUsed;
                            }
                        }

                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Metres: one full turn per 3500 m, so 1000 m is 102.86°, minus 1.5 gives 101.36°. Above 3500
     * the band offsets use the wrapped value: 4000 m gives 411.43° minus 1.2 for 500 m. Feet: one
     * turn per 16000 ft, so 8000 ft is 180°.
     */
    public Bitmap ruotaImg(Bitmap b, double altitudine) {
        float outMax = 360;
        float angolo = (float) (outMax * altitudine / 3500);


        String dati = CaricaImpostazioni("UnitaMisuraAltitudine");
        if (dati.equals("ft")) {
            //VISUALIZZO IN PIEDI
            float alt_feet = Uty.ConvertiMetriInFeet((float) altitudine);
            angolo = (alt_feet * outMax) / 16000;
        } else {
            if (altitudine > 3500) {
                altitudine = altitudine - 3500;
            }

            // Band offsets cover wrapped altitudes below 2050 m; 2050 and above get none.
            if (altitudine < 380) angolo = angolo - 0.7f;

            if (altitudine >= 380 && altitudine < 700) angolo = angolo - 1.2f;

            if (altitudine >= 700 && altitudine < 1500) angolo = angolo - 1.5f;

            if (altitudine >= 1500 && altitudine < 1800) angolo = angolo - 1;

            if (altitudine >= 1800 && altitudine < 2050) angolo = angolo - 0.7f;
        }
        return ruotaLancetta(angolo, b);
    }

    /**
     * Rotates about the origin, which enlarges the bitmap to the rotated bounds, then crops a
     * width-by-width square centred on it; e.g. 100×100 at 45° becomes about 142 wide, cropped
     * from offset 21. The same offset is used on both axes.
     */
    private Bitmap ruotaLancetta(float valRotazione, Bitmap b) {
        int width = b.getWidth();

        Matrix matrix = new Matrix();
        matrix.postRotate(valRotazione, 0, 0);
        Bitmap dst = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
        int starting_point_to_crop = (dst.getWidth()) / 2 - width / 2;
        return Bitmap.createBitmap(dst, starting_point_to_crop, starting_point_to_crop, width, width);
    }


    public void AggiornaSpie() {
        // A missing counter loads as -10000 and is clamped to 0.
        contasecondi_ScaricaMeteoWeb = (int) CaricaImpostazioniFloat("secondi_checkM");
        if (contasecondi_ScaricaMeteoWeb < 0) contasecondi_ScaricaMeteoWeb = 0;

        int volte_massima = 30;
        // The counter is persisted across runs. Every 30th call triggers the weather download,
        // resets it to 0 and then stores 1. When no usable stored position exists, 14 is stored
        // and the method returns, so the next try comes after 16 more calls.
        if (contasecondi_ScaricaMeteoWeb == volte_massima) {
            // With no live position, falls back to UltimaPosizione if its minute stamp is under
            // 240 minutes old; e.g. stored 5000 and now 5100 is accepted.
            if (latitudine == -10000 && longitudine == -10000) {
                String dati = CaricaImpostazioni("UltimaPosizione");
                if (dati != null && dati.length() > 3) {
                    String coord[] = dati.split("#");
                    if (coord.length == 3) {
                        long minuti = Uty.ConvertToLong(coord[2]);
                        long now = Uty.ConvertToLong(Uty.getTimeTotaleMinuti());

                        //controllo se ho a disposizione una posizione vecchia meno di 4 ore
                        if (now - minuti < 240) {
                            latitudine = Uty.ConvertToDouble(coord[0]);
                            longitudine = Uty.ConvertToDouble(coord[1]);
                        }

                    }
                } else {
                    //ERRORE
                    contasecondi_ScaricaMeteoWeb = 14;
                    SalvaImpostazioniFloat("secondi_checkM", contasecondi_ScaricaMeteoWeb);
                    return;
                }

            }

            // A stale or malformed saved position falls through with no download, yet the counter
            // still resets.
            if (latitudine != -10000 && longitudine != -10000) {
                Uty.ThreadScaricamentoMeteoDaWidget(contesto, latitudine + "", longitudine + "");
            }
            contasecondi_ScaricaMeteoWeb = 0;
        }

        // Pre-increment stores the next count, so a reset to 0 is saved as 1.
        SalvaImpostazioniFloat("secondi_checkM", ++contasecondi_ScaricaMeteoWeb);
    }

    /**
     * Requires both coarse and fine location, and on Android Q and later also background location.
     */
    public boolean isPermessiGpsOk() {
        int permessoCoarse = ContextCompat.checkSelfPermission(contesto, Manifest.permission.ACCESS_COARSE_LOCATION);
        int permessoFine = ContextCompat.checkSelfPermission(contesto, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean isOk = false;
        if (permessoCoarse == PackageManager.PERMISSION_GRANTED && permessoFine == PackageManager.PERMISSION_GRANTED) {
            isOk = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ActivityCompat.checkSelfPermission(contesto, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    isOk = false;
                }
            }
        }
        return isOk;
    }

    public static void AddLogService(String stringa)
    {
    }
}
