/*
 * Main screen fragment: it shows the current altitude, the fix accuracy and the satellite counts,
 * opens the other screens, and keeps the skin, unit and keep-screen-on settings. While resumed it
 * registers location, GNSS status, NMEA and pressure listeners that write into its static fields
 * and into DatiAltitudine. A one-second timer reads Uty.getAltitudine, adds the saved calibration
 * and redraws; onPause stops both the timer and the listeners. It also hosts the static SETTINGS
 * accessors and permission helpers used across the app, which need contesto to be set first.
 */
package com.jalranor.altimetro;

import prinerel.sdk.PrineRelInterstitial;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * Schermata principale (MAIN_FRAGMENT): altitudine corrente, stato GPS, pulsanti verso le altre
 * schermate e le impostazioni della schermata. Tiene i listener di posizione, GNSS, NMEA e
 * barometro che alimentano i campi statici e DatiAltitudine.
 */
public class MainActivity extends Fragment {

    /**
     * Must be set before the settings helpers run; without it each helper catches the failure and
     * returns "" or 0, or saves nothing.
     */
    public static Context contesto;
    public static MainActivity instance;

    public static int ScreenWidth = 0;
    public static boolean SempreAttivo = false;

    /**
     * -1 in both latitude and longitude means no position yet; they change only for fixes within
     * the accuracy limit of AnalizzaDatiGPS. altitudine holds the calibrated value last shown, or
     * -1.
     */
    public static double latitudine = -1;
    public static double longitudine = -1;
    public static double accuratezza = 0;
    public static double altitudine = -1;
    public static boolean isGPSEnabled = false;

    /**
     * Filled by the GNSS callback: satellites seen and satellites used in the fix.
     */
    public static int nSatelliti = 0;
    public static int nSatellitiFix = 0;
    public static GnssStatus StatoSatelliti = null;

    /**
     * Last GGA sentence that carried an east or west longitude field, or empty.
     */
    public static String mCurGGAString = "";
    public static double DEBUG_Altitudine_GPS_Location = 0;
    public static double DEBUG_Altitudine_NMEA = 0;

    /**
     * Latest barometer reading in hPa and the first one seen by this process, with 0 meaning none
     * yet.
     */
    public static double pressure_value = 0;
    public static double pressure_value_Congelato = 0;
    public static long debug_time_diff = 0;

    /**
     * aggiornaCalibrazione asks the next timer tick to reload ValoreCalibrazione from SETTINGS;
     * the tick then clears it.
     */
    public static boolean aggiornaCalibrazione = false;
    public static boolean isUtilizzaPressione = false;
    public static boolean isUtilizzaAltitudineInMappa = false;
    public static boolean isAutomaticSave = false;

    /**
     * Metres added to every altitude shown; read in onCreate and again whenever
     * aggiornaCalibrazione is raised.
     */
    private static float ValCalibrazione = 0;
    private static final int CODICE_PERMESSO_NOTIFICHE = 33;
    private static final int CODICE_PERMESSO_MEMORIA = 28;

    private View view;
    private boolean isDarkMode = false;

    /**
     * Main-thread handler that drives the one-second redraw; aggiornaSchermo is the runnable
     * currently scheduled, or null when stopped.
     */
    private final Handler handlerTimer = new Handler(Looper.getMainLooper());
    private Runnable aggiornaSchermo;

    private LocationManager mLocationManager;
    private SensorManager mSensorManager;
    /**
     * Guards against registering the location listeners twice; CloseGps resets it.
     */
    private boolean isGpsAvviato = false;

    /**
     * File the camera writes into, kept in a field because the TakePicture result reports only
     * success or failure.
     */
    private Uri fotoUri;
    private ActivityResultLauncher<String> permessoFotocamera;
    private ActivityResultLauncher<Uri> scattaFoto;
    private ActivityResultLauncher<String> scegliFoto;

//----------------------------[IMPOSTAZIONI]---------------------------------

    public static String CaricaImpostazioni(String key) {
        // Every setting is a string in the private SETTINGS file; a missing key gives "".
        try {
            SharedPreferences settings = contesto.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            return settings.getString(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    public static void SalvaImpostazioni(String key, String value) {
        try {
            SharedPreferences settings = contesto.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, value);
            // commit writes synchronously, so the value is stored before the method returns;
            // failures are swallowed.
            editor.commit();
        } catch (Exception e) {}
    }

    public static float CaricaImpostazioniFloat(String key) {
        try {
            SharedPreferences settings = contesto.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            // Float settings default to 0, so an unset calibration adds nothing.
            return settings.getFloat(key, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    public static void SalvaImpostazioniFloat(String key, float value) {
        try {
            SharedPreferences settings = contesto.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat(key, value);
            editor.commit();
        } catch (Exception e) {}
    }

//----------------------------[PERMESSI]---------------------------------

    public static void ChiediPermessi(String[] permessi, int codice) {
        try {
            // Requests go through MainPage.activity, so their results arrive in that activity's
            // permission callback with the given code.
            ActivityCompat.requestPermissions(MainPage.activity, permessi, codice);
        } catch (Exception e) {}
    }

    private static boolean Concesso(String permesso) {
        try {
            return ActivityCompat.checkSelfPermission(contesto, permesso) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

    // true solo con FINE + COARSE (+ BACKGROUND da Android 10), come ServiceBackground.isPermessiGpsOk;
    // altrimenti chiede il primo permesso mancante e restituisce false
    public static boolean RichiediPermessoPosizioneSeManca() {
        // Example: on Android 10 or later with fine and coarse granted but not background, it asks
        // only for background location and returns false; the caller has to try again after the
        // grant.
        if (Concesso(Manifest.permission.ACCESS_FINE_LOCATION) && Concesso(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Concesso(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                return true;
            ChiediPermessi(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, tutorial.REQUEST_CODE_PERMISSIONS_BACKGROUND);
            return false;
        }
        ChiediPermessi(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, tutorial.REQUEST_CODE_PERMISSIONS_FOREGROUND);
        return false;
    }

    public static void RichiediPermessiPostNotification() {
        // The notification permission exists only from API 33; below that nothing is asked.
        if (Build.VERSION.SDK_INT >= 33 && !Concesso(Manifest.permission.POST_NOTIFICATIONS))
            ChiediPermessi(new String[]{Manifest.permission.POST_NOTIFICATIONS}, CODICE_PERMESSO_NOTIFICHE);
    }

    // da Android 10 la memoria dell'app non richiede permessi
    public static boolean CheckPermissionsStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true;
        if (Concesso(Manifest.permission.WRITE_EXTERNAL_STORAGE)) return true;
        ChiediPermessi(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CODICE_PERMESSO_MEMORIA);
        return false;
    }

//----------------------------[CICLO DI VITA]---------------------------------

    public MainActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance points at the live fragment until onDestroy, which clears it only if no newer
        // instance has replaced it.
        instance = this;
        // The persisted flags are read into the static fields once per creation.
        ScreenWidth = getResources().getDisplayMetrics().widthPixels;

        SempreAttivo = CaricaImpostazioni("SempreAttivo").equals("OK");
        isUtilizzaPressione = CaricaImpostazioni("UtilizzaPressione").equals("OK");
        isUtilizzaAltitudineInMappa = CaricaImpostazioni("UtilizzaAltitudineInMappa").equals("OK");
        ValCalibrazione = CaricaImpostazioniFloat("ValoreCalibrazione");

        // The result launchers are registered in onCreate because activity-result registration
        // must happen before the fragment is started.
        permessoFotocamera = registerForActivityResult(new ActivityResultContracts.RequestPermission(), concesso -> {
            if (concesso) AvviaFotocamera();
        });
        // TakePicture yields a Boolean success flag; on true the photo is read back from fotoUri.
        scattaFoto = registerForActivityResult(new ActivityResultContracts.TakePicture(), riuscito -> {
            if (riuscito != null && riuscito) ApriFoto(fotoUri);
        });
        scegliFoto = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri != null) ApriFoto(uri);
        });

        // sopra il callback del FragmentManager: con lo stack vuoto apre Exit, altrimenti lascia fare il pop
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // With nothing above the main screen, back opens the exit confirmation; otherwise
                // this callback is disabled for one dispatch so the next callback, the fragment
                // manager's pop, handles it, and is then enabled again.
                if (getParentFragmentManager().getBackStackEntryCount() == 0) {
                    ((MainPage) requireActivity()).openFragmentAboveMain(new Exit(), "EXIT");
                } else {
                    setEnabled(false);
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        // Both run once per fragment creation, not on each resume.
        CaricaInterstiziali();
        ProgrammaNotificaSettimanale();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_fragment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        view = requireView();

        RenderizzaGraficaInBaseASkin();
        ApplicaSempreAttivo();
        InizializzaEventi();

        // Until Tutorial is "OK" the wizard is shown; in either case
        // MainPage.SegnalaWizardCompletato runs once it is done, directly here when it was already
        // completed.
        if (!CaricaImpostazioni("Tutorial").equals("OK")) {
            // come MainPage.ApriPercorsiSeRichiesto: l'apertura parte dopo la creazione della schermata
            view.post(new Runnable() {
                @Override
                public void run() {
                    // This runs posted after view creation, so it checks again that the fragment
                    // is still added and the activity is not finishing before starting a
                    // transaction.
                    if (!isAdded() || requireActivity().isFinishing()) return;
                    FragmentManager fm = getParentFragmentManager();
                    // A TUTORIAL fragment already present was restored; opening another would
                    // stack a second wizard, so instead it waits until the back stack no longer
                    // holds that tag, then signals and removes its listener.
                    if (fm.findFragmentByTag("TUTORIAL") != null) {
                        // wizard ripristinato dopo una ricreazione: la sua chiusura deve ancora sbloccare il consenso
                        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                            @Override
                            public void onBackStackChanged() {
                                if (fm.findFragmentByTag("TUTORIAL") != null) return;
                                fm.removeOnBackStackChangedListener(this);
                                MainPage.SegnalaWizardCompletato();
                            }
                        });
                        return;
                    }
                    ((MainPage) requireActivity()).openFragmentAboveMain(new tutorial(), "TUTORIAL", () -> MainPage.SegnalaWizardCompletato());
                }
            });
        } else {
            MainPage.SegnalaWizardCompletato();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners start first, then the timer, whose first tick runs at once; onPause stops the
        // timer before unregistering, and CloseGps resets isGpsAvviato so the next resume
        // registers again.
        AvviaGPS();
        AvviaSensore();
        AvviaTimer();
    }

    @Override
    public void onPause() {
        FermaTimer();
        CloseGps();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        FermaTimer();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

//----------------------------[GRAFICA]---------------------------------

    private void RenderizzaGraficaInBaseASkin() {
        RelativeLayout LLTotaleScreen = view.findViewById(R.id.LLTotaleScreen);
        LinearLayout LLBarraTop = view.findViewById(R.id.LLBarraTop);
        String colore;

        // isDarkMode is set together with the colours; the chosen colour is then applied to every
        // view in the list below, each cast to TextView, which Button and CheckBox extend.
        if (CaricaImpostazioni("SkinSport").equals("OK")) {
            LLTotaleScreen.setBackgroundResource(R.drawable.sfondo4);
            LLBarraTop.setBackgroundColor(Color.parseColor("#88000000"));
            colore = "#FFFFFF";
            isDarkMode = true;
        } else {
            LLTotaleScreen.setBackgroundResource(R.drawable.sfondo3);
            LLBarraTop.setBackgroundColor(Color.parseColor("#88FFFFFF"));
            colore = "#333333";
            isDarkMode = false;
        }

        int[] testi = {R.id.textView3, R.id.TWAltitudine, R.id.TWAccuratezza, R.id.TWStatoGps,
                R.id.buttAndamento, R.id.buttListaPercorsi, R.id.buttMappa, R.id.buttScattaFoto, R.id.buttScegliFoto,
                R.id.buttInfo, R.id.buttSmsSend, R.id.buttSmsSetting, R.id.buttAbbonamento, R.id.buttVota,
                R.id.chkSkinSport, R.id.chkUnitaFeet, R.id.chkSempreAttivo};
        for (int id : testi) {
            ((TextView) view.findViewById(id)).setTextColor(Color.parseColor(colore));
        }
    }

    private void ApplicaSempreAttivo() {
        // FLAG_KEEP_SCREEN_ON holds only while this window is visible; clearing it brings back the
        // normal screen timeout.
        if (SempreAttivo) requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else              requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void ApriSchermata(Fragment fragment, String tag) {
        ((MainPage) requireActivity()).openFragmentAboveMain(fragment, tag);
    }

    public void InizializzaEventi() {
        // andamento opens with isMappaInMemoria reset, and the map receives the current position,
        // -1,-1 if none, through its static fields before opening.
        view.findViewById(R.id.buttAndamento).setOnClickListener(v -> {
            andamento.isMappaInMemoria = false;
            ApriSchermata(new andamento(), "ANDAMENTO");
        });
        view.findViewById(R.id.buttListaPercorsi).setOnClickListener(v -> ApriSchermata(new ListaPercorsi(), "LISTA_PERCORSI"));
        view.findViewById(R.id.buttMappa).setOnClickListener(v -> {
            MappaOsm.latitudineMap = latitudine;
            MappaOsm.longitudineMap = longitudine;
            ApriSchermata(new MappaOsm(), "MAPPA_OSM");
        });
        view.findViewById(R.id.buttScattaFoto).setOnClickListener(v -> {
            if (Concesso(Manifest.permission.CAMERA)) AvviaFotocamera();
            else permessoFotocamera.launch(Manifest.permission.CAMERA);
        });
        view.findViewById(R.id.buttScegliFoto).setOnClickListener(v -> scegliFoto.launch("image/*"));
        view.findViewById(R.id.buttInfo).setOnClickListener(v -> ApriSchermata(new info(), "INFO"));
        view.findViewById(R.id.buttSmsSend).setOnClickListener(v -> {
            // The SMS screen opens only when the permission is already granted; otherwise this tap
            // only asks for it and the user must tap again.
            if (Concesso(Manifest.permission.SEND_SMS)) ApriSchermata(new SmsSend(), "SMS_SEND");
            else ChiediPermessi(new String[]{Manifest.permission.SEND_SMS}, 994);
        });
        view.findViewById(R.id.buttSmsSetting).setOnClickListener(v -> ApriSchermata(new SmsSetting(), "SMS_SETTING"));
        view.findViewById(R.id.buttAbbonamento).setOnClickListener(v -> ApriSchermata(Abbonamento.newInstance(), "ABBONAMENTO"));
        view.findViewById(R.id.buttVota).setOnClickListener(v -> startActivity(new Intent(requireContext(), vote.class)));

        CheckBox chkSkin = view.findViewById(R.id.chkSkinSport);
        chkSkin.setChecked(CaricaImpostazioni("SkinSport").equals("OK"));
        chkSkin.setOnCheckedChangeListener((CompoundButton b, boolean attivo) -> {
            // The skin change repaints at once; the unit change below redraws through
            // AggiornaSchermo without waiting for the next tick.
            SalvaImpostazioni("SkinSport", attivo ? "OK" : "");
            RenderizzaGraficaInBaseASkin();
        });

        CheckBox chkFeet = view.findViewById(R.id.chkUnitaFeet);
        chkFeet.setChecked(CaricaImpostazioni("UnitaMisuraAltitudine").equals("ft"));
        chkFeet.setOnCheckedChangeListener((CompoundButton b, boolean attivo) -> {
            SalvaImpostazioni("UnitaMisuraAltitudine", attivo ? "ft" : "m");
            AggiornaSchermo();
        });

        CheckBox chkSempreAttivo = view.findViewById(R.id.chkSempreAttivo);
        chkSempreAttivo.setChecked(SempreAttivo);
        chkSempreAttivo.setOnCheckedChangeListener((CompoundButton b, boolean attivo) -> {
            SalvaImpostazioni("SempreAttivo", attivo ? "OK" : "");
            SempreAttivo = attivo;
            ApplicaSempreAttivo();
        });
    }

//----------------------------[TIMER]---------------------------------

    private void AvviaTimer() {
        // Stopping first keeps a single runnable queued even if AvviaTimer is called twice in a
        // row.
        FermaTimer();
        aggiornaSchermo = new Runnable() {
            @Override
            public void run() {
                AggiornaSchermo();
                // Reschedules itself after each run, so the redraw repeats every second until
                // FermaTimer removes it.
                handlerTimer.postDelayed(this, 1000);
            }
        };
        handlerTimer.post(aggiornaSchermo);
    }

    public void FermaTimer() {
        if (aggiornaSchermo != null) {
            handlerTimer.removeCallbacks(aggiornaSchermo);
            aggiornaSchermo = null;
        }
    }

    private void AggiornaSchermo() {
        // A tick that arrives after the view is gone does nothing.
        if (!isAdded() || view == null) return;

        if (aggiornaCalibrazione) {
            ValCalibrazione = CaricaImpostazioniFloat("ValoreCalibrazione");
            aggiornaCalibrazione = false;
        }
        // il permesso di posizione puo' arrivare dopo (tutorial, andamento)
        if (!isGpsAvviato) AvviaGPS();
        // Registration is retried on each tick, so location starts within about a second of the
        // permission being granted on another screen.
        try {
            // Throws when AvviaGPS never obtained a LocationManager; the catch then reports GPS as
            // off.
            isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            isGPSEnabled = false;
        }

        boolean isFeet = CaricaImpostazioni("UnitaMisuraAltitudine").equals("ft");
        String unita = isFeet ? "ft" : "m";

        // Uty.getAltitudine returns -10000 or less when no source is available; the screen then
        // shows dashes and altitudine becomes -1.
        double alt = Uty.getAltitudine(null, false);
        TextView TWAltitudine = view.findViewById(R.id.TWAltitudine);
        if (alt <= -10000) {
            altitudine = -1;
            TWAltitudine.setText("---- " + unita);
        } else {
            // Example: a source altitude of 512.4 m with calibration -12 gives altitudine 500.4,
            // shown by "%.0f" as "500 m", or first converted to feet and rounded the same way.
            altitudine = alt + ValCalibrazione;
            double mostrata = isFeet ? Uty.ConvertiMetriInFeet((float) altitudine) : altitudine;
            TWAltitudine.setText(String.format("%.0f %s", mostrata, unita));
        }

        String precisione;
        // Accuracy is shown only once a position exists, with one decimal, in the unit chosen
        // above.
        if (latitudine == -1 && longitudine == -1) precisione = "----";
        else if (isFeet) precisione = String.format("(+/-) %.1f ft", Uty.ConvertiMetriInFeet((float) accuratezza));
        else             precisione = String.format("(+/-) %.1f m", (float) accuratezza);
        ((TextView) view.findViewById(R.id.TWAccuratezza)).setText(getString(R.string.MainPrecisione, precisione));

        ((TextView) view.findViewById(R.id.TWStatoGps)).setText(getString(R.string.MainStatoGps,
                isGPSEnabled ? "ON" : "off", "" + nSatellitiFix, "" + nSatelliti));
    }

//----------------------------[GPS E SENSORI]---------------------------------

    private final LocationListener locationListener = new LocationListener() {
        @Override public void onLocationChanged(Location location) { AnalizzaDatiGPS(location); }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
    };

    /**
     * Counts are recomputed from the whole status on each callback; usedInFix marks the satellites
     * that contribute to the current fix.
     */
    private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            StatoSatelliti = status;
            int fix = 0;
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.usedInFix(i)) fix++;
            }
            nSatelliti = status.getSatelliteCount();
            nSatellitiFix = fix;
        }
    };

    private final OnNmeaMessageListener nmeaListener = (message, timestamp) -> AnalizzaNmea(message);

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() != Sensor.TYPE_PRESSURE) return;
            // Each reading updates both these statics and DatiAltitudine; the frozen values are
            // set only on the first reading, recognised by their markers 0 and -10000.
            float Pressione = event.values[0];
            pressure_value = Pressione;
            if (pressure_value_Congelato == 0) pressure_value_Congelato = Pressione;

            DatiAltitudine.setPressioneSensorePressione(Pressione);
            if (DatiAltitudine.PressioneCongelata == -10000) DatiAltitudine.PressioneCongelata = Pressione;
            DatiAltitudine.PressioneCorrente = Pressione;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    private void AvviaGPS() {
        if (isGpsAvviato || getContext() == null) return;
        mLocationManager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        // Returns without setting isGpsAvviato when fine location is missing, so the next timer
        // tick tries again.
        if (!Concesso(Manifest.permission.ACCESS_FINE_LOCATION)) return;
        isGpsAvviato = true;
        Handler handler = new Handler(Looper.getMainLooper());

        // Network and GPS providers feed the same listener every second with no distance
        // threshold; each registration has its own try so a missing provider does not block the
        // others.
        try {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener, Looper.getMainLooper());
        } catch (Exception e) {}
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener, Looper.getMainLooper());
        } catch (Exception e) {}
        try {
            // GNSS status and NMEA callbacks are delivered through a main-looper handler, so these
            // statics are written on the UI thread.
            mLocationManager.registerGnssStatusCallback(gnssCallback, handler);
        } catch (Exception e) {}
        try {
            mLocationManager.addNmeaListener(nmeaListener, handler);
        } catch (Exception e) {}
    }

    private void AvviaSensore() {
        try {
            mSensorManager = (SensorManager) requireContext().getSystemService(Context.SENSOR_SERVICE);
            Sensor sensore = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            // Devices without a barometer register nothing here.
            if (sensore != null) mSensorManager.registerListener(sensorListener, sensore, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {}
    }

    public void CloseGps() {
        try {
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(locationListener);
                mLocationManager.unregisterGnssStatusCallback(gnssCallback);
                mLocationManager.removeNmeaListener(nmeaListener);
            }
        } catch (Exception e) {}
        try {
            if (mSensorManager != null) mSensorManager.unregisterListener(sensorListener);
        } catch (Exception e) {}
        // Resetting the guard lets the next AvviaGPS register everything again.
        isGpsAvviato = false;
    }

    // come ServiceBackground.AnalizzaDatiGPS per la parte che alimenta DatiAltitudine e Uty
    private void AnalizzaDatiGPS(Location localizzazione) {
        // Fixes with accuracy of 250 m or worse are dropped. Others update the accuracy shown and
        // trigger the EGM96 download, but the position and GPS altitude change only within 90 m,
        // or 250 m with AcquisizioneVeloce. Example: a 120 m fix updates accuratezza but not
        // latitude and longitude unless AcquisizioneVeloce is "OK".
        if (localizzazione.getAccuracy() >= 250) return;

        accuratezza = localizzazione.getAccuracy();
        int limiteAcc = 90;
        if (CaricaImpostazioni("AcquisizioneVeloce").equals("OK")) limiteAcc = 250;

        Uty.ThreadScaricamentoCorrezioneEGM96(contesto, localizzazione.getLatitude() + "", localizzazione.getLongitude() + "");

        if (accuratezza <= limiteAcc) {
            DEBUG_Altitudine_GPS_Location = localizzazione.getAltitude();
            // A location whose altitude, bearing and speed are all zero is treated as carrying no
            // altitude and leaves the stored one unchanged.
            if (localizzazione.getAltitude() != 0 || localizzazione.getBearing() != 0 || localizzazione.getSpeed() != 0)
                DatiAltitudine.setAltitudineGpsEllissoide(localizzazione.getAltitude(), 0);

            latitudine = localizzazione.getLatitude();
            longitudine = localizzazione.getLongitude();
        }

        // With UsaAltitudineAuto on, the map altitude lookup uses the last accepted position,
        // which may be older than this fix.
        if (CaricaImpostazioni("UsaAltitudineAuto").equals("OK")) {
            if (latitudine != -1 && longitudine != -1) Uty.ThreadAltitudineFFZMap(contesto, latitudine, longitudine, localizzazione.getSpeed());
        }
    }

    // come ServiceBackground.MyNmeaListener, anche per $GNGGA
    private void AnalizzaNmea(String nmea) {
        try {
            // Only GGA sentences with the $GPGGA or $GNGGA prefix are used.
            if (!nmea.startsWith("$GPGGA") && !nmea.startsWith("$GNGGA")) return;
            String nmeaProps = nmea.toLowerCase(Locale.ENGLISH);
            // A GGA without an E or W longitude field is treated as having no position, and the
            // saved sentence is cleared.
            if (nmeaProps.indexOf(",e,") < 0 && nmeaProps.indexOf(",w,") < 0) {
                mCurGGAString = "";
                return;
            }
            mCurGGAString = nmea;

            String[] GGAsplit = nmea.split(",");
            // A complete GGA splits into 15 fields: 8 is the horizontal dilution, 9 the altitude
            // above mean sea level, 11 the geoid separation. Example: dilution 0.9, altitude 545.4
            // and separation 47.8 store 545.4 and mark it already corrected; a dilution of 6
            // leaves the stored values and the flag as they were.
            if (GGAsplit.length == 15) {
                if (GGAsplit[11].length() > 0) {
                    double altitudine_nmea_double = Uty.ConvertToDouble(GGAsplit[9]);
                    double geoid_correction_double = Uty.ConvertToDouble(GGAsplit[11]);
                    double hprec = Uty.ConvertToDouble(GGAsplit[8]);
                    DEBUG_Altitudine_NMEA = altitudine_nmea_double;
                    if (hprec > 0 && hprec < 5) {
                        DatiAltitudine.setAltitudineGpsGeoide(altitudine_nmea_double, geoid_correction_double, 0);
                        DatiAltitudine.isGeoidGiaCorretto = true;
                    }
                } else {
                    // An empty separation field makes DatiAltitudine fall back to the ellipsoid
                    // altitude with its own corrections.
                    DatiAltitudine.isGeoidGiaCorretto = false;
                }
            }
        } catch (Exception e) {}
    }

//----------------------------[FOTO]---------------------------------

    private void AvviaFotocamera() {
        try {
            File cartella = new File(requireContext().getExternalFilesDir(null), "Pictures");
            cartella.mkdirs();
            // Every shot reuses the same file name, so each photo replaces the last; the authority
            // must match the FileProvider declared for the package.
            File file = new File(cartella, "scatto_altimetro.jpg");
            fotoUri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".fileprovider", file);
            scattaFoto.launch(fotoUri);
        } catch (Exception e) {
            SalvaImpostazioni("eccezione", "AvviaFotocamera:" + e.toString());
        }
    }

    private void ApriFoto(Uri uri) {
        // The bitmap reaches instantfoto through a static field set before its screen opens.
        Bitmap bitmap = DecodificaRidotta(requireContext(), uri, 2000);
        if (bitmap == null) return;
        instantfoto.immagine_foto = bitmap;
        ApriSchermata(new instantfoto(), "INSTANTFOTO");
    }

    // inSampleSize a potenze di 2 finche' la larghezza non rientra in dimensioneMassima, poi raddrizza secondo l'exif
    private static Bitmap DecodificaRidotta(Context context, Uri uri, int dimensioneMassima) {
        try {
            BitmapFactory.Options opzioniMisura = new BitmapFactory.Options();
            opzioniMisura.inJustDecodeBounds = true;
            try (InputStream flusso = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(flusso, null, opzioniMisura);
            }
            // Example: a 6000-pixel-wide image with limit 2000 tests 6000, 3000, then 1500, so
            // inSampleSize becomes 4 and the result is about 1500 pixels wide; height is not
            // considered.
            int campione = 1;
            while (opzioniMisura.outWidth / campione > dimensioneMassima) campione *= 2;

            BitmapFactory.Options opzioniCarico = new BitmapFactory.Options();
            opzioniCarico.inSampleSize = campione;
            Bitmap bitmap;
            try (InputStream flusso = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(flusso, null, opzioniCarico);
            }
            // A failed decode, an I/O error or running out of memory all give null, which ApriFoto
            // treats as nothing to open.
            if (bitmap == null) return null;
            return Uty.RaddrizzaSecondoExif(context, uri, bitmap);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

//----------------------------[PUBBLICITA' E NOTIFICHE]---------------------------------

    private void CaricaInterstiziali() {
        // Interstitials load only for free users and when Uty.getTipoCircuitoADV(11) returns 2;
        // andamento and MappaPercorso each get their own instance in a static field.
        if (MainPage.isFree && Uty.getTipoCircuitoADV(11) == 2) {
            andamento.INTERSTITIAL_CAMBIOPAGINA = new PrineRelInterstitial(requireActivity(), PrineRel_Settings.FULLSCREEN_ZONE_CAMBIOPAGINA);
            andamento.INTERSTITIAL_CAMBIOPAGINA.load();
            MappaPercorso.INTERSTITIAL_CAMBIOPAGINA = new PrineRelInterstitial(requireActivity(), PrineRel_Settings.FULLSCREEN_ZONE_CAMBIOPAGINA);
            MappaPercorso.INTERSTITIAL_CAMBIOPAGINA.load();
        }
    }

    /**
     * Destroys and clears both interstitials so a subscriber gets none; those never loaded are
     * skipped.
     */
    public void ScaricaInterstizialiPerAbbonamento() {
        if (andamento.INTERSTITIAL_CAMBIOPAGINA != null) {
            andamento.INTERSTITIAL_CAMBIOPAGINA.destroy();
            andamento.INTERSTITIAL_CAMBIOPAGINA = null;
        }
        if (MappaPercorso.INTERSTITIAL_CAMBIOPAGINA != null) {
            MappaPercorso.INTERSTITIAL_CAMBIOPAGINA.destroy();
            MappaPercorso.INTERSTITIAL_CAMBIOPAGINA = null;
        }
    }

    // le richieste di WeeklyNotificationWorker portano come tag il nome della classe
    private void ProgrammaNotificaSettimanale() {
        try {
            final Context ctx = requireContext().getApplicationContext();
            // Looks up the weekly notification work by tag; if any is enqueued or running nothing
            // is scheduled, otherwise scheduleNext10AM_7g queues one, so repeated creations do not
            // stack duplicates.
            final ListenableFuture<List<WorkInfo>> futuro = WorkManager.getInstance(ctx).getWorkInfosByTag(WeeklyNotificationWorker.class.getName());
            futuro.addListener(() -> {
                try {
                    for (WorkInfo w : futuro.get()) {
                        if (w.getState() == WorkInfo.State.ENQUEUED || w.getState() == WorkInfo.State.RUNNING) return;
                    }
                    WeeklyNotificationWorker.scheduleNext10AM_7g(ctx);
                } catch (Exception e) {}
            }, ContextCompat.getMainExecutor(ctx));
        } catch (Exception e) {}
    }
}
