/*
 * Runs as a foreground location service that feeds a home-screen altimeter widget and, while route
 * recording is on, a live notification and a GPS track. Fixes arrive through the two
 * LocationListener instances and go to AnalizzaDatiGPS, which derives speed and corrected
 * altitude, stores route points and refreshes the widget; barometer readings go through
 * onSensorChanged into the pressure altitude and the hourly pressure history. A one-second Timer
 * posts to the main thread, counting elapsed and moving seconds and refreshing the notification.
 * Almost all state is shared through static fields and the "SETTINGS" SharedPreferences via the
 * static load/save helpers, which depend on contesto being set by the constructor. start() must
 * create the channel and reach the foreground before sensor, GPS and timer start, and when not
 * recording the service stops itself after the first fix that passes the accuracy filter.
 */
package com.jalranor.altimetro;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

//--- SERVICE PER WIDGET E BACKGROUND

public class ServiceBackground extends Service implements SensorEventListener {

    /**
     * Only a starting value: AggiornaSpie reloads this counter from the "secondi_checkM" float
     * preference on every call, so the persisted value, not this one, decides when the weather
     * download fires.
     */
    int contasecondi_ScaricaMeteoWeb=29;                                                               //Scaricare dati meteo  (ora = 30 volte)

    //---SERVICE
    LocationManager lm;

    //---ELEVATION GPS
    LocationListener locationListener;
    /**
     * Created afresh by AvviaGPS each time it runs; its satellite counts feed nSatelliti and
     * nSatellitiFix.
     */
    MyGpsStatusListener gpsstatusListener;
    /**
     * Kept so a later AvviaGPS or onDestroy can remove the exact NMEA listener that was added;
     * without the reference a second START would leave two listeners active.
     */
    GpsStatus.NmeaListener gpsstatusNmeaListener;
    /**
     * -10000 means no position yet; AggiornaSpie may fill these from the stored last position, and
     * AnalizzaDatiGPS overwrites them with every fix it accepts. Being static, other classes read
     * them directly.
     */
    public static double latitudine = -10000, longitudine = -10000;
    private double old_latitudine = -10000, old_longitudine = -10000;
    /**
     * Passed to requestLocationUpdates as the minimum time between updates and the minimum
     * distance, for both the network and the GPS provider.
     */
    private static final int LOCATION_INTERVAL = 20; //milliseconds
    private static final float LOCATION_DISTANCE = 10f; //meters
    public static double accuratezza;
    public static int nSatelliti, nSatellitiFix;
    private static double ultima_altitudinegps = -1000;
    private static  double ultima_bearing = -1000;
    /**
     * -1000 means no speed computed yet; onStartCommand resets it on START so a new recording does
     * not show the previous run's speed, and AnalizzaDatiGPS only persists it once it is above -1.
     */
    private static  double ultima_velocita = -1000;

    //---ALTITUDINE
    public static float altitudine_max = -1f;
    /**
     * Result of CalcolaAltitudineConSensorePressione, already including the calibration offset;
     * stays -1000 while the pressure mode is off.
     */
    public static double altitudine_pressioneV = -1000;

    /**
     * Created lazily by initializeLocationManager; onDestroy checks it for null before
     * unregistering, since GPS may never have started without permissions.
     */
    private LocationManager mLocationManager = null;
    /**
     * Timestamp in milliseconds of the fix used as the speed baseline; the negative start value
     * makes the first accepted fix become the baseline instead of producing a speed.
     */
    private long old_time = -10000;
    /**
     * Index 0 serves the GPS provider and index 1 the network provider; AvviaGPS and onDestroy
     * rely on this order.
     */
    LocationListener[] mLocationListeners = new LocationListener[] {
            new LocationListener("gps"),
            new LocationListener("network")
    };

    //---ALTITUDINE
    public static double altitudine_gps;

    private static final String TAG = "BOOMBOOMTESTGPS";

    //----RISPARMIO ENERGETICO
    private static final String DATE_FORMAT="HH:mm:ss";
    /**
     * contatore counts timer ticks (one per second) since the service class was loaded;
     * contatore_percorso counts only ticks not judged as paused, giving the moving time shown in
     * the notification.
     */
    public static int contatore = 0, contatore_percorso = 0, ultimaora = 0;
    private static int UltimaValutazioneAnomala = 0;

    /**
     * Minutes used by the widget signal dot in pressure mode: 0 to 60 gives green, 61 to 119
     * yellow, anything else red.
     */
    int minpassati = 0;

    private SensorManager mSensorManager;
    private Sensor mSensorePressione;
    /**
     * isUtilizzaPressione is loaded by InizializzaValori and switches both the pressure altitude
     * calculation and the widget signal-dot rule; isAcquisizioneVeloce widens the accuracy limit
     * in AnalizzaDatiGPS from 90 to 250 metres.
     */
    public static boolean isUtilizzaPressione, isSalvaPuntoGPS, isAcquisizioneVeloce;


    // ---SISTEMA METEO MEMORIE ----
    //Ogni 60 minuti viene effettuato un backup in memoria, mettendo l'ora corrente e la pressione corrente in ServiceNow. Così ServiceNow = (ora, 1014,0) per esempio

    public static boolean isPressioneSensoreEnabled;
    /**
     * Read by AggiornaStatoMeteo (stored in tenths) and by CalcolaAltitudineConSensorePressione to
     * compute the forecast difference.
     */
    public static double pressure_value;
    /**
     * Calibration offset added to every GPS, map and pressure altitude; InizializzaValori turns
     * the missing-preference value -10000 into 0 so the sums stay meaningful.
     */
    public static float ValCalibrazione;
    private Notification notification;
    public static  final String CHANNEL_ID = "altimetro_channel";
    /**
     * Value of contatore at the last accepted fix or valid GGA sentence; isPosizioneFermaInPausa
     * measures the gap from it to decide whether the route is paused.
     */
    private static int contatore_ultimoUpdatePosizione = 0;
    public static int correzione = 30; //compensazione GPS di default

    /**
     * Static reference to the running service, assigned in the constructor; every static
     * preference helper uses it, so before the service exists those helpers fail inside their try
     * and return their empty defaults.
     */
    public static Context contesto;
    private Timer mTimer = null;

    private String accuratezza_Notif = "";

    private static boolean isUtilizzaAltitudineInMappa;
    /**
     * Baseline altitude for the elevation gain/loss sum; -10000 re-arms it so the next reading
     * becomes a new baseline rather than a jump.
     */
    private float altitudine_old = -10000;
    private float diff_altitudinePerScatto = 3; //differenza minima di altitudine per scattare (x aggiornare dislivello positivo/negativo)
    /**
     * Accuracy in metres of the latest fix, even a rejected one; AccumulaDislivello ignores
     * altitude steps while it is 15 or worse.
     */
    private float accuratezza_last = 100;
    private boolean foregroundAvviato = false;          // se true, abbiamo già chiamato startForeground una volta

    /**
     * Latest NMEA RMC and GGA sentences seen by MyNmeaListener; each is set to null when its
     * sentence is judged invalid, so readers must handle null.
     */
    public static String mCurRMCString = "";
    public static String mCurGGAString = "";


    private static boolean AltitudinePrelevata;

    public static void AddLogService(String dati)
    {
    }

    /**
     * Appends a timestamped line to the "DebugLOG" preference by reading the whole text, adding a
     * CRLF-separated line and writing it back.
     */
    private static void AddRigaDebug(String nuovariga)
    {
        String log = ServiceBackground.CaricaImpostazioni("DebugLOG");
        log = log + "\r\n" + Uty.getDataOraLOG()+ " -" + nuovariga;
        ServiceBackground.SalvaImpostazioni("DebugLOG", log);
    }

    /**
     * Writes one string into the "SETTINGS" preferences; any failure, including contesto still
     * null, is swallowed so callers never see an exception.
     */
    public static void SalvaImpostazioni(String nome, String dati) {
        try {
            SharedPreferences sharedPref = contesto.getSharedPreferences("SETTINGS", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(nome, dati);
            // commit() writes synchronously, so a value saved here is already visible to a load
            // that follows on the next line.
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Float counterpart of SalvaImpostazioni, used for counters, altitudes and elevation totals.
     */
    public static void SalvaImpostazioniFloat(String nome, float dati) {
        try {
            SharedPreferences sharedPref = contesto.getSharedPreferences("SETTINGS", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putFloat(nome, dati);
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Returns "" both for a missing key and for any failure, so callers cannot tell the two apart.
     */
    public static String CaricaImpostazioni(String nome) {
        String tr = "";
        try {
            SharedPreferences sharedPref = contesto.getSharedPreferences("SETTINGS", MODE_PRIVATE);
            tr = sharedPref.getString(nome, "");
        } catch (Exception e) {
        }
        return tr;
    }

    /**
     * A missing key yields -10000, the sentinel the callers test; a failure such as a null
     * contesto instead yields 0, which those tests treat as a real value.
     */
    public static float CaricaImpostazioniFloat(String nome) {
        float tr = 0;
        try {
            SharedPreferences sharedPref = contesto.getSharedPreferences("SETTINGS", MODE_PRIVATE);
            tr = sharedPref.getFloat(nome, -10000);
        } catch (Exception e) {
        }
        return tr;
    }

    /**
     * Returns a value from min up to max-1, for example 20 to 89 for (20,90); max must be greater
     * than min or nextInt throws.
     */
    public static int getRandom(int min, int max) {
        Random rand = new Random();
        return  rand.nextInt((max-min)) + min;
    }


    /**
     * Runs on each widget refresh while recording: adds the altitude to the chart history, then
     * appends the last stored position and last speed to their "@"-separated histories.
     */
    public static void AnalizzaEMemorizzaAltitudineStorico(double alt)
    {
        if (DatiAltitudine.isDebugEnable) Log.e("ALTIMETRO", "SALVO ALTITUDINE altitudine=" + alt);
        // ProcessaStoricoAltitudine keeps parallel value and time lists for the altitude chart.
        ProcessaStoricoAltitudine("" + alt); //lo memorizzo per il grafico

        String storico = ServiceBackground.CaricaImpostazioni("StoricoPosizioniGPS");
        // A history of five characters or fewer is treated as empty and replaced by the single new
        // entry instead of being joined with "@".
        if (storico=="" || storico.length()<=5)storico = ServiceBackground.CaricaImpostazioni("UltimaPosizioneConAlt");
        else
            storico = storico + "@" + ServiceBackground.CaricaImpostazioni("UltimaPosizioneConAlt");
        ServiceBackground.SalvaImpostazioni("StoricoPosizioniGPS", storico);

        if (DatiAltitudine.isDebugEnable) Log.e("ALTIMETRO", "STORICO POSIZIONI " + storico);


        //-- STORICO VELOCITA'
        storico = ServiceBackground.CaricaImpostazioni("StoricoVelocita");
        // Same pattern for speeds, with a shorter threshold since a speed entry can be as short as
        // "0.0".
        if (storico=="" || storico.length()<=2)storico = ServiceBackground.CaricaImpostazioni("UltimaVelocita");
        else
            storico = storico + "@" + ServiceBackground.CaricaImpostazioni("UltimaVelocita");
        ServiceBackground.SalvaImpostazioni("StoricoVelocita", storico);

    }

    /**
     * Keeps "ServiceNow" as "minutes#pressure" and, once at least 60 minutes have passed since its
     * timestamp, rolls it: the old pair goes to "Service1h", its pressure into the 24-slot
     * "ServiceStorico", and the new reading becomes "ServiceNow".
     */
    public static void AnalizzaEMemorizzaPressione(double Pressione) {
        SalvaImpostazioni("UltimaPressioneRilevata", "" + Pressione);
        String strServiceNow = ServiceBackground.CaricaImpostazioni("ServiceNow"); //ora e memoria
        // Without a "#" the memory has never been written, so the else branch seeds both entries
        // instead of comparing times.
        if (strServiceNow.contains("#"))
        {
            String[] dati = strServiceNow.split("#");
            if (dati.length == 2) {
                long oraMemorizzata = Uty.ConvertToLong(dati[0]);
                long oraAttuale = Uty.ConvertToLong(Uty.getTimeTotaleMinuti()); //ad ogni ora, memorizzare il valore in ServiceStorico

                // Example: stored minutes 1000 and current 1065 give 65, so a new hourly value is
                // taken; at 1059 nothing changes and the stored pressure stays.
                if ((oraAttuale - oraMemorizzata) >= 60) //se la mia ora di 60 minuti dopo l'ora precedente
                {
                    //SALVO UN NUOVO VALORE
                    ServiceBackground.SalvaImpostazioni("Service1h", strServiceNow);
                    // Casting the value times 100 to int truncates to two decimals, so 1013.257
                    // becomes 101325 and then 1013.25.
                    int pressioneCentesimi = (int) (Pressione * 100);
                    if (isPressioneSensoreEnabled==false) pressioneCentesimi = pressioneCentesimi + getRandom(20,90);
                    float pressione = pressioneCentesimi; //valore con due decimali
                    pressione = pressione / 100;
                    ServiceBackground.SalvaImpostazioni("ServiceNow", Uty.getTimeTotaleMinuti() + "#" + pressione);
                    // The value pushed into the history is the previous hour's pressure, not the
                    // one just read.
                    ProcessaStorico(dati[1]); //accoda il valore precedente allo storico
                }
            }
        }
        else
        {
            //Impostazioni iniziali
            ServiceBackground.SalvaImpostazioni("ServiceNow", Uty.getTimeTotaleMinuti() + "#" + Pressione);
            // Seeds the history with exactly 24 zero slots, the only length ProcessaStorico
            // accepts.
            ServiceBackground.SalvaImpostazioni("ServiceStorico", "0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0#0");
        }
    }

    /**
     * Shifts a 24-slot "#" list one place left, dropping the oldest value, and writes the new
     * value in the last slot; for "a#b#...#x" the result is "b#...#x#new".
     */
    public static void ProcessaStorico(String NuovoDato)
    {
        String strServiceStorico = ServiceBackground.CaricaImpostazioni("ServiceStorico");
        if (strServiceStorico.contains("#")) //altrimenti non e' inizializzato
        {
            String[] storico = strServiceStorico.split("#");
            // Any other slot count is left untouched, so a list in a different format is never
            // rewritten.
            if (storico.length == 24) //altrimenti storico di altro tipo
            {
                // The shift runs from the front so each slot copies its right neighbour before
                // that neighbour is overwritten.
                for (int i=0; i< 23; i++) storico[i] = storico[i+1];
                storico[23] = NuovoDato;

                // The list is rebuilt with "#" only between elements, giving no leading or
                // trailing separator.
                strServiceStorico = "";
                for (int i=0; i< 24; i++)
                {
                    if (i==0) strServiceStorico = strServiceStorico + storico[i];
                    else strServiceStorico = strServiceStorico + "#" + storico[i];
                }

                ServiceBackground.SalvaImpostazioni("ServiceStorico", strServiceStorico);
            }
        }
    }


    /**
     * Appends an integer altitude to "ServiceStoricoAltitudine" and the current HH:mm time to
     * "ServiceStoricoAltitudineTime", so position i in both lists describes the same sample.
     */
    public static void ProcessaStoricoAltitudine(String NuovoDato) {
        int Valore = Uty.ConvertToInt32(NuovoDato);
        // A zero is stored as 1 before it reaches the list.
        if (Valore == 0) Valore = 1;

        // Values below -1000 are dropped, which keeps the -10000 "no altitude" sentinel out of the
        // chart.
        if (Valore >= -1000) {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String currentTime = sdf.format(cal.getTime());


            String Dati = ServiceBackground.CaricaImpostazioni("ServiceStoricoAltitudine");
            String DatiT = ServiceBackground.CaricaImpostazioni("ServiceStoricoAltitudineTime");


            // An empty list gets the bare value; otherwise a "#" separator is added, in both lists
            // together so they stay aligned.
            if (Dati == "")
            {
                Dati = "" + Valore;
                DatiT = currentTime;
            }
            else
            {
                Dati = Dati + "#" + Valore;
                DatiT = DatiT + "#" + currentTime;
            }

            if (DatiAltitudine.isDebugEnable) Log.e("ALTIMETRO", "PROCESSA STORICO dati=" + Dati);
            if (DatiAltitudine.isDebugEnable) Log.e("ALTIMETRO", "PROCESSA STORICO datiT=" + DatiT);
            ServiceBackground.SalvaImpostazioni("ServiceStoricoAltitudine", Dati);
            ServiceBackground.SalvaImpostazioni("ServiceStoricoAltitudineTime", DatiT);

        }
    }

    /**
     * Rebuilds the whole widget each call: background, permission banner, altitude text, main
     * needle, maximum needle and signal dot, then pushes it with the AppWidgetManager; it is
     * called from each pressure reading and each analysed fix.
     */
    private void AggiornaWidget() {
        //--WIDGET
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_layout);

        ComponentName thisWidget = new ComponentName(this, MyAppWidgetProvider.class);

        // Advances the weather-download counter on every widget refresh.
        AggiornaSpie();

        //REGISTRAZIONE PERCORSO
            if (CaricaImpostazioni("RecordAbilita").equals("OK")) {
                // getAltitudine reads preferences on every call, so the several calls in this
                // method may each see a fresher stored value.
                ServiceBackground.AnalizzaEMemorizzaAltitudineStorico(getAltitudine());
            }


        String testoAltitudine;
        // The strict check including background location on Android 10 and later; when it fails
        // the text becomes "NO GPS" and the error banner is shown.
        boolean gpsPermissionOK = isPermessiGpsOk();
        isAcquisizioneVeloce = CaricaImpostazioni("AcquisizioneVeloce").equals("OK");

        boolean UnitaFeet = CaricaImpostazioni("UnitaMisuraAltitudine").equals("ft");
        if (UnitaFeet) {
            testoAltitudine = String.format("%.0f ft", Uty.ConvertiMetriInFeet((float) getAltitudine()));
        } else {
            testoAltitudine = String.format("%.0f m", getAltitudine());
        }

        // -10000 or below means no altitude source at all, shown as "----" instead of a number.
        if (getAltitudine() <= -10000) testoAltitudine = "----";

        //--WIDGET BACKGROUND
        if (CaricaImpostazioni("RecordAbilita")!=null && CaricaImpostazioni("RecordAbilita").equals("OK")) {
            //BACKGROUND REC
            if (UnitaFeet) {
                views.setImageViewBitmap(R.id.imgBaseWidget, BitmapFactory.decodeResource(contesto.getResources(), R.drawable.basewnuovo_feet_rec));
            } else {
                views.setImageViewBitmap(R.id.imgBaseWidget, BitmapFactory.decodeResource(contesto.getResources(), R.drawable.basewnuovo_rec));
            }
        }
        else {
            //BACKGROUND NORMALE
            if (UnitaFeet) {
                views.setImageViewBitmap(R.id.imgBaseWidget, BitmapFactory.decodeResource(contesto.getResources(), R.drawable.basewnuovo_feet));
            } else {
                views.setImageViewBitmap(R.id.imgBaseWidget, BitmapFactory.decodeResource(contesto.getResources(), R.drawable.basewnuovo));
            }
        }


        //--NO PERMESSO GPS
        if (!gpsPermissionOK)
        {
            // Set after the altitude text on purpose: the missing-permission message overrides any
            // altitude.
            views.setViewVisibility(R.id.LLGpsErrorPermission, View.VISIBLE);
            testoAltitudine = "NO GPS";
        }
        else
        {
            views.setViewVisibility(R.id.LLGpsErrorPermission, View.GONE);
        }


        // The stored maximum only increases; for example with a maximum of 1200 a reading of 1250
        // raises it to 1250 and saves it for the max needle.
        if (getAltitudine() > altitudine_max) {
            altitudine_max = (float) getAltitudine();
            ServiceBackground.SalvaImpostazioniFloat("AltitudineMAX", altitudine_max);
        }

        //--WIDGET LANCETTA

        ImageView imageView = new ImageView(contesto);
        // The skin choice is made first and the feet needle then overrides it, so in feet mode the
        // sport skin needle is never shown.
        if (CaricaImpostazioni("SkinSport")!=null && CaricaImpostazioni("SkinSport").equals("OK"))
            imageView.setImageResource(R.drawable.lancettaarancionewidget); //SKIN SPORT
        else
            imageView.setImageResource(R.drawable.lancettawidget);

        //FEET
        if (CaricaImpostazioni("UnitaMisuraAltitudine")!=null && CaricaImpostazioni("UnitaMisuraAltitudine").equals("ft"))
        {
            imageView.setImageResource(R.drawable.lancettawidget_feet); //Lancetta feet
        }

        // The needle is an image rotated to the altitude angle, see ruotaImg.
        views.setImageViewBitmap(R.id.imageViewLancettaWidget, ruotaImg(((BitmapDrawable) imageView.getDrawable()).getBitmap(), getAltitudine()));

        //Lancetta ALT MAX
        float altitudineMemoria = CaricaImpostazioniFloat("AltitudineMAX");

        // The missing-preference sentinel -10000 keeps the max needle unchanged until a maximum
        // has been saved.
        if (altitudineMemoria>-10000) {
            ImageView imageViewLancettaMax = new ImageView(contesto);
            imageViewLancettaMax.setImageResource(R.drawable.lancetta_max_widget);
            views.setImageViewBitmap(R.id.imageViewLancettaWidgetMax, ruotaImg(((BitmapDrawable) imageViewLancettaMax.getDrawable()).getBitmap(), altitudineMemoria));
        }


        views.setTextViewText(R.id.textViewAltitudineWidget, testoAltitudine);

        // Red is the default; in GPS mode 0 < accuracy <= 12 gives green and 12 < accuracy < 30
        // yellow, so an accuracy of 20 is yellow and 30 is red.
        Bitmap bmSegnale = BitmapFactory.decodeResource(contesto.getResources(), R.drawable.rosso);
        // In pressure mode the dot follows minpassati instead of GPS accuracy.
        if (isUtilizzaPressione) {
            if (minpassati > 60 && minpassati < 120)
                bmSegnale = BitmapFactory.decodeResource(contesto.getResources(), R.drawable.giallo);
            if (minpassati >= 0 && minpassati <= 60)
                bmSegnale = BitmapFactory.decodeResource(contesto.getResources(), R.drawable.verde);
        } else {
            //GPS con bollino fix
            if (accuratezza > 12 && accuratezza < 30)
                bmSegnale = BitmapFactory.decodeResource(contesto.getResources(), R.drawable.giallo);
            if (accuratezza > 0 && accuratezza <= 12)
                bmSegnale = BitmapFactory.decodeResource(contesto.getResources(), R.drawable.verde);

        }
        views.setImageViewBitmap(R.id.imageViewBarraSegnaleWidget, bmSegnale);

        // Instruct the widget manager to update the widget
        try {
            // Updates every instance of the widget provider at once.
            appWidgetManager.updateAppWidget(thisWidget, views);
            if (DatiAltitudine.isDebugEnable) Log.e("UpdateWidget", "OK");
        } catch (Exception eee) {
            try {
                Log.e("UpdateWidget", "ERRORE 1 -" + eee.toString());

                // Fallback after a failed full update: partially updates only the first widget id;
                // an empty id array throws and is swallowed.
                int[] appWidgetIds = AppWidgetManager.getInstance(this)
                        .getAppWidgetIds(new ComponentName(this, MyAppWidgetProvider.class));
                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds[0], views);

            } catch (Exception eee2) {
            }
        }


    }

    /**
     * Persists a call counter in "secondi_checkM" and starts a web weather download when it reads
     * 30, then restarts from 0; a stored 29 is incremented to 30, so the download fires on the
     * next call.
     */
    public void AggiornaSpie() {

        // A missing key returns -10000, clamped here to 0 so counting starts again.
        contasecondi_ScaricaMeteoWeb = (int) ServiceBackground.CaricaImpostazioniFloat("secondi_checkM");
        if (contasecondi_ScaricaMeteoWeb < 0) contasecondi_ScaricaMeteoWeb = 0;

        // Equality rather than >= means a stored value above 30 keeps increasing and never
        // triggers the download.
        if (contasecondi_ScaricaMeteoWeb == 30)
        {
            //SCARICA METEO SU WEB
            //1) Se il service non ha coordinate valide SR = -10000, le cerco in memoria UltimaPosizione
            if (latitudine == -10000 && longitudine == -10000) {
                String ultimaPosizione = ServiceBackground.CaricaImpostazioni("UltimaPosizione");
                // Stored format is "lat#lon#minutes"; only a memory younger than 240 minutes is
                // reused as the current position.
                if (ultimaPosizione != null && ultimaPosizione.length() > 3) //lat # lon # ora           memoria
                {
                    String[] dati = ultimaPosizione.split("#");
                    if (dati.length == 3) {

                        long oraMemorizzata = Uty.ConvertToLong(dati[2]);
                        long oraAttuale = Uty.ConvertToLong(Uty.getTimeTotaleMinuti());

                        if ((oraAttuale - oraMemorizzata) < 240) //se la memoria non e' vecchia di 4h = 240min
                        {
                            latitudine = Uty.ConvertToDouble(dati[0]);
                            longitudine = Uty.ConvertToDouble(dati[1]);
                        }
                    }
                } else {
                    // With no stored position the counter is set back to 14 and the call ends
                    // without incrementing, so the next attempt comes 16 calls later.
                    contasecondi_ScaricaMeteoWeb = 14;
                    ServiceBackground.SalvaImpostazioniFloat("secondi_checkM", contasecondi_ScaricaMeteoWeb);
                    return;
                }
            }

            // The download needs coordinates, from the live fix or from memory; without them only
            // the counter resets.
            if (latitudine != -10000 && longitudine != -10000)
                Uty.ThreadScaricamentoMeteoDaWidget(contesto, latitudine + "", longitudine + "");
            contasecondi_ScaricaMeteoWeb = 0;
        }

        contasecondi_ScaricaMeteoWeb++;
        ServiceBackground.SalvaImpostazioniFloat("secondi_checkM", contasecondi_ScaricaMeteoWeb); //memoria nuova di punti
    }

    /**
     * Keeps the last 12 pressure readings in tenths as a "#" list in "Meteo", dropping the oldest
     * once 12 are stored.
     */
    public void AggiornaStatoMeteo() //per i grafici di meteo
    {
        try {
            // The cast truncates, so 1013.25 hPa is stored as 10132.
            int pressione = (int) (pressure_value * 10);
            String nuovo = "";
            String risultato;
            int numeroElementi;

            String stringameteo = ServiceBackground.CaricaImpostazioni("Meteo");
            String[] datastring = stringameteo.split("#");
            // A full list is shifted left and the new value written in the last slot, and the loop
            // below then rejoins all 12.
            if (datastring.length == 12) {
                for (int i = 0; i < 11; i++) datastring[i] = datastring[i + 1];
                datastring[11] = "" + pressione;
                numeroElementi = 12;
                risultato = "";
            } else {
                // A shorter list keeps all its elements and the new value is appended after them;
                // a stored string under two characters counts as empty, so "" becomes just
                // "10132".
                numeroElementi = datastring.length;
                if (stringameteo.length() < 2) numeroElementi = 0;
                risultato = "" + pressione;
            }

            // Rejoins the elements with "#" only between them.
            for (int i = 0; i < numeroElementi; i++) {
                if (i < numeroElementi - 1) nuovo = nuovo + datastring[i] + "#";
                else nuovo = nuovo + datastring[i];
            }

            // For example a stored "a#b" gives nuovo "a#b" and the result "a#b#10132".
            if (numeroElementi != 0) {
                if (numeroElementi < 12) risultato = nuovo + "#" + risultato;
                else risultato = nuovo;
            }
            SalvaImpostazioni("Meteo", risultato);
        } catch (Exception e) {
        }

    }


    //VARIE
    static void createNotificationChannel (Context ctx)
    {

        // Channels exist only on Android 8.0 and later; on older systems the notification needs no
        // channel.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Contatore=" + contatore,
                    NotificationManager.IMPORTANCE_LOW
            );

            NotificationManager manager = ctx.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);

        }
    }

    /**
     * Sets the static context the preference helpers need, so they work as soon as the system
     * creates the service.
     */
    public ServiceBackground() {

        contesto = this;
    }

    private void CancellaNotificationForeground() {
        stopForeground(true);
    }

    /**
     * Cancels any earlier timer so repeated starts keep a single one-second tick, firing first
     * immediately.
     */
    private void AvviaTimer() {
        if (mTimer != null) // Cancel if already existed
            mTimer.cancel();
        mTimer = new Timer();//recreate new

        // The task runs on the Timer thread and re-posts its work to the main looper, see
        // TimeDisplayTimerTask.
        mTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), 0, 1000);// delay

        Log.e("ServizioBackground", "AvviaTimer()");

    }

    /**
     * After this a later AvviaTimer creates a fresh Timer, since a cancelled Timer cannot schedule
     * again.
     */
    private void FermaTimer() {
        if (mTimer != null) mTimer.cancel();
        mTimer = null;//update
    }

    /**
     * Lenient check, either fine or coarse location; it only gates the foreground start, while
     * AvviaGPS uses the stricter isPermessiGpsOk.
     */
    private boolean PermessoPosizioneConcesso() {
        boolean fine  = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)   == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return fine || coarse;
    }

    /**
     * Adds altitude rises to "DatiPercorso_ElevationGain" and drops to
     * "DatiPercorso_ElevationLoss" as positive amounts. The baseline only moves when a step is
     * counted, so slow changes add up: from 100 m, readings of 102 then 104 give no step at 102
     * and a gain of 4 at 104, with 104 as the new baseline.
     */
    private void AccumulaDislivello() {                               // positivo -> Gain, negativo -> Loss

        try {
            float AltitudineAttuale = getAltitudine_float();                 // locale: altitudine effettivamente usata
            // A -10000 reading stored as baseline still equals the sentinel, so the next call
            // tries again.
            if (altitudine_old == -10000) {              // primo giro: memorizza e non accumula
                altitudine_old = AltitudineAttuale;
                return;
            }
            float differenza = AltitudineAttuale - altitudine_old;
            // Steps of 3 m or less, or fixes with accuracy of 15 m or worse, are skipped without
            // touching the baseline.
            if (Math.abs(differenza) <= diff_altitudinePerScatto || accuratezza_last >= 15) return; // IGNORO: differenza troppo piccola o accuratezza scarsa
            if (differenza > 0) {
                // Missing totals read as -10000 and start from 0.
                float Gain = CaricaImpostazioniFloat("DatiPercorso_ElevationGain");
                if (Gain == -10000) Gain = 0f; //inizializzazione
                SalvaImpostazioniFloat("DatiPercorso_ElevationGain", Gain + differenza);
            } else
            {
                float Loss = CaricaImpostazioniFloat("DatiPercorso_ElevationLoss");
                if (Loss == -10000) Loss = 0f; //inizializzazione
                // differenza is negative here, so subtracting it adds its magnitude to the loss.
                SalvaImpostazioniFloat("DatiPercorso_ElevationLoss", Loss - differenza);
            }
            altitudine_old = AltitudineAttuale;               // aggiorna memoria solo dopo averla usata

        } catch (Exception e) {

        }
    }

    /**
     * Called once per timer tick. Builds the ongoing notification: when idle, title with accuracy
     * and altitude; when recording, a pause or record symbol, elapsed moving time and distance,
     * plus the route labels saved for the main page and the elevation sum. The first successful
     * call enters the foreground; later calls re-post the same notification id.
     */
    private void updateNotification() {

        String tag       = "updateNotification";
        boolean record   = "OK".equals(CaricaImpostazioni("RecordAbilita"));

        //var stato record - fermo o registrazione in corso
        String descrizioneDati;            // riga 2 della notifica: heartbeat oppure dati percorso
        String titolo;                     // riga 1
        String fermoOrec="";               // icona stato (⏸ / 🔴);

        // Resetting the baseline while idle keeps a new recording from counting the altitude
        // change since the previous one.
        if (!record) {                     // -- non registrazione (solo aggiornamento widget) --
            descrizioneDati = "aggiornamento widget in corso...";
            titolo = "Altimetro " + accuratezza_Notif + " - " + getAltitudineLabel();
            altitudine_old = -10000;                   // riarma la prima lettura del dislivello
        } else {                           // -- registrazione in corso --
            // Paused means more than 30 ticks without a position update, see
            // isPosizioneFermaInPausa.
            if (isPosizioneFermaInPausa()) {
                fermoOrec = "\u23f8";              // ⏸
            } else {
                fermoOrec = "\ud83d\udd34";        // 🔴
            }

            //dati di riga due
            String distanza = Uty.CalcolaDistanzaPercorsa(MainActivity.CaricaImpostazioni("StoricoPosizioniGPS_Percorso"));
            // contatore_percorso gives moving time, while contatore, saved below, gives total
            // time.
            descrizioneDati="Time: "+Uty.getTimeLabel(contatore_percorso)+"  Dist: "+distanza;

            //Dati di riga1
            titolo = "Altimetro " + accuratezza_Notif + " - " + getAltitudineLabel()+" "+fermoOrec;

            //Dati label per mainpage
            SalvaImpostazioni("DatiLabelPercorso",fermoOrec+" "+descrizioneDati);
            // Saved in text and in seconds so other screens can read the totals without the
            // service.
            SalvaImpostazioni("DatiPercorso_time_moving",Uty.getTimeLabel(contatore_percorso));
            SalvaImpostazioniFloat("DatiPercorso_timeSecondiMoving_float",contatore_percorso);
            SalvaImpostazioniFloat("DatiPercorso_timeSecondiTotali_float",contatore);

            AccumulaDislivello();                  // alimenta Gain/Loss SOLO in registrazione
        }
        //indicazione che il servizio e' attivo
        Intent notificationIntent = new Intent(this, MainPage.class);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Immutable PendingIntent as required on Android 12 and later; FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing one with the same request code.
        PendingIntent pendingIntent=PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


        // setOnlyAlertOnce keeps the once-per-second updates silent after the first post.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(titolo)
                .setContentText(descrizioneDati)
                .setSmallIcon(R.drawable.widget_icon_b)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true);

        if (record) {                      // pulsante Scatto Rapido solo in registrazione
            Intent scattoFoto = new Intent(this, ScattoRapido.class);
            scattoFoto.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Request code 42 keeps this PendingIntent separate from the content intent, which
            // uses 0.
            PendingIntent ScattoFoto_pIntent = PendingIntent.getActivity(this, 42, scattoFoto, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_scatta_foto, getString(R.string.ScattoRapido), ScattoFoto_pIntent);        //azione scatto rapido
        }

        Notification notif = builder.build();            // oggetto Notification pronto

        // The permission is checked again before startForeground because starting a location
        // foreground service without it throws.
        if (foregroundAvviato == false) {              // primo avvio del foreground

            if (!PermessoPosizioneConcesso()) {
                Log.e(tag, "niente permesso posizione: il servizio non parte");
                stopSelf();
                return;
            }

            try {
                // From Android 10 the location foreground type must be declared when starting;
                // older versions take no type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(1, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } else {
                    startForeground(1, notif);
                }
            } catch (Exception e) {
                Log.e(tag, "startForeground rifiutato: " + e);
                stopSelf();                        // chiude senza crash
                return;
            }
            foregroundAvviato = true;
            Log.e(tag, "startForeground eseguito");
        } else {                                       // giri successivi: aggiorna la stessa notifica
            // Id 1 matches the startForeground call, so this replaces the foreground notification
            // instead of adding a second one.
            NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mgr.notify(1, notif);                      // notify di una notifica esistente
        }
    }

    /**
     * Current altitude plus the stored calibration offset; returns -10000 when Uty.getAltitudine
     * has no value, and a missing calibration (-10000) is not added.
     */
    private float getAltitudine_float() {
        double alt = Uty.getAltitudine(null,true);
        if (alt>-10000)
        {
            float ValCalibrazione = ServiceBackground.CaricaImpostazioniFloat("ValoreCalibrazione");
            if (ValCalibrazione>-10000) alt = alt + ValCalibrazione;

            return (float)alt;
        }
        else
        {
            return -10000;
        }

    }

    /**
     * Same calibrated altitude as getAltitudine_float, formatted as "alt:N m" or "alt:N ft", or ""
     * when unknown so the title simply omits it.
     */
    private String getAltitudineLabel ()
    {
        double alt = Uty.getAltitudine(null,true);
        if (alt>-10000) {
            float ValCalibrazione = ServiceBackground.CaricaImpostazioniFloat("ValoreCalibrazione");
            if (ValCalibrazione>-10000) alt = alt + ValCalibrazione;

            if (CaricaImpostazioni("UnitaMisuraAltitudine").equals("ft")) {
                return String.format("alt:%.0f ft", Uty.ConvertiMetriInFeet((float) alt));
            } else {
                return String.format("alt:%.0f m", alt);
            }
        }
        else
        {
            return "";
        }

    }

    /**
     * Runs on each START or restart. The channel must exist before the first notification on
     * Android 8.0 and later, and the rest only starts once updateNotification has reached the
     * foreground, because updateNotification may itself call stopSelf.
     */
    private void start() {
        createNotificationChannel(this);
        Log.e("ServiceBackground", "start() -> ");
        if (!PermessoPosizioneConcesso()) {
            Log.e("ServiceBackground", "start() -> niente permesso posizione, mi fermo");
            stopSelf();                       // niente GPS background senza permesso: non partire
            return;
        }
        // Sets foregroundAvviato on success; on failure the service is already stopping.
        updateNotification();                 // avvia (o aggiorna) il foreground in sicurezza
        if (foregroundAvviato) {              // se il foreground è partito, avvia il resto
            InizializzaValori();
            AggiornaWidget();
            AvviaGPS();
            AvviaTimer();
        }
    }

    //INIZIALIZZAZIONE
    public void InizializzaValori()
    {
        // Loads the maximum altitude, pressure mode, calibration and map-altitude flags from
        // preferences, then registers the pressure sensor; any failure is logged and the remaining
        // steps are skipped.
        try {

            try {
                altitudine_max = CaricaImpostazioniFloat("AltitudineMAX");
            }
            catch (Exception e) { }

            if (CaricaImpostazioni("UtilizzaPressione").equals("OK"))
            {
                isUtilizzaPressione = true;
            }
            else
            {
                isUtilizzaPressione = false;
            }

            ValCalibrazione = CaricaImpostazioniFloat("ValoreCalibrazione"); //valore base = 0
            // A missing calibration reads as -10000 and becomes 0, so later altitude sums are not
            // thrown off by the sentinel.
            if (ValCalibrazione==-10000) ValCalibrazione = 0;

            if (CaricaImpostazioni("UtilizzaAltitudineInMappa").equals("OK"))
            {
                isUtilizzaAltitudineInMappa = true;
            }
            else
            {
                isUtilizzaAltitudineInMappa = false;
            }

            // Must come after isUtilizzaPressione and ValCalibrazione are loaded, since the first
            // sensor event already uses them.
            AvviaSensore();

        } catch (Exception e) {

            Log.e("ALTIMETRO", "Eccezione: " + e.toString());
        }
    }

    /**
     * Registers for the pressure sensor at normal rate; onSensorChanged unregisters after each
     * event, so each call here yields at most one reading.
     */
    public void AvviaSensore() {
        try {
            mSensorManager = (SensorManager) contesto.getSystemService(Service.SENSOR_SERVICE);
            // Returns null on devices without a barometer.
            mSensorePressione = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            mSensorManager.registerListener(this, mSensorePressione, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            Log.e("ServizioBackground", "Eccezione AvviaSensore(): " + e.toString());
        }
    }

    /**
     * Requires coarse, fine and, on Android 10 and later, background location; without them it
     * only logs. Otherwise it registers both providers and an NMEA listener.
     */
    public void AvviaGPS() {
        Log.e("ServiceBackground", "Avvio GPS");

        // Permessi necessari:
        //   - sempre ACCESS_COARSE_LOCATION e ACCESS_FINE_LOCATION
        //   - Android 10+  -> serve anche ACCESS_BACKGROUND_LOCATION
        if (!isPermessiGpsOk())
        {
            Log.e("ServiceBackground", "NON HO PERMESSI ACCESS_BACKGROUND_LOCATION !!!!!!!!!!!!!!!!!!!!!!");
        }
        else
        {
            // Reuses an existing LocationManager so the listeners removed in onDestroy belong to
            // the same manager.
            initializeLocationManager();

            try {
                // Network is requested first; each provider has its own try so a missing provider
                // does not stop the other from registering.
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                        mLocationListeners[1]);
            } catch (java.lang.SecurityException ex) {
                Log.e(TAG, "fail to request location update, ignore", ex);
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "network provider does not exist, " + ex.getMessage());
            }

            // The GPS provider uses listener 0 of the array.
            try {
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                        mLocationListeners[0]);
            } catch (java.lang.SecurityException ex) {
                Log.e(TAG, "fail to request location update, ignore", ex);
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "gps provider does not exist " + ex.getMessage());
            }

            try {
                gpsstatusListener = new MyGpsStatusListener();
                // Un nuovo START non lascia registrato l'ascoltatore NMEA del precedente
                if (gpsstatusNmeaListener != null) mLocationManager.removeNmeaListener(gpsstatusNmeaListener);
                // The NMEA sentences give the geoid-corrected altitude and the last-update mark,
                // see MyNmeaListener.
                gpsstatusNmeaListener = new MyNmeaListener();
                mLocationManager.addNmeaListener(gpsstatusNmeaListener);
            } catch (Exception e1) {
                Log.e(TAG, "Eccezione:", e1);
            }


        } // fine else permessi
    }

    /**
     * Strict permission check: coarse and fine always, plus background location only on Android 10
     * and later where that permission exists.
     */
    public boolean isPermessiGpsOk() {
        return ActivityCompat.checkSelfPermission(contesto, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(contesto, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ActivityCompat.checkSelfPermission(contesto, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The service is started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A null intent starts the service as a system restart; START clears the previous speed and
     * starts; STOP stops the service; any other action does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The system passes a null intent when it recreates a sticky service after killing it, so
        // the state is rebuilt from preferences.
        if(intent == null) {
            start();
            Log.e("ServiceBackground", "onStartCommand()  con intent=null !!!");
        } else if(ServiceA14.Action.START.toString().equals(intent.getAction())){
            // una registrazione nuova non parte con la velocita' della precedente
            ultima_velocita = -1000;
            SalvaImpostazioni("UltimaVelocita", "");
            start();
            Log.e("ServiceBackground", "onStartCommand()");
        } else if(ServiceA14.Action.STOP.toString().equals(intent.getAction())){
            stopSelf();
        }

        // The base Service returns START_STICKY, which is what allows the null-intent restart
        // above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Undoes everything the start path registered: timer, both location listeners, the NMEA
     * listener and the pressure listener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // Toglie quanto registrato da AvviaGPS e AvviaSensore: un servizio fermato non riceve piu' i fix
        if (mLocationManager != null) {
            for (LocationListener l : mLocationListeners) mLocationManager.removeUpdates(l);
            if (gpsstatusNmeaListener != null) mLocationManager.removeNmeaListener(gpsstatusNmeaListener);
        }
        if (mSensorManager != null) mSensorManager.unregisterListener(this);
    }

    /**
     * Re-registers the pressure listener; if AvviaSensore never ran, mSensorManager is null and
     * the exception is swallowed.
     */
    public void onResume() {
        try {
            mSensorManager.registerListener(this, mSensorePressione, SensorManager.SENSOR_DELAY_NORMAL);


        } catch (Exception e) {

        }
    }

    /**
     * Stops pressure updates; a failure is swallowed like in onResume.
     */
    public void onPause() {
        try {
            mSensorManager.unregisterListener(this);

        } catch (Exception e) {

        }
    }

    /**
     * For each pressure reading: records it in DatiAltitudine, freezing the first one, computes
     * the pressure altitude, updates the hourly pressure history reduced to sea level with the
     * last service altitude, refreshes the widget, then unregisters so no further readings arrive
     * until the sensor is registered again.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {


        if(Sensor.TYPE_PRESSURE == event.sensor.getType()) {


                float Pressione = event.values[0];

                isPressioneSensoreEnabled = true;

                //--- GESTIONE CONGELAMENTO PRESSIONE --
                DatiAltitudine.setPressioneSensorePressione(Pressione);
                // Only the first reading after the frozen value has been reset to -10000 is kept
                // as reference; later readings only update PressioneCorrente.
                if (DatiAltitudine.PressioneCongelata== -10000)
                {
                    DatiAltitudine.PressioneCongelata = Pressione;
                    if (DatiAltitudine.isDebugEnable) Log.e("ALTIMETRO", "PRESSIONE CONGELATA ->" + DatiAltitudine.PressioneCongelata);
                }
                DatiAltitudine.PressioneCorrente = Pressione;
                //-----

                double altitudine_pressione;
                // Does nothing unless the pressure mode is on.
                CalcolaAltitudineConSensorePressione(Pressione);

                // The last GPS or map altitude, already calibrated; -10000 when none has been
                // saved.
                altitudine_pressione = CaricaImpostazioniFloat("UltimaAltitudineService");

                if (altitudine_pressione > -10000) //da memoria GPS
                {
                    // The sea-level reduction needs a known altitude, so without one the pressure
                    // history is not updated.
                    AnalizzaEMemorizzaPressione(Uty.PressioneSLM(Pressione, (float) altitudine_pressione));
                }

                //--AGGIORNAMENTO WIDGET
                AggiornaWidget();
        }
        else
        {
            isPressioneSensoreEnabled = false;
        }
        // Placed outside the type check so the listener is removed after any event.
        mSensorManager.unregisterListener(this);

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * In pressure mode shifts the sensor pressure by the gap between 1013.25 hPa and a reference
     * pressure, turns the result into metres, adds the calibration and publishes it to
     * altitudine_pressioneV and instantfoto.
     */
    private static void CalcolaAltitudineConSensorePressione(double Pressione)
    {
        // Outside pressure mode both outputs keep their previous values.
        if (isUtilizzaPressione) {

            //---CALCOLO DIFFERENZA DI PRESSIONE
            double tempPressione = Uty.getPressioneMeteo();
            double pressioneDeltaSensore = tempPressione;
            // A fresh forecast above 500 hPa becomes the reference and is saved; clearing
            // DatiMeteoFreschi makes later readings use the saved copy until new weather data
            // arrives.
            if (tempPressione > 500 && Uty.DatiMeteoFreschi == true) {
                //Pressione ricevuta e rimemorizzata in memoria
                SalvaImpostazioni("UltimaPressione", Uty.ComponiDatoPressione("" + tempPressione));
                pressioneDeltaSensore = 1013.25 - tempPressione; //la convertiro' dopo in metri poi
                // Forecast minus the current sensor pressure, kept for other classes.
                Uty.differenza_di_pressione = Uty.ConvertToDouble(Uty.Pressione_Forecast) - pressure_value;
                Uty.DatiMeteoFreschi = false;
            } else {
                // Saved format is "pressure#extra"; only a two-field value is used as reference.
                String ultimaPressione = ServiceBackground.CaricaImpostazioni("UltimaPressione");

                if (ultimaPressione != null && ultimaPressione.length() > 3) {
                    String[] dati = ultimaPressione.split("#");
                    if (dati.length == 2) {
                        pressioneDeltaSensore = 1013.25 - Uty.ConvertToDouble(dati[0]);
                    }
                } else {
                    // With no saved reference the raw sensor pressure is used unshifted.
                    pressioneDeltaSensore = 0;
                }
            }
            // Example: reference 1020 hPa gives a shift of -6.75; a sensor reading of 950 becomes
            // 943.25, 1013.25 minus that is 70, and 70 times 8.4545 is about 591.8 m before
            // calibration.
            Pressione = Pressione + pressioneDeltaSensore;
            //----
            double altitudine_pressione2 = (1013.25 - Pressione) * 8.4545f;

            altitudine_pressioneV = altitudine_pressione2 + ValCalibrazione; //Correzione valore

            // Also copied to instantfoto, whose code is not in this file.
            instantfoto.altitudine = altitudine_pressioneV;
        }



    }

    /**
     * Uses the application context so the manager is not tied to a particular component context.
     */
    private void initializeLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }

    }

    /**
     * One instance per provider; each copies the incoming fix into its own Location and passes it
     * to AnalizzaDatiGPS when accuracy is below 250 m.
     */
    private class LocationListener implements android.location.LocationListener
    {
        android.location.Location mLastLocation;

        public LocationListener(String provider)
        {
            // The provider name only labels the empty Location until the first fix overwrites it.
            mLastLocation = new android.location.Location(provider);
        }

        @Override
        public void onLocationChanged(android.location.Location location)
        {
            Log.e("ServiceBackground", "onLocationChanged() alt="+location.getAltitude());
            // Location.set copies the fields, so later changes to the incoming object do not
            // affect the stored one.
            mLastLocation.set(location);

            ServiceBackground.AddLogService("onLocationChanged  lat="+location.getLatitude()+"  lon="+location.getLongitude() + " acc="+location.getAccuracy());
            ultima_altitudinegps = location.getAltitude();
            ultima_bearing = location.getBearing();
            // Stored before the accuracy filter, so even a rejected fix can block the elevation
            // sum in AccumulaDislivello.
            accuratezza_last = location.getAccuracy();
            // Notification quality label: 12 m or better is good, up to 30 m fair, above 30 m
            // poor; for example 18 m gets the middle label.
            if (location.getAccuracy() <= 12) accuratezza_Notif = "("+getResources().getString(R.string.Ottimo)+")";
            else
                if (location.getAccuracy() > 12 && location.getAccuracy() <= 30)
                    accuratezza_Notif = "("+getResources().getString(R.string.Buono)+")";
                else
                    if (location.getAccuracy() > 30) accuratezza_Notif = "("+getResources().getString(R.string.Scadente)+")";

            // Fixes of 250 m or worse are ignored entirely, so they neither count as movement nor
            // reach the route.
            if (location.getAccuracy()< 250) //Accuracy giusta
            {
                if (DatiAltitudine.isDebugEnable) Log.e("ALTIMETRO", "ACCURATEZZA OK ("+location.getAccuracy()+")  ->" + location.getLatitude()+","+location.getLongitude());
                // Marks the tick of the last usable position, ending any pause.
                contatore_ultimoUpdatePosizione = contatore;
                AnalizzaDatiGPS(mLastLocation);
            }
            else
            {
                Log.e("ALTIMETRO", "ACCURATEZZA non BUONA - IGNORO (" + location.getAccuracy() + ")");
            }


        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    }

    /**
     * Scheduled once per second; each tick is handed to the main thread so the counters and
     * notification are only touched there.
     */
    class TimeDisplayTimerTask extends TimerTask {

        @Override
        public void run() {
            // gli aggiornamenti vengono eseguiti sul thread principale
            Handler mHandler = new Handler(Looper.getMainLooper());
            // A Handler on the main looper queues the work behind UI events, keeping ticks in
            // order.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    contatore++;
                    if(!isPosizioneFermaInPausa()) {
                        contatore_percorso++;
                    }


                    // Cancels the timer and resets the count to 0 when contatore reaches -1.
                    if (contatore == -1) {
                        if (mTimer != null) mTimer.cancel();
                        mTimer = null;//update
                        contatore = 0;
                    }

                    //aggiorno la notifica con la label
                    updateNotification();

                    // Runs after the notification so the saved tick time reflects the completed
                    // tick.
                    CheckRisparmioEnergeticoAttivo();

                }
            });
        }

    }

    /**
     * While recording, compares the current total seconds with the time saved on the previous
     * tick; since ticks are one second apart, a gap over 20 seconds means ticks were held back,
     * and the "RisparmioEnergeticoDetect" flag is set to "OK".
     */
    private void CheckRisparmioEnergeticoAttivo() {
        //utilizzando i secondi trascorsi, il numero non deve andare in strano. Se mi accorgo che ha saltato troppi secondi, ad esempio 10, significa una modalità risparmio energetico attivo
        if (CaricaImpostazioni("RecordAbilita").equals("OK"))
        {
            // 0 or less means no earlier tick was saved, so there is nothing to compare.
            int SecondiTest = Uty.ConvertToInt32(CaricaImpostazioni("SecondiTestRisparmio"));
            if (SecondiTest>0)
            {
                int secCurr = Uty.ConvertToInt32(Uty.getTimeTotaleSecondi());
                int secMem = SecondiTest;
                int diff = secCurr - secMem;
                // Example: saved 1000 and now 1025 give 25, so the flag is set; 1015 gives 15 and
                // nothing happens.
                if (diff>20)
                {
                    //Risparmio energetico attivato !
                    SalvaImpostazioni("RisparmioEnergeticoDetect","OK");
                    AddRigaDebug("Risp energ diff="+diff);
                    AddRigaDebug("secCurr="+secCurr+"  secMem="+secMem);
                }

            }
            // Always refreshed while recording so the next tick compares against this one.
            SalvaImpostazioni("SecondiTestRisparmio", "" + Uty.ConvertToInt32(Uty.getTimeTotaleSecondi()));

        }
    }

    /**
     * Appends "lat#lon#alt#acc" to the "@"-separated "StoricoPosizioniGPS_Percorso" when there is
     * a position, accuracy is below 70 m and isPosizioneAnomalaDaScartare accepts it.
     */
    public static void RegistraPosizionePercorso(double altitudine_dato)
    {

        //TEST 1) TIMELAG
        long secondi = Uty.ConvertToLong(CaricaImpostazioni("StoricoPosizioneGPS_LastRegistrationTime"));
        // Time gate: nothing is done until 60 seconds have passed since the time saved in
        // "StoricoPosizioneGPS_LastRegistrationTime".
        if(Uty.getTimeTotaleSecondi_int()-secondi<60) //se non e' passato almeno un minuto, non faccio nulla
        {
            AddLogService("RP SERVICE NON SERVE !");
            return;
        }

        Log.e("ServiceBackground", "Dati registrazionePosizione  lat: "+latitudine+"  lon:"+longitudine + "   acc:"+accuratezza+ "     alt:"+altitudine_dato);

        String LogMessage = "RP lat="+latitudine+" lon="+longitudine + " alt="+altitudine_dato+"  acc="+accuratezza;

        //TEST 2) POSIZIONE ANOMALA
        boolean isAnomala = isPosizioneAnomalaDaScartare();

        // -10000 in either coordinate means no fix yet; the anomaly check was run before so its
        // debug lines are written even when this fails for another reason.
        if (latitudine>-10000 && longitudine>-10000 && accuratezza<70 && (isAnomala==false))
        {
            // Field order is what CalcolaDistanzaPercorsa and CalcolaMediaAccuratezza_double read
            // back.
            String nuovoPercorso = latitudine +"#"+longitudine+"#"+altitudine_dato+ "#" +accuratezza;
            String percorsoSalvato = ServiceBackground.CaricaImpostazioni("StoricoPosizioniGPS_Percorso");
            // A track of five characters or fewer is treated as empty and replaced by the single
            // point.
            if (percorsoSalvato=="" || percorsoSalvato.length()<=5)nuovoPercorso = nuovoPercorso;
            else
                nuovoPercorso = percorsoSalvato + "@" + nuovoPercorso;
            ServiceBackground.SalvaImpostazioni("StoricoPosizioniGPS_Percorso", nuovoPercorso);

            Log.e("ServiceBackground", "Storico Percorso Nuovo: "+nuovoPercorso);
            LogMessage = "RP[S] lat="+latitudine+" lon="+longitudine + " alt="+altitudine_dato+"  acc="+accuratezza;
        }

        //LOG
        AddLogService(LogMessage);
    }


    /**
     * Rejects a point when its accuracy is above 30 m and more than three times the track average,
     * or when Uty.SpostamentoSignificativo says it did not move beyond the noise. Example: average
     * 10 m, accuracy 35 m is rejected (35 > 30 and > 30); 28 m is not.
     */
    private static boolean isPosizioneAnomalaDaScartare() {
        // Si scarta la posizione se l'accuratezza e' molto peggiore della media del percorso,
        // oppure se non si discosta dal percorso recente piu' della soglia di rumore del dispositivo.
        try {
            // Records the tick of this check.
            UltimaValutazioneAnomala = ServiceBackground.contatore;
            String percorso = CaricaImpostazioni("StoricoPosizioniGPS_Percorso");
            // Tracks under 10 characters, too short for a full point, skip both tests and are
            // accepted.
            if (percorso != null && percorso.length() >= 10) {
                double mediaAccuratezza = Uty.CalcolaMediaAccuratezza_double(percorso);
                // A zero or negative average disables this test.
                if (mediaAccuratezza > 0 && accuratezza > 30 && accuratezza > 3 * mediaAccuratezza) {
                    AddRigaDebug(String.format("(SCARTATA) ACC=%.0f > %.0f x3", accuratezza, mediaAccuratezza));
                    return true;
                }
                // A stationary point is rejected, which keeps a track from filling with points
                // while standing still.
                if (!Uty.SpostamentoSignificativo(percorso, latitudine, longitudine, accuratezza)) {
                    AddRigaDebug("(FERMO) spostamento sotto la soglia di rumore");
                    return true;
                }
            }
        } catch (Exception e) { }
        return false;
    }
    /**
     * True when more than 30 ticks have passed since the last usable position; for example
     * contatore 100 and last update 65 give 35, so paused.
     */
    private boolean isPosizioneFermaInPausa() {

        return (ServiceBackground.contatore - ServiceBackground.contatore_ultimoUpdatePosizione > 30);

    }


    /**
     * Central fix handler: sets accuracy, fetches the geoid correction, computes speed and
     * corrected altitude, records the route while recording, saves position and altitude, may
     * switch to map altitude, refreshes the widget, and stops the service when not recording.
     */
    private void AnalizzaDatiGPS(android.location.Location localizzazione) {

        Log.e("ServiceBackground", "AnalizzaDatiGPS (" + localizzazione.getAltitude() + ";" + localizzazione.getLatitude() + ";" + localizzazione.getLongitude()+"-----acc="+localizzazione.getAccuracy());
        accuratezza = localizzazione.getAccuracy();
        // eps marks fixes of 20 m or better as good enough to save a position with altitude;
        // limiteAcc gates speed, altitude and route processing.
        double eps = 20;
        int limiteAcc = 90;
        // Fast mode matches the 250 m filter of the listener, so in that mode every fix reaching
        // here passes the gate.
        if (isAcquisizioneVeloce) limiteAcc = 250;

        // Starts a background download of the EGM96 correction for this position;
        // Uty.CorrezioneEGM96 is subtracted below.
        Uty.ThreadScaricamentoCorrezioneEGM96(contesto, localizzazione.getLatitude() + "", localizzazione.getLongitude() + "");

        // Once set, the flag is not cleared in this method, so later fixes keep saving
        // "UltimaPosizioneConAlt".
        if (accuratezza <= eps) {
            isSalvaPuntoGPS = true;
        }
        if (accuratezza <= limiteAcc) {
            // The baseline only moves after a speed is computed, so short gaps add up until more
            // than 5 seconds have passed.
            if (old_time > 0) {
                double distanzaCalcolata = Uty.CalcolaDistanza(localizzazione.getLatitude(), localizzazione.getLongitude(), old_latitudine, old_longitudine);
                // Integer seconds from millisecond timestamps; a gap of 5999 ms counts as 5 and is
                // still too short.
                long deltaTempo = (localizzazione.getTime() - old_time) / 1000;
                if (deltaTempo > 5) //aggiorno solo se sono passati piu' di 5 secondi
                {
                    // Distance over seconds, times 3.6; for example 100 over 10 seconds gives 10,
                    // then 36.
                    double velocitaMS = distanzaCalcolata / deltaTempo;
                    ultima_velocita = velocitaMS * 3.6f;

                    old_latitudine = localizzazione.getLatitude();
                    old_longitudine = localizzazione.getLongitude();
                    old_time = localizzazione.getTime();
                }
            } else {
                // The first accepted fix only becomes the baseline, so no speed is computed from a
                // single point.
                if (old_time < 0) {
                    old_latitudine = localizzazione.getLatitude();
                    old_longitudine = localizzazione.getLongitude();
                    old_time = localizzazione.getTime();
                }
            }

            //ALTITUDINE GPS
            altitudine_gps = localizzazione.getAltitude();

            // A fix with altitude, bearing and speed all zero is not passed on as an ellipsoid
            // altitude.
            if (localizzazione.getAltitude()!=0 || localizzazione.getBearing()!=0 || localizzazione.getSpeed()!=0)
                DatiAltitudine.setAltitudineGpsEllissoide(altitudine_gps,0);
            // Example: raw 500 m with correzione 30 and an EGM96 correction of 47 gives 423 m,
            // before calibration is added below.
            altitudine_gps = altitudine_gps - correzione - Uty.CorrezioneEGM96;

            if (DatiAltitudine.isDebugEnable)
                Log.e("ALTIMETRO", "GPS con correzione EGM96=" + Uty.CorrezioneEGM96 + "   -> ALT=" + altitudine_gps +" ->>>>> " +DatiAltitudine.getAltitudineGps());

            if (DatiAltitudine.isDebugEnable)
                Log.e("ALTIMETRO", "SATELLITI PRESI="+nSatellitiFix+"/"+nSatelliti);

            // Published only for fixes inside limiteAcc, so poorer fixes never move the shared
            // position.
            latitudine = localizzazione.getLatitude();
            longitudine = localizzazione.getLongitude();

            //REGISTRAZIONE PERCORSO
            if (CaricaImpostazioni("RecordAbilita").equals("OK")) {

                // Exactly -10000 means no altitude source, in which case the raw fix altitude is
                // recorded instead.
                double LocAltitudine = getAltitudine();
                if (LocAltitudine==-10000) LocAltitudine = localizzazione.getAltitude(); //ALTITUDINE DA MAPPE OPPURE DA DATI GPS
                RegistraPosizionePercorso(LocAltitudine);
            }
            // Saved so AggiornaSpie can still start a weather download after a restart without a
            // fix.
            SalvaImpostazioni("UltimaPosizione",Uty.ComponiDatiPosizione(""+latitudine,""+longitudine)); //per recuperare la posizione quando parte il widget

            // Calibration is added after the route point is stored, so only the stored service
            // altitude includes it.
            altitudine_gps = altitudine_gps + ValCalibrazione;

            if (DatiAltitudine.isDebugEnable)
                Log.e("ALTIMETRO", "ALTITUDINE SALVATA="+DatiAltitudine.getAltitudineGps()+" (GPS)");
            // Read back by getAltitudine as fallback and by onSensorChanged for the sea-level
            // pressure.
            SalvaImpostazioniFloat("UltimaAltitudineService", (float)altitudine_gps);

        }

        //---UTILIZZO DATI MAPPA?
        if (CaricaImpostazioni("UtilizzaAltitudineInMappa").equals("OK")) isUtilizzaAltitudineInMappa = true;
        else isUtilizzaAltitudineInMappa = false;

        //Alternativa 2 - utilizzo se ho altitude o bearing a zero
        if (localizzazione.getAltitude()==0 && localizzazione.getBearing()==0)
        {
            //qui utilizzo mappe e quindi metto a true usa Altitudine in mappa
            isUtilizzaAltitudineInMappa = true;
        }

        // The value set here is the one the block below acts on.
        if (CaricaImpostazioni("UsaAltitudineAuto").equals("OK")) isUtilizzaAltitudineInMappa = true;
        else isUtilizzaAltitudineInMappa = false;


        //Aggiornamento
        if (isUtilizzaAltitudineInMappa)
        {
            // Starts a background lookup of the map altitude for this position, passing the
            // current speed.
            if (latitudine!=-1 && longitudine!=-1) Uty.ThreadAltitudineFFZMap(contesto, latitudine, longitudine, localizzazione.getSpeed());
            if (DatiAltitudine.isDebugEnable)
                Uty.LogAdd(contesto, "LogService", "ALTITUDINE IN MAPPA:"+DatiAltitudine.getAltitudineMappa(),true);
            //Carico dati altitudine in mappa
            float altitudine_mappa = CaricaImpostazioniFloat("AltitudineInMappa");

            // Only a stored map altitude above -10000 replaces the GPS value, plus calibration, in
            // the service altitude.
            if (altitudine_mappa>-10000) //sono inizializzato
            {
                altitudine_gps = altitudine_mappa + ValCalibrazione;
                SalvaImpostazioniFloat("UltimaAltitudineService", (float)altitudine_gps);
                if (DatiAltitudine.isDebugEnable) Log.e("ALTIMETRO", "ALTITUDINE IN MAPPA ->>>>> " + DatiAltitudine.getAltitudineMappa());
                if (DatiAltitudine.isDebugEnable) Log.e("ALTIMETRO", "ALTITUDINE SALVATA="+altitudine_gps+" (MAPPA MEM)");

            }

        }
        // Stored as "lat#lon#alt" and appended to the position history on each widget refresh
        // while recording.
        if (isSalvaPuntoGPS) {

            SalvaImpostazioni("UltimaPosizioneConAlt", latitudine + "#" + longitudine + "#" + altitudine_gps);
        }

        // The replace turns a decimal comma into a point, so "36,0" produced by some locales is
        // stored as "36.0".
        if (ultima_velocita > -1) {
            SalvaImpostazioni("UltimaVelocita", String.format("%.1f",ultima_velocita).replace(',','.'));
        }

        //--AGGIORNAMENTO WIDGET
        AggiornaWidget();

        AltitudinePrelevata = true;

        if (DatiAltitudine.isDebugEnable)
            Log.e("ALTIMETRO", "ALTITUDINE NUOVO SISTEMA->>>>> " + Uty.getAltitudine(contesto,true)+"  ("+Uty.TipoAltDebug+")");


        //STOP se non sto registrando
        if (CaricaImpostazioni("RecordAbilita").equals("OK")==false) {
            // Outside recording the service serves one refresh: it leaves the foreground, stops
            // the timer and ends after updating the widget.
            CancellaNotificationForeground();
            FermaTimer();
            stopSelf();
        }

    }

    /**
     * Prefers the live altitude from Uty.getAltitudine; when that is -10000 or lower it returns
     * the saved service altitude, which is itself -10000 if nothing was ever saved.
     */
    public static double getAltitudine() {
        double alt = Uty.getAltitudine(contesto,true);
        float altitudine_memoria = CaricaImpostazioniFloat("UltimaAltitudineService");
        if (alt>-10000) {
            if (DatiAltitudine.isDebugEnable) Log.e("ALTIMETRO", "getAltitudine() servizio ->>>>> " + alt+"  ("+Uty.TipoAltDebug+")");
            return alt;
        }
        else
        {
            if (DatiAltitudine.isDebugEnable) Log.e("ALTIMETRO", "getAltitudine() da memoria ->>>>> " + altitudine_memoria);
            return altitudine_memoria;
        }

    }

    /**
     * Parses raw NMEA: keeps valid GPRMC sentences, and from GPGGA sentences with a position takes
     * the altitude above the geoid and the geoid separation when HDOP is good.
     */
    class MyNmeaListener implements android.location.GpsStatus.NmeaListener {
        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
            try {
                // The lowercase copy lets the status and hemisphere tests match either case; only
                // sentences starting with the GP talker prefix are examined.
                String nmeaProps = nmea.toLowerCase(Locale.ENGLISH);
                // RMC status field "V" marks invalid data, so such a sentence clears the stored
                // one.
                if (nmea.startsWith("$GPRMC")) {
                    if (nmeaProps.indexOf(",v,") == -1) //valido
                        mCurRMCString = nmea;
                    else
                        mCurRMCString = null;
                }
                // A GGA sentence without a longitude hemisphere has no position and clears the
                // stored one.
                if (nmea.startsWith("$GPGGA")) {
                    if (nmeaProps.indexOf(",e,") > 0 || nmeaProps.indexOf(",w,") > 0) //valido
                    {

                        mCurGGAString = nmea;
                        Log.e("ALTIMETRO", "NMEA= " + nmea);
                        ServiceBackground.AddLogService("NMEA="+nmea);
                        // A valid GGA also counts as a position update for the pause detection.
                        contatore_ultimoUpdatePosizione = contatore;


                        //altitudine corretta !
                        String[] GGAsplit = mCurGGAString.split(",");
                        // GGA splits into 15 fields, the checksum joined to the last; field 8 is
                        // HDOP, 9 the altitude and 11 the geoid separation.
                        if (GGAsplit.length == 15) {
                            String temp_sea_level = GGAsplit[11];
                            // An empty separation field means the receiver reports no geoid
                            // correction, so the flag is cleared instead.
                            if (temp_sea_level!="" && temp_sea_level.length()>0) {
                                double altitudine_nmea_double = Uty.ConvertToDouble(GGAsplit[9]);
                                double geoid_correction_double = Uty.ConvertToDouble(GGAsplit[11]);
                                double hprec = Uty.ConvertToDouble(GGAsplit[8]);
                                // Only HDOP strictly between 0 and 5 is accepted, so 0 from an
                                // empty field and poor geometry are both skipped.
                                if (hprec>0 && hprec<5) {
                                    if (DatiAltitudine.isDebugEnable) Log.e("ALTIMETRO", "INSERITA ALTITUDINE NMEA=" + altitudine_nmea_double + " corrGeoid=" + geoid_correction_double + "   hprec=" + hprec);

                                    DatiAltitudine.setAltitudineGpsGeoide(altitudine_nmea_double, geoid_correction_double,0);
                                    DatiAltitudine.isGeoidGiaCorretto = true;
                                }
                            }
                            else
                            {
                                // Tells DatiAltitudine the altitude is not geoid-corrected yet.
                                DatiAltitudine.isGeoidGiaCorretto = false;
                            }

                        }

                        return;

                    } else
                        mCurGGAString = null;
                }
            }
            catch (Exception ee)
            {

            }
        }
    }

    /**
     * On each satellite status event recounts all visible satellites and those used in the fix
     * into the static counters shown in the debug log.
     */
    class MyGpsStatusListener implements GpsStatus.Listener {
        @Override
        public void onGpsStatusChanged(int event) {

            try {
                switch (event) {
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        // Needs fine location and the lm manager; without either the previous
                        // counts are kept.
                        if (ActivityCompat.checkSelfPermission(contesto, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && lm!=null) {
                            GpsStatus status = lm.getGpsStatus(null);
                            Iterable<GpsSatellite> sats = status.getSatellites();
                            Log.e("ALTIMETRO", "PRELEVO NUMERO SATELLITI");
                            Iterator<GpsSatellite> satI = sats.iterator();
                            // Reset before counting so the counts reflect only the current status.
                            nSatelliti = 0;
                            nSatellitiFix = 0;


                            while (satI.hasNext()) {
                                GpsSatellite gpsSatellite = satI.next();
                                nSatelliti++;
                                if (gpsSatellite.usedInFix()) nSatellitiFix++;

                            }
                        }

                        break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();

            }

        }
    }



    /**
     * Converts altitude to a needle angle: in metres one turn per 3500 m (1750 m gives 180
     * degrees) minus a small per-band correction; in feet one turn per 16000 ft (8000 ft gives 180
     * degrees).
     */
    public Bitmap ruotaImg(Bitmap bitmapOrg, double altitudine_d) {
        double inMin = 0;	// scala min
        double inMax = 3500;	// scala max
        double outMin = 0;	// angolo di rotazione min
        double outMax = 360;	// angolo di rotazione max

        double alt = altitudine_d; //altitudine_pressione

        // Linear mapping of 0 to 3500 onto 0 to 360 degrees; angles above 360 simply rotate
        // further.
        double angolo = (alt - inMin) * (outMax - outMin) / (inMax - inMin) + outMin;
        float angolo_f = (float) angolo;


        float rotation = angolo_f;

        // In feet mode the metric angle and corrections are not used.
        if (CaricaImpostazioni("UnitaMisuraAltitudine").equals("ft")) {


            float alt_feet = Uty.ConvertiMetriInFeet((float) alt);
            // Example: 1000 m is about 3281 ft, giving about 73.8 degrees.
            rotation = alt_feet * 360.0f / 16000.0f;
        } else {

            //REINIZIALIZZAZIONE SE ALT > 3500m
            if (alt > 3500) alt = alt - 3500f;


            // The band is chosen on alt after subtracting 3500, while the angle keeps the full
            // altitude: 4000 m gives about 411.4 degrees, falls in the 380 to 700 band and becomes
            // about 410.2. From 2050 m up there is no correction.
            if (alt < 380) angolo_f = angolo_f - 0.7f;
            if (alt >= 380 && alt < 700) angolo_f = angolo_f - 1.2f;
            if (alt >= 700 && alt < 1500) angolo_f = angolo_f - 1.5f;
            if (alt >= 1500 && alt < 1800) angolo_f = angolo_f - 1.0f;
            if (alt >= 1800 && alt < 2050) angolo_f = angolo_f - 0.7f;


            rotation = angolo_f;
        }


        // The rotated image is cropped back to the original size so the widget needle keeps its
        // size.
        return ruotaLancetta(rotation, bitmapOrg);
    }


    /**
     * Rotates the needle bitmap and cuts a centred square with the original width; the source must
     * be square, since the same offset is used for both axes.
     */
    private Bitmap ruotaLancetta(float grado, Bitmap bitmapOrg) {
        int width = bitmapOrg.getWidth();

        Matrix matrix = new Matrix();
        matrix.postRotate(grado, 0,0);
        // createBitmap with a rotation grows the canvas to the rotated bounds, so a 100x100 image
        // at 45 degrees becomes about 141x141 and the crop starts at 20,20.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
        //togliere bordi -----
        int x = (rotatedBitmap.getWidth()/2)-(width/2);
        //-------

        return Bitmap.createBitmap(rotatedBitmap,x,x,width,width);
    }
}
