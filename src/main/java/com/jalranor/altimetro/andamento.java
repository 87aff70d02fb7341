/*
 * Shows a route's altitude data, either the one the background service is recording or a saved one
 * held in the public static fields, as horizontally scrolled pages: a map, a statistics box,
 * altitude and speed charts and optional photo pages. onViewCreated builds everything once, in an
 * order where the skin sets isDarkMode before any view is created and AggiornaDatiRealTime fills
 * the static route strings before the charts, map and labels read them. While recording is on, a
 * one-second Timer posts to the main thread to reload data, refresh labels and redraw charts and
 * map every fifteen ticks. The start and stop buttons reset stored values and send actions to
 * ServiceBackground.
 */
package com.jalranor.altimetro;

import prinerel.sdk.PrineRelInterstitial;

import android.animation.Animator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.text.DecimalFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * The static fields are shared by every instance and read or set by other screens. They outlive
 * the fragment, so values from an earlier visit stay in place until the next AggiornaDatiRealTime
 * overwrites them.
 */
public class andamento  extends Fragment {

    private View view;
    /**
     * Set by AggiungiFotoDelPercorso. It is emptied while a recording is running and is otherwise
     * looked up from the route id, then passed to GalleriaFoto.PreparaDati.
     */
    public static   String TipoPercorso  = "";

    /**
     * Elevation totals in metres. In live mode they are loaded from stored settings by
     * AggiornaDatiRealTime; StampaDatiStatisticiSchermata converts them to feet only for display.
     */
    public static float AltitudineGain          = 0;
    public static float AltitudineLoss          = 0;
    /**
     * Seconds spent moving (TempoEffettivo) and seconds in total (TempoTotale). Their ratio gives
     * the activity percentage, and TempoEffettivo divided by 3600 gives the hours used for the
     * average speed.
     */
    public static float TempoEffettivo          = 0;
    public static float TempoTotale                = 0;
    /**
     * Written only by the altitude branch of Normalizza, as the last altitude value minus the
     * first.
     */
    public static float AltitudineDiffPartenzaArrivo         = 0;
    /**
     * Route points separated by '@', each point as "lat#lon#alt". DisegnaPuntiPercorso parses this
     * format, and the map button and isDatiCiSono test its length.
     */
    public static String StoricoPosizioniGPS_Percorso = "";
    /**
     * Altitude samples as integers separated by '#', in step with ServiceStoricoAltitudineTime,
     * whose entries are "HH:mm" times separated by '#'. The times also serve as the x-axis labels
     * of both charts.
     */
    public static String ServiceStoricoAltitudine = "";
    public static String ServiceStoricoAltitudineTime = "";
    /**
     * Speed samples as decimals separated by '@', one per time entry in
     * ServiceStoricoAltitudineTime.
     */
    public static String StoricoVelocita                        = "";



    /**
     * Name, date and drawable resource id of a saved route. AggiornaDatiRealTime shows them in
     * LLBoxPercorsoCaricato when the saved-route mode is active.
     */
    public static String PercorsoMem_Nome = "";
    public static String PercorsoMem_Data = "";
    public static int PercorsoMem_icona = 0;
    /**
     * Together with the "RecordAbilita" setting equal to "NO", this flag selects the saved-route
     * mode in every Get_ accessor and in AggiornaDatiRealTime. When it is false, data always comes
     * from stored settings.
     */
    public static boolean isMappaInMemoria = false;
    /**
     * X-axis labels for both charts. It is replaced only when the time string contains '#', so
     * otherwise the labels from the previous load are kept.
     */
    private static String[] LegendaElement;

    private AdView adViewFB;

    /**
     * Id of the saved route in memory. A value of -1 or less means none, and
     * AggiungiFotoDelPercorso then uses the in-progress photos instead.
     */
    public static int  IdPercorsoCaricato = -1;
    /**
     * State for the stopped-service check in VerificaSeRisparmioEnergeticoAttivo: consecutive
     * ticks without change, the last total seconds seen (-1 means none yet), and the resulting
     * flag.
     */
    private static int contatore_tempofermo = 0;
    private static float SecondiTotali_old = -1;
    private static boolean isServizioSpento = false;

    /**
     * Created in InizializzaSchermo. CaricaMappa, DisegnaPuntiPercorso and PulisciMappa
     * dereference it, so they must run after the screen is built.
     */
    MapView map = null;
    /**
     * All three are rebuilt on every DisegnaPuntiPercorso call from the current
     * StoricoPosizioniGPS_Percorso.
     */
    private ArrayList<GeoPoint> pathPoints;
    private Polyline polyline ;
    private Polyline polylineBordo ;
    /**
     * Per instance, so each new view of this screen zooms to level 17 once and then leaves the
     * user's zoom alone.
     */
    private boolean isZoomFatto = false;
    /**
     * Set to the number of '@'-separated elements in the last drawn track, skipped entries
     * included.
     */
    public static int ultimoIndice_Percorso = 0;
    ArrayList<OverlayItem> anotherOverlayItemArray;


    /**
     * Tick counter for the timer task; charts and map are reloaded when it reaches 15. Being
     * static, its count carries over to the next instance.
     */
    private static int contatore_refresh = 0;
    /**
     * Count of plotted points, set by getDataSet and getDataSetVelocita and read right after by
     * the chart method that called them.
     */
    private static int puntiDisegnati = 0;

    /**
     * Largest and smallest plotted value of the last dataset built, reset before each build. Their
     * spread decides whether the left axis starts at zero.
     */
    private static double max = 0;
    private static double min = 100000;

    /**
     * Null whenever no refresh timer runs. AvviaTimer, FermaTimer, onResume and onDestroyView keep
     * it that way.
     */
    private Timer mTimer = null;
    /**
     * Stored statically in onCreate and again in onViewCreated.
     */
    private static Activity activity;
    public static  Context contesto;

    /**
     * Assigned outside this class. VisualizzaInterstiziale only shows whichever one the ad type
     * selects.
     */
    public static InterstitialAd interstitial;
    public static com.facebook.ads.InterstitialAd interstitialFB;
    public static PrineRelInterstitial INTERSTITIAL_CAMBIOPAGINA;


    /**
     * Set by RenderizzaGraficaInBaseASkin and read while building views, choosing the light or
     * dark text colours and the inverted map tiles.
     */
    private static boolean isDarkMode = false;

    public static andamento newInstance() {
        return new andamento();
    }


    /**
     * The context and activity are stored in statics, so they point to the latest attached
     * instance.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contesto= requireContext();
        activity    = requireActivity();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.andamento, container, false);
    }


    /**
     * The order matters. The skin must set isDarkMode before InizializzaSchermo builds the views
     * and the map. InizializzaValori must load the route statics, through AggiornaDatiRealTime,
     * before the photo pages, charts, map and labels read them. StampaDatiStatisticiSchermata
     * needs the label ids that InizializzaSchermo assigned.
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        this.view = requireView();
        contesto = requireContext();
        activity    = requireActivity();

        RenderizzaGraficaInBaseASkin();
        InizializzaSchermo();
        AudienceNetworkAds.initialize(requireContext());

        InizializzaValori();
        AggiungiFotoDelPercorso();
        InizializzaEventi();
        VisualizzaInterstiziale();
        CaricaGrafico(ServiceStoricoAltitudine, ServiceStoricoAltitudineTime, TempoEffettivo, false);
        CaricaGraficoVelocita( StoricoVelocita, ServiceStoricoAltitudineTime, TempoEffettivo,false);
        CaricaMappa();
        StampaDatiStatisticiSchermata();


        // Registered with the view lifecycle owner, so the callback is removed when this view is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Disattiva il callback cosi' il sistema esegue il comportamento predefinito
                setEnabled(false);
                requireActivity().onBackPressed();
            }
        });
    }

    /**
     * Cancels any earlier timer first, so only one task runs. The first tick runs at once and then
     * repeats every 1000 ms.
     */
    private void AvviaTimer()
    {
        if(mTimer!=null) mTimer.cancel();
        mTimer = new Timer();

        mTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), 0, 1000);
    }

    /**
     * Cancelling and clearing the field lets onResume see that no timer is running and start a new
     * one.
     */
    private void FermaTimer()
    {
        if(mTimer!=null) {
            mTimer.cancel();
            mTimer=null;
        }
    }


    /**
     * Runs after InizializzaValori so that StoricoPosizioniGPS_Percorso, TempoEffettivo and
     * AltitudineGain are already loaded for PreparaDati. The photo pages are added after the map
     * and info pages. Any exception is swallowed, leaving the screen without photos.
     */
    private void AggiungiFotoDelPercorso()
    {
        try {
            LinearLayout LayGrafici = view.findViewById(R.id.LayGrafici);
            if (LayGrafici != null)
            {
                List<FotoPercorso.Scatto> imgs;
                //carica scatti in base al tipo di percorso caricato.  
                if(isMappaInMemoria && IdPercorsoCaricato>=0) {
                    imgs = FotoPercorso.ScattiDiPercorso(IdPercorsoCaricato);
                    TipoPercorso = FotoPercorso.TipoDiPercorso(IdPercorsoCaricato);
                }
                else
                {
                    imgs = FotoPercorso.ScattiInCorso();
                    // With recording on, only in-progress photos are used and TipoPercorso is
                    // emptied. Otherwise the type comes from the current route id, whose saved
                    // photos are the fallback when no in-progress photos exist.
                    if("OK".equals(MainActivity.CaricaImpostazioni("RecordAbilita"))) TipoPercorso = "";
                    else
                    {
                        TipoPercorso = FotoPercorso.TipoDiPercorso(Uty.getIDPercorso());
                        if (imgs == null || imgs.isEmpty()) {
                            imgs = FotoPercorso.ScattiDiPercorso(Uty.getIDPercorso());
                        }
                    }
                }
                if (imgs == null || imgs.isEmpty()) return;
                // The gallery pages go into the same horizontal container as the map and the
                // statistics box.
                GalleriaFoto.AggiungiPagine(this,LayGrafici,imgs, GalleriaFoto.PreparaDati(contesto, TipoPercorso, StoricoPosizioniGPS_Percorso,  TempoEffettivo, AltitudineGain));
            }

        }
        catch(Exception e) {

        }
    }

    /**
     * The START action goes to ServiceBackground only when MainActivity.contesto is set, but the
     * refresh timer starts in either case.
     */
    public void startService() {

        if(MainActivity.contesto!=null) {
            Intent serviceIntent = new Intent(MainActivity.contesto, ServiceBackground.class);
            serviceIntent.setAction(ServiceA14.Action.START.toString());
            requireActivity().startService(serviceIntent);
        }

        AvviaTimer();
    }


    /**
     * Sends the STOP action to the same service and stops the screen's refresh timer.
     */
    public void stopService() {
        Intent serviceIntent = new Intent(MainActivity.contesto, ServiceBackground.class);
        serviceIntent.setAction(ServiceA14.Action.STOP.toString());
        requireActivity().startService(serviceIntent);

        FermaTimer();
    }
    /**
     * Opens a vendor power-management screen for this package. ActivityNotFoundException is
     * ignored, so on devices without that component the tap does nothing.
     */
    public void ApriMascheraXiaomiNessunaRestrizione()  {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
            intent.putExtra("package_name", requireContext().getPackageName());
            intent.putExtra("package_label", getText(R.string.app_name));
            startActivity(intent);

        } catch (ActivityNotFoundException e) {

        }

    }


    /**
     * The "SkinSport" setting equal to "OK" selects the dark background with white text; any other
     * value, null included, selects the light one. Both branches set isDarkMode, which later view
     * builders read.
     */
    private void RenderizzaGraficaInBaseASkin() {
        //----------- Imposta interfaccia in base alla skin selezionata
        RelativeLayout LLTotaleScreen = view.findViewById(R.id.LLTotaleScreen);
        LinearLayout LLBarraTop = view.findViewById(R.id.LLBarraTop);
        String stile = MainActivity.CaricaImpostazioni("SkinSport");
        ImageView imgb = view.findViewById(R.id.imgBack);

        if (stile !=null && stile.equals("OK"))
        {
            LLTotaleScreen.setBackgroundResource(R.drawable.sfondo4);
            LLBarraTop.setBackgroundColor(Color.parseColor("#88000000"));
            imgb.setImageResource(R.drawable.back_w);

            TextView TW1 =  view.findViewById(R.id.TextView01);
            TW1.setTextColor(Color.parseColor("#FFFFFF"));

            TW1 =  view.findViewById(R.id.textView3);
            TW1.setTextColor(Color.parseColor("#FFFFFF"));

            TW1 =  view.findViewById(R.id.TWStatistiche);
            TW1.setTextColor(Color.parseColor("#FFFFFF"));
            TW1 =  view.findViewById(R.id.TWWarning);
            TW1.setTextColor(Color.parseColor("#FFFFFF"));

            Button BUTT1 = view.findViewById(R.id.buttAvviaRegistrazioneContinua);
            BUTT1.setTextColor(Color.parseColor("#FFFFFF"));

            BUTT1 = view.findViewById(R.id.buttFermaRegistrazioneContinua);
            BUTT1.setTextColor(Color.parseColor("#FFFFFF"));

            TW1 =  view.findViewById(R.id.TWPercorsoCaricato_Nome);
            TW1.setTextColor(Color.parseColor("#FFFFFF"));
            TW1 =  view.findViewById(R.id.TWPercorsoCaricato_data);
            TW1.setTextColor(Color.parseColor("#FFFFFF"));

            isDarkMode = true;
        }
        else
        {
            LLTotaleScreen.setBackgroundResource(R.drawable.sfondo3);
            LLBarraTop.setBackgroundColor(Color.parseColor("#88FFFFFF"));
            imgb.setImageResource(R.drawable.back);
            TextView TW1 = view.findViewById(R.id.TextView01);
            TW1.setTextColor(Color.parseColor("#333333"));
            TW1 = view.findViewById(R.id.textView3);
            TW1.setTextColor(Color.parseColor("#333333"));

            TW1 = view.findViewById(R.id.TWStatistiche);
            TW1.setTextColor(Color.parseColor("#333333"));
            TW1 = view.findViewById(R.id.TWWarning);
            TW1.setTextColor(Color.parseColor("#333333"));

            TW1 =  view.findViewById(R.id.TWPercorsoCaricato_Nome);
            TW1.setTextColor(Color.parseColor("#333333"));
            TW1 =  view.findViewById(R.id.TWPercorsoCaricato_data);
            TW1.setTextColor(Color.parseColor("#333333"));

            Button BUTT1 = view.findViewById(R.id.buttAvviaRegistrazioneContinua);
            BUTT1.setTextColor(Color.parseColor("#333333"));

            BUTT1 = view.findViewById(R.id.buttFermaRegistrazioneContinua);
            BUTT1.setTextColor(Color.parseColor("#333333"));

            isDarkMode = false;
        }
    }

    /**
     * Wires the back image, the start and stop buttons, the warning box and the arrow animation.
     * The start and stop buttons swap visibility, so only one shows at a time.
     */
    public void InizializzaEventi() {
        ImageView imgb = view.findViewById(R.id.imgBack);
        imgb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chiudi();
            }
        });

        //----------- REGISTRA FUNZIONAMENTO CONTINUO CON NOTIFICA -------------------
       final Button BUTT_START = view.findViewById(R.id.buttAvviaRegistrazioneContinua);
        final Button BUTT_STOP = view.findViewById(R.id.buttFermaRegistrazioneContinua);

        BUTT_START.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns before anything is reset when the location permission is missing, so a
                // refused request leaves the previous route data intact.
                if(!MainActivity.RichiediPermessoPosizioneSeManca()) return;
                MainActivity.RichiediPermessiPostNotification();
                // The order is: mark recording on, drop in-progress photos, clear stored route
                // values and service counters, clear the map overlays and create a new route id.
                // The service is started only after this, so it begins from empty data.
                MainActivity.SalvaImpostazioni("RecordAbilita","OK");
                FotoPercorso.SvuotaInCorso();
                ResettaValoriPerIniziaARegistare();
                PulisciMappa();
                Uty.CreaNuovoIDPercorso();

                // Starts the recording service and the refresh timer on every supported version.
                startService();


                BUTT_START.setVisibility(View.GONE);
                BUTT_STOP.setVisibility(View.VISIBLE);
                // Resets the power-saving flags so the warning does not carry over from an earlier
                // session.
                MainActivity.SalvaImpostazioni("RisparmioEnergeticoDetect","NO");
                isServizioSpento = false;
                MainActivity.SalvaImpostazioni("SecondiTestRisparmio","0");

            }
        });

        BUTT_STOP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "RecordAbilita" is set to "NO" first, so the getters and AggiornaDatiRealTime
                // stop reading live data from then on.
                MainActivity.SalvaImpostazioni("RecordAbilita","NO");
                stopService();

                BUTT_STOP.setVisibility(View.GONE);
                BUTT_START.setVisibility(View.VISIBLE);
                // The distance is computed from the stored track. A zero distance, for example
                // when no point was recorded, skips the save screen.
                double distanza = Uty.CalcolaDistanzaPercorsa_double(MainActivity.CaricaImpostazioni("StoricoPosizioniGPS_Percorso"));

                if(distanza>0.0)   {
                    MainPage mainPage = (MainPage) requireActivity();
                    mainPage.openFragmentAboveMain(new SalvaPercorso(), "SALVA_PERCORSO");
                }
            }
        });

        LinearLayout LLWarning = view.findViewById(R.id.LLWarning);
        LLWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApriMascheraXiaomiNessunaRestrizione();
            }
        });

        // Tapping the arrow scrolls the horizontal container to x = 800 pixels, toward the pages
        // to the right.
        LottieAnimationView animationView = view.findViewById(R.id.animationView);
        animationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HorizontalScrollView) view.findViewById(R.id.HSVBox)).smoothScrollTo(800, 0);
            }
        });
    }

    /**
     * Sets button visibility and starts the timer from the stored recording state, starts the
     * arrow animation, then runs the power-saving check and the first data load.
     */
    public void InizializzaValori()
    {
        String start = MainActivity.CaricaImpostazioni("RecordAbilita");
        Button BUTT_START = view.findViewById(R.id.buttAvviaRegistrazioneContinua);
        Button BUTT_STOP = view.findViewById(R.id.buttFermaRegistrazioneContinua);

        if(start!=null && start.equals("OK"))
        {
            BUTT_START.setVisibility(View.GONE);
            BUTT_STOP.setVisibility(View.VISIBLE);
            AvviaTimer();
        }
        else
        {
            BUTT_START.setVisibility(View.VISIBLE);
            BUTT_STOP.setVisibility(View.GONE);
        }

        //----------- freccia animata che invita a scorrere i riquadri
        final LottieAnimationView animationView = view.findViewById(R.id.animationView);
        if(isDarkMode) animationView.setAnimation(R.raw.frecciadestraw);
        else           animationView.setAnimation(R.raw.frecciadestra);
        // The animation repeats 10 times after its first play, 11 plays in all. onAnimationEnd
        // then hides it.
        animationView.setRepeatCount(10);
        animationView.playAnimation();
        animationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
                Log.e("Animation:", "cancel");
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                Log.e("Animation:", "end");
                animationView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                Log.e("Animation:", "repeat");
            }

            @Override
            public void onAnimationStart(Animator animator) {
                Log.e("Animation:", "start");
            }
        });

        // AggiornaDatiRealTime fills the static route fields that onViewCreated's later steps
        // depend on.
        VerificaSeRisparmioEnergeticoAttivo();
        AggiornaDatiRealTime();
    }


    /**
     * Builds, in code, two pages the width of the screen: a map with a full-map button, and a
     * statistics box. Both are appended to LayGrafici. The ids set here are what the timer and
     * StampaDatiStatisticiSchermata use to find the labels again.
     */
    private void InizializzaSchermo()
    {
        //------------  mantiene lo schermo acceso se richiesto dalle impostazioni ---------
        if(MainActivity.SempreAttivo)   requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else                            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //----------- Imposta la mappa con larghezza dello schermo
       LinearLayout LayGrafici = view.findViewById(R.id.LayGrafici);

        LineChart lineChart = view.findViewById(R.id.graficoAndamento);
        LineChart lineChartSpeed = view.findViewById(R.id.graficoAndamentoVel);
        LinearLayout layDati =  view.findViewById(R.id.LayDati);

        // The id lets the timer task find this container and toggle its visibility.
        RelativeLayout LLMappa = new RelativeLayout(contesto);
        LLMappa.setId(R.id.LLMappa);
        LLMappa.setMinimumWidth(MainActivity.ScreenWidth);
        LinearLayout.LayoutParams  vParamsMapp = new LinearLayout.LayoutParams(MainActivity.ScreenWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        LLMappa.setLayoutParams(vParamsMapp);

        map = new MapView(contesto);

        lineChart.setMinimumWidth(MainActivity.ScreenWidth);
        lineChartSpeed.setMinimumWidth(MainActivity.ScreenWidth);
        layDati.setMinimumWidth(MainActivity.ScreenWidth);

        MapView.LayoutParams vParams1 = new MapView.LayoutParams(MainActivity.ScreenWidth, MapView.LayoutParams.MATCH_PARENT,null,0,0,0);
        map.setLayoutParams(vParams1);

        // Dark mode inverts the tile colours rather than loading other tiles.
        if(isDarkMode) { //DARKMODE !
            map.getOverlayManager().getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);
        }

        LLMappa.addView(map);

        LinearLayout contentView = new LinearLayout(contesto);
        LinearLayout.LayoutParams vParamsContentBase = new LinearLayout.LayoutParams(MainActivity.ScreenWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        vParamsContentBase.gravity = Gravity.CENTER_HORIZONTAL;
        contentView.setGravity( Gravity.CENTER_HORIZONTAL  );
        contentView.setLayoutParams(vParamsContentBase);

        Button btnMappa = new Button(contesto);
        btnMappa.setId(R.id.BottoneMappa);

        // The button shows only when the current track has more than 10 characters and at least
        // one '@', meaning at least two point entries. INVISIBLE keeps its space in the layout.
        String s = Get_StoricoPosizioniGPS_Percorso();
        if(s.length()>10 && s.contains("@")) btnMappa.setVisibility(View.VISIBLE);
        else btnMappa.setVisibility(View.INVISIBLE);

        // Passes the static in-memory track to MappaPercorso before opening it above the main
        // page. Nothing opens if the storage permission check fails.
        btnMappa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uty.CaricaImpostazioni(null, "LogService");
                if(!MainActivity.CheckPermissionsStorage()) return;

                MappaPercorso.PuntiCaricatiDaPercorsoSalvato = StoricoPosizioniGPS_Percorso;
                MainPage mainPage = (MainPage) requireActivity();
                mainPage.openFragmentAboveMain(new MappaPercorso(), "MAPPAPERCORSO");
            }
        });

        btnMappa.setBackgroundResource(R.drawable.butt_azzurro_bucato_scuro);
        btnMappa.setText("Mappa completa");

        if(isDarkMode) btnMappa.setTextColor(Color.parseColor("#FFFFFF"));
        else           btnMappa.setTextColor(Color.parseColor("#000000"));
        btnMappa.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        vParams.setMargins(0,0,0,10);
        btnMappa.setLayoutParams(vParams);
        contentView.addView(btnMappa);

        LLMappa.addView(contentView);
        LayGrafici.addView(LLMappa);

        // Uses the same screen-width params as the map page, so both pages scroll as equal-width
        // panels.
        LinearLayout LLBoxInfos = new LinearLayout(contesto);
        LLBoxInfos.setMinimumWidth(MainActivity.ScreenWidth);

        if(isDarkMode) {//DARKMODE !
            LLBoxInfos.setBackgroundColor(Color.parseColor("#55000000"));
        }
        else  LLBoxInfos.setBackgroundColor(Color.parseColor("#AAFFFFFF"));
        LLBoxInfos.setLayoutParams(vParamsMapp);

        LinearLayout LLBoxInfosIntern = new LinearLayout(contesto);
        LLBoxInfosIntern.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams vParams_Contain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams vParams_Rows = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams vParams_Rows2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vParams_Rows2.topMargin = 3;
        LinearLayout.LayoutParams vParams_Rows3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vParams_Rows3.topMargin = 3;
        vParams_Rows3.leftMargin = 3;
        LinearLayout.LayoutParams vParams_Rows4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vParams_Rows4.gravity = Gravity.CENTER_HORIZONTAL;

        LinearLayout.LayoutParams vParams_Colonne = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        vParams_Colonne.weight = 1;
        LinearLayout.LayoutParams vParams_Righe_tempotrascorso = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vParams_Righe_tempotrascorso.gravity = Gravity.CENTER_HORIZONTAL;
        LinearLayout.LayoutParams vParams_Text = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vParams_Text.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;


        LinearLayout.LayoutParams vParams_TextPercentualeAtt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vParams_TextPercentualeAtt.gravity = Gravity.CENTER;
        vParams_TextPercentualeAtt.setMargins(30,5,20,5);

        LLBoxInfosIntern.setLayoutParams(vParams_Contain);
        LLBoxInfos.addView(LLBoxInfosIntern);

        LinearLayout LLBoxTempoTrascorso = new LinearLayout(contesto);
        LLBoxTempoTrascorso.setOrientation(LinearLayout.VERTICAL);
        LLBoxTempoTrascorso.setLayoutParams(vParams_Rows);

        TextView lblTempo = new TextView(contesto);
        lblTempo.setId(R.id.TWTempo);
        lblTempo.setLayoutParams(vParams_Rows4);
        if(isDarkMode) lblTempo.setTextColor(Color.parseColor("#FFFFFF"));
        else           lblTempo.setTextColor(Color.parseColor("#000000"));
        lblTempo.setTextSize(38);
        lblTempo.setTypeface(Typeface.DEFAULT_BOLD);
        lblTempo.setText("--:--:--");

        TextView lblSottoTempo = new TextView(contesto);
        lblSottoTempo.setLayoutParams(vParams_Rows4);
        if(isDarkMode) lblSottoTempo.setTextColor(Color.parseColor("#aaaaaa"));
        else           lblSottoTempo.setTextColor(Color.parseColor("#777777"));

        lblSottoTempo.setTextSize(18);
        lblSottoTempo.setText( getResources().getString(R.string.TempoInMovimento).toUpperCase());
        LLBoxTempoTrascorso.addView(lblTempo);
        LLBoxTempoTrascorso.addView(lblSottoTempo);

        LLBoxInfosIntern.addView(LLBoxTempoTrascorso);

        // A one-pixel-high view with 45 px side margins and 30 px vertical margins serves as a
        // separator line.
        TextView lblBarra = new TextView(contesto);
        LinearLayout.LayoutParams vParams_barra = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        vParams_barra.leftMargin = 45;
        vParams_barra.topMargin = 30;
        vParams_barra.rightMargin = 45;
        vParams_barra.bottomMargin = 30;

        lblBarra.setLayoutParams(vParams_barra);

        if(isDarkMode) lblBarra.setBackgroundResource(R.color.ia_fyber_identifier_bg_color);
        else           lblBarra.setBackgroundResource(R.color.PRINERELTransparent);
        lblBarra.setText("");
        LLBoxInfosIntern.addView(lblBarra);

        LinearLayout LLBoxDatiSotto = new LinearLayout(contesto);
        LLBoxDatiSotto.setOrientation(LinearLayout.HORIZONTAL);
        LLBoxDatiSotto.setLayoutParams(vParams_Rows2);

        //pezzo del testo "Distanza percorsa
        LinearLayout LLBoxDatoColonna1 = new LinearLayout(contesto);
        LLBoxDatoColonna1.setOrientation(LinearLayout.VERTICAL);
        LLBoxDatoColonna1.setLayoutParams(vParams_Colonne);

        LinearLayout LLRigaNumeri1 = new LinearLayout(contesto);
        LLRigaNumeri1.setOrientation(LinearLayout.HORIZONTAL);
        LLRigaNumeri1.setLayoutParams(vParams_Righe_tempotrascorso);
        LLRigaNumeri1.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView lblDistanza = new TextView(contesto);
        lblDistanza.setId(R.id.TWDistanza);
        lblDistanza.setLayoutParams(vParams_Text);
        if(isDarkMode) lblDistanza.setTextColor(Color.parseColor("#FFFFFF"));
        else           lblDistanza.setTextColor(Color.parseColor("#000000"));
        lblDistanza.setTextSize(38);
        lblDistanza.setTypeface(Typeface.DEFAULT_BOLD); // Specify the  type-face

        lblDistanza.setText("--.-");

        TextView lblDistanza_km = new TextView(contesto);
        lblDistanza_km.setId(R.id.TWDistanza_unit);

        lblDistanza_km.setLayoutParams(vParams_Text);
        if(isDarkMode) lblDistanza_km.setTextColor(Color.parseColor("#aaaaaa"));
        else           lblDistanza_km.setTextColor(Color.parseColor("#777777"));

        lblDistanza_km.setTextSize(18);
        lblDistanza_km.setText("");

        LLRigaNumeri1.addView(lblDistanza);
        LLRigaNumeri1.addView(lblDistanza_km);

        TextView lblDistanzaInfo = new TextView(contesto);
        lblDistanzaInfo.setLayoutParams(vParams_Rows4);
        if(isDarkMode) lblDistanzaInfo.setTextColor(Color.parseColor("#aaaaaa"));
        else           lblDistanzaInfo.setTextColor(Color.parseColor("#777777"));

        lblDistanzaInfo.setTextSize(18);
        lblDistanzaInfo.setText( getResources().getString(R.string.Distanza).toUpperCase());

        LLBoxDatoColonna1.addView(LLRigaNumeri1);
        LLBoxDatoColonna1.addView(lblDistanzaInfo);

        LLBoxDatiSotto.addView(LLBoxDatoColonna1);
        //pezzo del testo "Velocita media
        LinearLayout LLBoxDatoColonna2 = new LinearLayout(contesto);
        LLBoxDatoColonna2.setOrientation(LinearLayout.VERTICAL);
        LLBoxDatoColonna2.setLayoutParams(vParams_Colonne);

        LinearLayout LLRigaNumeri3 = new LinearLayout(contesto);
        LLRigaNumeri3.setOrientation(LinearLayout.HORIZONTAL);
        LLRigaNumeri3.setLayoutParams(vParams_Righe_tempotrascorso);
        LLRigaNumeri3.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView lblVelMedia = new TextView(contesto);
        lblVelMedia.setId(R.id.TWVelMedia);
        lblVelMedia.setLayoutParams(vParams_Text);
        if(isDarkMode) lblVelMedia.setTextColor(Color.parseColor("#FFFFFF"));
        else           lblVelMedia.setTextColor(Color.parseColor("#000000"));
        lblVelMedia.setTextSize(38);
        lblVelMedia.setTypeface(Typeface.DEFAULT_BOLD); // Specify the  type-face
        lblVelMedia.setText("-.--");

        TextView lblVelMedia_kmH = new TextView(contesto);
        lblVelMedia_kmH.setId(R.id.TWVelMedia_unit);
        lblVelMedia_kmH.setLayoutParams(vParams_Text);
        if(isDarkMode) lblVelMedia_kmH.setTextColor(Color.parseColor("#aaaaaa"));
        else           lblVelMedia_kmH.setTextColor(Color.parseColor("#777777"));

        lblVelMedia_kmH.setTextSize(18);
        lblVelMedia_kmH.setText("");

        LLRigaNumeri3.addView(lblVelMedia);
        LLRigaNumeri3.addView(lblVelMedia_kmH);

        TextView lblVelocitaMediaInfo = new TextView(contesto);
        lblVelocitaMediaInfo.setLayoutParams(vParams_Rows4);
        if(isDarkMode) lblVelocitaMediaInfo.setTextColor(Color.parseColor("#aaaaaa"));
        else           lblVelocitaMediaInfo.setTextColor(Color.parseColor("#777777"));
        lblVelocitaMediaInfo.setTextSize(18);
        lblVelocitaMediaInfo.setText( getResources().getString(R.string.VelocitaMedia).toUpperCase());

        LLBoxDatoColonna2.addView(LLRigaNumeri3);
        LLBoxDatoColonna2.addView(lblVelocitaMediaInfo);

        LLBoxDatiSotto.addView(LLBoxDatoColonna2);

        LLBoxInfosIntern.addView(LLBoxDatiSotto);

        TextView lblBarra2 = new TextView(contesto);

        lblBarra2.setLayoutParams(vParams_barra);
        if(isDarkMode) lblBarra2.setBackgroundResource(R.color.ia_fyber_identifier_bg_color);
        else           lblBarra2.setBackgroundResource(R.color.PRINERELTransparent);

        lblBarra2.setText("");
        LLBoxInfosIntern.addView(lblBarra2);


        //-------------------- altitudine parte in salita ecc ecc..
        LinearLayout LLBoxDatidislivello = new LinearLayout(contesto);
        LLBoxDatidislivello.setOrientation(LinearLayout.HORIZONTAL);
        LLBoxDatidislivello.setLayoutParams(vParams_Rows2);

        //pezzo del testo "Salita
        LinearLayout LLBoxDatoColonna_salita = new LinearLayout(contesto);
        LLBoxDatoColonna_salita.setOrientation(LinearLayout.VERTICAL);
        LLBoxDatoColonna_salita.setLayoutParams(vParams_Colonne);

        LinearLayout LLRigaNumeri5 = new LinearLayout(contesto);
        LLRigaNumeri5.setOrientation(LinearLayout.HORIZONTAL);
        LLRigaNumeri5.setLayoutParams(vParams_Righe_tempotrascorso);
        LLRigaNumeri5.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView lblSalita = new TextView(contesto);
        lblSalita.setId(R.id.TWElevationGain);
        lblSalita.setLayoutParams(vParams_Text);
        if(isDarkMode) lblSalita.setTextColor(Color.parseColor("#FFFFFF"));
        else           lblSalita.setTextColor(Color.parseColor("#000000"));

        lblSalita.setTextSize(30);
        lblSalita.setTypeface(Typeface.DEFAULT_BOLD); // Specify the  type-face
        lblSalita.setText("---");

        TextView lblSalita_Unit = new TextView(contesto);
        lblSalita_Unit.setId(R.id.TWElevationGain_unit);
        lblSalita_Unit.setLayoutParams(vParams_Text);
        if(isDarkMode) lblSalita_Unit.setTextColor(Color.parseColor("#aaaaaa"));
        else           lblSalita_Unit.setTextColor(Color.parseColor("#777777"));

        lblSalita_Unit.setTextSize(15);
        lblSalita_Unit.setText("");

        LLRigaNumeri5.addView(lblSalita);
        LLRigaNumeri5.addView(lblSalita_Unit);

        TextView lblSalitaInfo = new TextView(contesto);
        lblSalitaInfo.setLayoutParams(vParams_Rows4);

        lblSalitaInfo.setGravity(Gravity.CENTER_HORIZONTAL);
        if(isDarkMode) lblSalitaInfo.setTextColor(Color.parseColor("#aaaaaa"));
        else           lblSalitaInfo.setTextColor(Color.parseColor("#777777"));

        lblSalitaInfo.setTextSize(15);
        lblSalitaInfo.setText( getResources().getString(R.string.AumentoDiQuota).toUpperCase());

        LLBoxDatoColonna_salita.addView(LLRigaNumeri5);
        LLBoxDatoColonna_salita.addView(lblSalitaInfo);

        LLBoxDatidislivello.addView(LLBoxDatoColonna_salita);
        //pezzo del testo "Discesa"
        LinearLayout LLBoxDatoColonna_discesa = new LinearLayout(contesto);
        LLBoxDatoColonna_discesa.setOrientation(LinearLayout.VERTICAL);
        LLBoxDatoColonna_discesa.setLayoutParams(vParams_Colonne);

        LinearLayout LLRigaNumeriDiscesa = new LinearLayout(contesto);
        LLRigaNumeriDiscesa.setOrientation(LinearLayout.HORIZONTAL);
        LLRigaNumeriDiscesa.setLayoutParams(vParams_Righe_tempotrascorso);
        LLRigaNumeriDiscesa.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView lblDiscesa = new TextView(contesto);
        lblDiscesa.setId(R.id.TWElevationLoss);
        lblDiscesa.setLayoutParams(vParams_Text);
        if(isDarkMode) lblDiscesa.setTextColor(Color.parseColor("#FFFFFF"));
        else           lblDiscesa.setTextColor(Color.parseColor("#000000"));

        lblDiscesa.setTextSize(30);
        lblDiscesa.setTypeface(Typeface.DEFAULT_BOLD); // Specify the  type-face
        lblDiscesa.setText("---");

        TextView lblDiscesa_Unit = new TextView(contesto);
        lblDiscesa_Unit.setId(R.id.TWElevationLoss_unit);
        lblDiscesa_Unit.setLayoutParams(vParams_Text);

        if(isDarkMode) lblDiscesa_Unit.setTextColor(Color.parseColor("#aaaaaa"));
        else           lblDiscesa_Unit.setTextColor(Color.parseColor("#777777"));

        lblDiscesa_Unit.setTextSize(15);
        lblDiscesa_Unit.setText("");

        LLRigaNumeriDiscesa.addView(lblDiscesa);
        LLRigaNumeriDiscesa.addView(lblDiscesa_Unit);

        TextView lblDiscesaInfo = new TextView(contesto);
        lblDiscesaInfo.setLayoutParams(vParams_Rows4);

        lblDiscesaInfo.setGravity(Gravity.CENTER_HORIZONTAL);
        if(isDarkMode) lblDiscesaInfo.setTextColor(Color.parseColor("#aaaaaa"));
        else           lblDiscesaInfo.setTextColor(Color.parseColor("#777777"));

        lblDiscesaInfo.setTextSize(15);
        lblDiscesaInfo.setText( getResources().getString(R.string.PerditadiQuota).toUpperCase());

        LLBoxDatoColonna_discesa.addView(LLRigaNumeriDiscesa);
        LLBoxDatoColonna_discesa.addView(lblDiscesaInfo);

        LLBoxDatidislivello.addView(LLBoxDatoColonna_discesa);

        //Dislivello dalla partenza
        LinearLayout LLBoxDatoColonna_dislivelloDallaPartenza = new LinearLayout(contesto);
        LLBoxDatoColonna_dislivelloDallaPartenza.setOrientation(LinearLayout.VERTICAL);
        LLBoxDatoColonna_dislivelloDallaPartenza.setLayoutParams(vParams_Colonne);

        LinearLayout LLRigaNumeriDislivelloDallaPartenza = new LinearLayout(contesto);
        LLRigaNumeriDislivelloDallaPartenza.setOrientation(LinearLayout.HORIZONTAL);
        LLRigaNumeriDislivelloDallaPartenza.setLayoutParams(vParams_Righe_tempotrascorso);
        LLRigaNumeriDislivelloDallaPartenza.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView lblDislivelloDallaPartenza = new TextView(contesto);
        lblDislivelloDallaPartenza.setId(R.id.TWDifferenzaPartenzaArrivo);
        lblDislivelloDallaPartenza.setLayoutParams(vParams_Text);

        if(isDarkMode) lblDislivelloDallaPartenza.setTextColor(Color.parseColor("#FFFFFF"));
        else           lblDislivelloDallaPartenza.setTextColor(Color.parseColor("#000000"));

        lblDislivelloDallaPartenza.setTextSize(30);
        lblDislivelloDallaPartenza.setTypeface(Typeface.DEFAULT_BOLD); // Specify the  type-face
        lblDislivelloDallaPartenza.setText("---");

        TextView lblDislivelloDallaPartenza_Unit = new TextView(contesto);
        lblDislivelloDallaPartenza_Unit.setId(R.id.TWDifferenzaPartenzaArrivo_unit);
        lblDislivelloDallaPartenza_Unit.setLayoutParams(vParams_Text);

        if(isDarkMode) lblDislivelloDallaPartenza_Unit.setTextColor(Color.parseColor("#aaaaaa"));
        else           lblDislivelloDallaPartenza_Unit.setTextColor(Color.parseColor("#777777"));

        lblDislivelloDallaPartenza_Unit.setTextSize(15);
        lblDislivelloDallaPartenza_Unit.setText("");


        LLRigaNumeriDislivelloDallaPartenza.addView(lblDislivelloDallaPartenza);
        LLRigaNumeriDislivelloDallaPartenza.addView(lblDislivelloDallaPartenza_Unit);

        TextView lblDislivelloDallaPartenzaInfo = new TextView(contesto);
        lblDislivelloDallaPartenzaInfo.setLayoutParams(vParams_Rows4);

        lblDislivelloDallaPartenzaInfo.setGravity(Gravity.CENTER_HORIZONTAL);

        if(isDarkMode) lblDislivelloDallaPartenzaInfo.setTextColor(Color.parseColor("#aaaaaa"));
        else           lblDislivelloDallaPartenzaInfo.setTextColor(Color.parseColor("#777777"));

        lblDislivelloDallaPartenzaInfo.setTextSize(15);
        lblDislivelloDallaPartenzaInfo.setText( getResources().getString(R.string.DifferenzaPartenzaArrivo).toUpperCase());

        LLBoxDatoColonna_dislivelloDallaPartenza.addView(LLRigaNumeriDislivelloDallaPartenza);
        LLBoxDatoColonna_dislivelloDallaPartenza.addView(lblDislivelloDallaPartenzaInfo);

        LLBoxDatidislivello.addView(LLBoxDatoColonna_dislivelloDallaPartenza);

        LLBoxInfosIntern.addView(LLBoxDatidislivello);

        TextView lblBarra3 = new TextView(contesto);

        lblBarra3.setLayoutParams(vParams_barra);
        if(isDarkMode) lblBarra3.setBackgroundResource(R.color.ia_fyber_identifier_bg_color);
        else           lblBarra3.setBackgroundResource(R.color.PRINERELTransparent);
        lblBarra3.setText("");
        LLBoxInfosIntern.addView(lblBarra3);

        LinearLayout LLBoxIndicatoreAttivita = new LinearLayout(contesto);
        LLBoxIndicatoreAttivita.setOrientation(LinearLayout.VERTICAL);
        LLBoxIndicatoreAttivita.setLayoutParams(vParams_Rows);

        TextView lblAttivita = new TextView(contesto);
        lblAttivita.setLayoutParams(vParams_Rows4);

        if(isDarkMode) lblAttivita.setTextColor(Color.parseColor("#aaaaaa"));
        else           lblAttivita.setTextColor(Color.parseColor("#777777"));

        lblAttivita.setTextSize(18);
        lblAttivita.setText( getResources().getString(R.string.IndicatorediAttivita).toUpperCase());

        LLBoxIndicatoreAttivita.addView(lblAttivita);

        //----------- LINEA PERCENTUALE ATTIVITA
        LinearLayout LLBoxPercentuale = new LinearLayout(contesto);
        LLBoxPercentuale.setOrientation(LinearLayout.HORIZONTAL);
        LLBoxPercentuale.setLayoutParams(vParams_Rows3);

        TextView lblPercentuale = new TextView(contesto);
        // Starts with the green circle; StampaDatiStatisticiSchermata swaps it for yellow or red
        // by percentage.
        lblPercentuale.setId(R.id.TWPErcentualeAttivita);
        lblPercentuale.setLayoutParams(vParams_TextPercentualeAtt);
        lblPercentuale.setTextColor(Color.parseColor("#000000"));
        lblPercentuale.setTextSize(24);
        lblPercentuale.setGravity(Gravity.CENTER);
        lblPercentuale.setText("--%");
        lblPercentuale.setBackgroundResource(R.drawable.round_circle_g);

        lblPercentuale.setTypeface(Typeface.DEFAULT_BOLD); // Specify the  type-face
        LLBoxPercentuale.addView(lblPercentuale);

        LinearLayout LLBoxDescrizioneAttivita = new LinearLayout(contesto);
        LLBoxDescrizioneAttivita.setOrientation(LinearLayout.VERTICAL);
        LLBoxDescrizioneAttivita.setLayoutParams(vParams_TextPercentualeAtt);

        TextView lblDescrizioneAttivita01 = new TextView(contesto);
        lblDescrizioneAttivita01.setId(R.id.TWPErcentualeAttivita_desc);

        lblDescrizioneAttivita01.setLayoutParams(vParams_TextPercentualeAtt);

        if(isDarkMode) lblDescrizioneAttivita01.setTextColor(Color.parseColor("#aaaaaa"));
        else           lblDescrizioneAttivita01.setTextColor(Color.parseColor("#222222"));
        lblDescrizioneAttivita01.setTextSize(12);
        String TestoAtt = "" + getResources().getString(R.string.IndicatorediAttivita_desc);
        // The format string takes four values; placeholders are shown until the first real update.
        lblDescrizioneAttivita01.setText(String.format(TestoAtt, "--", "--", "--", "--"));
        LLBoxDescrizioneAttivita.addView(lblDescrizioneAttivita01);
        LLBoxPercentuale.addView(LLBoxDescrizioneAttivita);
        LLBoxIndicatoreAttivita.addView(LLBoxPercentuale);


        LLBoxInfosIntern.addView(LLBoxIndicatoreAttivita);

        LayGrafici.addView(LLBoxInfos);

        // Charts and map are hidden when the track has 5 characters or fewer. The timer task
        // repeats this check every tick.
        if( isDatiCiSono())
        {
            lineChart.setVisibility(View.VISIBLE);
            lineChartSpeed.setVisibility(View.VISIBLE);
            LLMappa.setVisibility(View.VISIBLE);
        }
        else
        {
            lineChart.setVisibility(View.GONE);
            lineChartSpeed.setVisibility(View.GONE);
            LLMappa.setVisibility(View.GONE);

        }
    }

    /**
     * While recording, the service is assumed stopped when its stored total seconds stay the same.
     * The warning shows when power saving was detected or the service is assumed stopped, and
     * hides otherwise.
     */
    private void VerificaSeRisparmioEnergeticoAttivo() {
        LinearLayout LLWarning = view.findViewById(R.id.LLWarning);
        String risparmioRilevato = MainActivity.CaricaImpostazioni("RisparmioEnergeticoDetect");
        String start = MainActivity.CaricaImpostazioni("RecordAbilita");

        if(start!=null && start.equals("OK"))
        {
            float SecondiTotali_new = MainActivity.CaricaImpostazioniFloat("DatiPercorso_timeSecondiTotali_float");

            // The first reading after the counters reset only records a baseline, since no earlier
            // value exists to compare with. The statics persist across instances, so a later visit
            // compares with the last value seen.
            if (SecondiTotali_old == -1) {
                SecondiTotali_old = SecondiTotali_new;
            } else {
                if (SecondiTotali_new == SecondiTotali_old) {
                    contatore_tempofermo++;
                }
                else {
                    contatore_tempofermo = 0;
                }

            }
            // Counting is once per second, driven by the timer. After five ticks in a row with no
            // change in the service's total seconds, the service is taken as stopped; the flag
            // clears as soon as the seconds move again.
            isServizioSpento = contatore_tempofermo >= 5;
            SecondiTotali_old = SecondiTotali_new;

        }

        // risparmioRilevato is dereferenced without a null check, so this relies on
        // CaricaImpostazioni returning non-null for this key.
        if(!risparmioRilevato.equals("OK") && !isServizioSpento) LLWarning.setVisibility(View.GONE);
        else
        {
            LLWarning.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each Get_ accessor returns the in-memory static only when recording is off ("NO") and a
     * saved route is loaded. A null or "OK" setting reads the stored value instead.
     */
    public static float Get_TempoEffettivo() {
        String start = MainActivity.CaricaImpostazioni("RecordAbilita");
        if(start!=null && start.equals("NO") && isMappaInMemoria == true ) return  TempoEffettivo;
        else   return MainActivity.CaricaImpostazioniFloat("DatiPercorso_timeSecondiMoving_float");
    }

    public static String Get_StoricoPosizioniGPS_Percorso() {
        String start = MainActivity.CaricaImpostazioni("RecordAbilita");
        if(start!=null && start.equals("NO") && isMappaInMemoria == true ) return  StoricoPosizioniGPS_Percorso;
        else   return MainActivity.CaricaImpostazioni("StoricoPosizioniGPS_Percorso");
    }
    public static String Get_ServiceStoricoAltitudine() {
        String start = MainActivity.CaricaImpostazioni("RecordAbilita");
        if(start!=null && start.equals("NO") && isMappaInMemoria == true ) return ServiceStoricoAltitudine;
        else   return MainActivity.CaricaImpostazioni("ServiceStoricoAltitudine");
    }

     /**
      * Clears all stored track strings and totals, and records the start time, before a new
      * recording. The two service counters are reset directly as static fields.
      */
     private static void ResettaValoriPerIniziaARegistare()
    {
        MainActivity.SalvaImpostazioni("ServiceStoricoAltitudine","");
        MainActivity.SalvaImpostazioni("StoricoPosizioniGPS_TStart", Uty.getTimeTotaleSecondi());
        MainActivity.SalvaImpostazioni("StoricoPosizioniGPS_TStop","");
        MainActivity.SalvaImpostazioni("StoricoPosizioniGPS","");
        MainActivity.SalvaImpostazioni("StoricoPosizioniGPS_Percorso","");
        MainActivity.SalvaImpostazioni("LogService","");
        MainActivity.SalvaImpostazioni("StoricoVelocita","");

        MainActivity.SalvaImpostazioni("DatiPercorso_time_moving","");
        MainActivity.SalvaImpostazioniFloat("DatiPercorso_timeSecondiMoving_float",0);
        MainActivity.SalvaImpostazioniFloat("DatiPercorso_timeSecondiTotali_float",0);
        MainActivity.SalvaImpostazioniFloat("DatiPercorso_ElevationGain",0);
        MainActivity.SalvaImpostazioniFloat("DatiPercorso_ElevationLoss",0);


        ServiceBackground.contatore_percorso = 0;
        ServiceBackground.contatore = 0;
    }


    /**
     * Runs on the Timer's own thread and only posts work to the main looper, because views may be
     * touched only from the main thread.
     */
    class TimeDisplayTimerTask extends TimerTask{
        @Override
        public void run() {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Skips the tick once the fragment is detached, since view lookups would then
                    // fail.
                    if(!isAdded())return;

                    TextView lbl1 = view.findViewById(R.id.TWStatistiche);
                    String x = MainActivity.CaricaImpostazioni("DatiLabelPercorso");
                    lbl1.setText(x);

                    Button btnMappa = view.findViewById(R.id.BottoneMappa);
                    // Reads the static field rather than Get_StoricoPosizioniGPS_Percorso;
                    // AggiornaDatiRealTime refreshes that field later in this same tick.
                    String s = StoricoPosizioniGPS_Percorso;

                    if(s!=null && s.length()> 10 && s.contains("@")) btnMappa.setVisibility(View.VISIBLE);
                    else btnMappa.setVisibility(View.INVISIBLE);

                    LineChart lineChart = view.findViewById(R.id.graficoAndamento);
                    LineChart lineChartSpeed = view.findViewById(R.id.graficoAndamentoVel);
                    RelativeLayout LLMappa = view.findViewById(R.id.LLMappa);

                    if( isDatiCiSono()==true)
                    {
                        lineChart.setVisibility(View.VISIBLE);
                        lineChartSpeed.setVisibility(View.VISIBLE);
                        LLMappa.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        lineChart.setVisibility(View.GONE);
                        lineChartSpeed.setVisibility(View.GONE);
                        LLMappa.setVisibility(View.GONE);
                    }

                    VerificaSeRisparmioEnergeticoAttivo();
                    AggiornaDatiRealTime();
                    StampaDatiStatisticiSchermata();

                    // The counter starts at 0 and is incremented after the test. The first reload
                    // comes on the 16th tick of a fresh counter and then every 15 ticks, about
                    // every 15 seconds. Passing true makes the charts redraw without animation.
                    if(contatore_refresh==15)        {
                        CaricaGrafico(ServiceStoricoAltitudine, ServiceStoricoAltitudineTime, TempoEffettivo, true);
                        CaricaGraficoVelocita(StoricoVelocita, ServiceStoricoAltitudineTime, TempoEffettivo, true);
                        CaricaMappa();
                        contatore_refresh=0;

                    }
                    contatore_refresh++;
                }
            });


        }
    }

    /**
     * More than 5 characters of track is taken as enough data to show the charts and the map.
     */
    private boolean isDatiCiSono()
    {
        String s =  Get_StoricoPosizioniGPS_Percorso();
        if(s.length()>5) return true;
        return false;
    }


    /**
     * In saved-route mode the in-memory strings are smoothed again and the saved route's name,
     * date and icon are shown. Otherwise every live value is reloaded from stored settings into
     * the statics that the labels, charts and map read, and the recording box is shown.
     */
    private void AggiornaDatiRealTime()
    {
        String start = MainActivity.CaricaImpostazioni("RecordAbilita");

        LinearLayout LLBoxRecording = view.findViewById(R.id.LLBoxRecording);
        LinearLayout LLBoxPercorso = view.findViewById(R.id.LLBoxPercorsoCaricato);

        if(start!=null && start.equals("NO") && isMappaInMemoria == true) {
            // The smoothing runs again on each call, on strings that earlier calls may already
            // have smoothed.
            ServiceStoricoAltitudine = Normalizza(ServiceStoricoAltitudine, ServiceStoricoAltitudineTime, "Altitudine");
            StoricoVelocita = Normalizza(StoricoVelocita, ServiceStoricoAltitudineTime, "Velocita");

            LLBoxRecording.setVisibility(View.GONE);
            LLBoxPercorso.setVisibility(View.VISIBLE);

            ImageView img = view.findViewById(R.id.PercorsoCaricato_Icona);
            img.setImageResource(PercorsoMem_icona);
            TextView textView = view.findViewById(R.id.TWPercorsoCaricato_Nome);
            textView.setText(PercorsoMem_Nome);
            textView = view.findViewById(R.id.TWPercorsoCaricato_data);
            textView.setText(PercorsoMem_Data);

        }
        else
        {

            // Live values are pulled from settings on every tick, so what is shown follows the
            // service's latest writes.
            TempoEffettivo = MainActivity.CaricaImpostazioniFloat("DatiPercorso_timeSecondiMoving_float");
            TempoTotale = MainActivity.CaricaImpostazioniFloat("DatiPercorso_timeSecondiTotali_float");

            StoricoPosizioniGPS_Percorso = MainActivity.CaricaImpostazioni("StoricoPosizioniGPS_Percorso");
            ServiceStoricoAltitudineTime = MainActivity.CaricaImpostazioni("ServiceStoricoAltitudineTime");
            ServiceStoricoAltitudine = Normalizza(MainActivity.CaricaImpostazioni("ServiceStoricoAltitudine"), ServiceStoricoAltitudineTime, "Altitudine");
            StoricoVelocita = Normalizza(MainActivity.CaricaImpostazioni("StoricoVelocita"), ServiceStoricoAltitudineTime, "Velocita");
            AltitudineGain = MainActivity.CaricaImpostazioniFloat("DatiPercorso_ElevationGain");
            AltitudineLoss = MainActivity.CaricaImpostazioniFloat("DatiPercorso_ElevationLoss");

            LLBoxRecording.setVisibility(View.VISIBLE);
            LLBoxPercorso.setVisibility(View.GONE);


         }




    }

    /**
     * Smooths spikes. Each inner sample that differs from the previous one by more than the
     * threshold, within 8 minutes, is replaced by the mean of its two neighbours. Input that is
     * too short or lacks the separators is returned unchanged, and so is any input whose parsing
     * throws. The Tipo argument picks the altitude or the speed branch; any other value returns
     * the input.
     */
    private static String Normalizza(String datiRegistrati, String datiTime, String Tipo)
    {
        try {
            if(Tipo=="Altitudine") {
                // Verifica la validità dei dati di input
                if (datiRegistrati == null || datiRegistrati.length() <= 10 || !datiRegistrati.contains("#") ||
                        datiTime == null || datiTime.length() <= 10 || !datiTime.contains("#")) {
                    return datiRegistrati;
                }

                // Formattatore per l'orario
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");

                // Dalla stringa in sequenza divido i valori in un array
                String[] Altitudini = datiRegistrati.split("#");

                // Dalla stringa dei time, divido anche questa in array
                String[] Time = datiTime.split("#");

                // Verifica che il numero di altitudini non superi la lunghezza della stringa dei tempi
                if (Altitudini.length > datiTime.length()) {
                    // The check compares the number of altitude values with the character count of
                    // datiTime. A missing time entry at index i raises an exception that the catch
                    // turns into the unchanged input.
                    return datiRegistrati; // Restituisce l'input originale
                }

                // Computed on the raw first and last samples, before smoothing. For "100#130#104"
                // the value is 104 - 100 = 4.
                AltitudineDiffPartenzaArrivo = Integer.parseInt(Altitudini[Altitudini.length - 1]) - Integer.parseInt(Altitudini[0]);

                // Scorro tutti i valori di altitudine (tranne il primo e l'ultimo)
                for (int i = 1; i < Altitudini.length - 1; i++) {
                    // Altitudini[i-1] may already hold the replaced value from the previous step,
                    // so each comparison uses the smoothed predecessor.
                    int altitudePrecedente = Integer.parseInt(Altitudini[i - 1]);
                    int altitudeAttuale = Integer.parseInt(Altitudini[i]);
                    int altitudeSuccessiva = Integer.parseInt(Altitudini[i + 1]); // Prossima altitudine

                    LocalTime orarioPrecedente = LocalTime.parse(Time[i - 1], formatter);
                    LocalTime orarioAttuale = LocalTime.parse(Time[i], formatter);

                    // Calcolo della differenza di tempo in minuti
                    long differenzaPrecedenteMinuti = Math.abs(ChronoUnit.MINUTES.between(orarioPrecedente, orarioAttuale));

                    // Se la differenza temporale dal valore precedente è al massimo 8 minuti e la differenza di altitudine è > 15, sostituisci con la media tra precedente e successiva
                    if (differenzaPrecedenteMinuti <= 8 && Math.abs(altitudeAttuale - altitudePrecedente) > 15) {
                        // Example: altitudes 100, 130, 104 at 10:00, 10:02 and 10:04. For i = 1
                        // the gap is 2 minutes and the jump is 30 > 15, so 130 becomes (100 + 104)
                        // / 2 = 102 by integer division, and the result is "100#102#104". The
                        // first and last samples are never changed.
                        altitudeAttuale = (altitudePrecedente + altitudeSuccessiva) / 2;  // Modifica con la media delle altitudini precedente e successiva
                        Altitudini[i] = String.valueOf(altitudeAttuale);
                    }
                }

                // Reimposta i dati normalizzati in stringa
                StringBuilder risultato = new StringBuilder();
                // Rejoins with '#' and adds no trailing separator.
                for (int i = 0; i < Altitudini.length; i++) {
                    risultato.append(Altitudini[i]);
                    if (i < Altitudini.length - 1) {
                        risultato.append("#");
                    }
                }

                return risultato.toString();
            }
            else
            if(Tipo=="Velocita") {
                // Verifica la validità dei dati di input
                if (datiRegistrati == null || datiRegistrati.length() <= 3 || !datiRegistrati.contains("@") ||
                        datiTime == null || datiTime.length() <= 3 || !datiTime.contains("#")) {
                    return datiRegistrati;
                }

                // Formattatore per l'orario
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");

                // Dalla stringa in sequenza divido i valori in un array
                String[] Velocita = datiRegistrati.split("@");

                // Dalla stringa dei time, divido anche questa in array
                String[] Time = datiTime.split("#");

                // Verifica che il numero di velocità non superi la lunghezza della stringa dei tempi
                if (Velocita.length > datiTime.length()) {
                    return datiRegistrati; // Restituisce l'input originale
                }

                // Scorro tutti i valori di velocità (tranne il primo e l'ultimo)
                for (int i = 1; i < Velocita.length - 1; i++) {
                    // Speeds are split on '@' but their times on '#', in the same format as the
                    // altitude times.
                    double velocitaPrecedente = Double.parseDouble(Velocita[i - 1]);
                    double velocitaAttuale = Double.parseDouble(Velocita[i]);
                    double velocitaSuccessiva = Double.parseDouble(Velocita[i + 1]); // Prossima velocità

                    LocalTime orarioPrecedente = LocalTime.parse(Time[i - 1], formatter);
                    LocalTime orarioAttuale = LocalTime.parse(Time[i], formatter);

                    // Calcolo della differenza di tempo in minuti
                    long differenzaPrecedenteMinuti = Math.abs(ChronoUnit.MINUTES.between(orarioPrecedente, orarioAttuale));

                    // Se la differenza temporale dal valore precedente è al massimo 8 minuti e la differenza velocita è >50, sostituisci con la media tra precedente e successiva
                    if (differenzaPrecedenteMinuti <= 8 && Math.abs(velocitaAttuale - velocitaPrecedente) > 50) {
                        velocitaAttuale = (velocitaPrecedente + velocitaSuccessiva) / 2;  // Modifica con la media delle velocità precedente e successiva
                        Velocita[i] = String.valueOf(velocitaAttuale);
                    }
                }

                // Reimposta i dati normalizzati in stringa
                StringBuilder risultato = new StringBuilder();
                for (int i = 0; i < Velocita.length; i++) {
                    risultato.append(Velocita[i]);
                    if (i < Velocita.length - 1) {
                        risultato.append("@");
                    }
                }

                return risultato.toString();
            }
        } catch (Exception e) {
        }

        // Restituisce l'input originale in caso di errore
        return datiRegistrati;
    }

    /**
     * Fills the statistics box from the static fields: moving time, distance, average speed,
     * elevation in metres or feet, and the activity percentage with its description.
     */
    private void StampaDatiStatisticiSchermata() {
        TextView lbl = view.findViewById(R.id.TWTempo);
        lbl.setText(Uty.getTimeLabel((int) TempoEffettivo));
        //calcola distanza
        String distanza =Uty.CalcolaDistanzaPercorsa(StoricoPosizioniGPS_Percorso);
        // The distance text must split on spaces into exactly two parts, number and unit; any
        // other shape leaves the earlier text in place.
        if (distanza != "" && distanza != null  && distanza.length()>3)
        {
            String[] Elementi = distanza.split(" ");
            if(Elementi.length==2)
            {
                lbl = view.findViewById(R.id.TWDistanza);
                lbl.setText( Elementi[0]);
                lbl = view.findViewById(R.id.TWDistanza_unit);
                lbl.setText(" "+Elementi[1]);
            }
        }
        //calcola velocita media
        float hh = TempoEffettivo/60/60 ;
        // Hours of moving time, for example 5400 s / 60 / 60 = 1.5 h, passed with the distance in
        // the same unit the distance helper uses.
        String vel_media =Uty.CalcolaMediaVelocita(Uty.CalcolaDistanzaPercorsa_double(StoricoPosizioniGPS_Percorso),hh);
        if (vel_media != "" && vel_media != null && vel_media.length()>3)
        {
            String[] Elementi = vel_media.split(" ");
            if(Elementi.length==2)
            {
                lbl = view.findViewById(R.id.TWVelMedia);
                lbl.setText(Elementi[0]);
                lbl = view.findViewById(R.id.TWVelMedia_unit);
                lbl.setText( " "+Elementi[1]);
            }
        }
        lbl = view.findViewById(R.id.TWElevationGain);
        TextView lbl1 = view.findViewById(R.id.TWElevationLoss);
        TextView lbl2 = view.findViewById(R.id.TWDifferenzaPartenzaArrivo);


        TextView lblUnit1 = view.findViewById(R.id.TWElevationGain_unit);
        TextView lblUnit2= view.findViewById(R.id.TWElevationLoss_unit);
        TextView lblUnit3= view.findViewById(R.id.TWDifferenzaPartenzaArrivo_unit);

        // "ft" switches all three elevation values to feet. Any other value shows metres.
        String umetri =  MainActivity.CaricaImpostazioni("UnitaMisuraAltitudine");

        if(umetri.equals("ft"))
        {
            float val1 = Uty.ConvertiMetriInFeet(AltitudineGain);
            float val2 = Uty.ConvertiMetriInFeet(AltitudineLoss);

            lbl.setText(String.format("%.0f", val1));
            // The loss is shown as a positive total with a minus sign added in front.
            lbl1.setText("-" + String.format("%.0f", val2));
            lbl2.setText(String.format("%.0f", Uty.ConvertiMetriInFeet(AltitudineDiffPartenzaArrivo)));

            lblUnit1.setText( " feet");
            lblUnit2.setText( " feet");
            lblUnit3.setText( " feet");
        }
        else
        {
            lbl.setText(String.format("%.0f", AltitudineGain));
            lbl1.setText("-" + String.format("%.0f", AltitudineLoss));
            lbl2.setText(String.format("%.0f", AltitudineDiffPartenzaArrivo));

            lblUnit1.setText( " m");
            lblUnit2.setText( " m");
            lblUnit3.setText( " m");
        }

        // Example: 1800 s moving out of 2400 s total gives 0.75 × 100 = 75, shown as "75%" on the
        // yellow circle. "%02d" pads single digits, so 5 shows as "05%". With TempoTotale 0 and
        // TempoEffettivo 0 the float division gives NaN, which casts to 0, so the label reads
        // "00%" in red.
        int Percentuale =  (int) (( TempoEffettivo/ TempoTotale ) *100   );
        TextView lbl3 = view.findViewById(R.id.TWPErcentualeAttivita);
        lbl3.setText(String.format("%02d%%", Percentuale));
        if(Percentuale >= 80){ lbl3.setBackgroundResource(R.drawable.round_circle_g);}
        else if(Percentuale >= 50 && Percentuale < 80){ lbl3.setBackgroundResource(R.drawable.round_circle_y);}
        else if(Percentuale < 50){ lbl3.setBackgroundResource(R.drawable.round_circle_r);}

        TextView lbl4 = view.findViewById(R.id.TWPErcentualeAttivita_desc);
        String TestoAtt =    "" + getResources().getString(R.string.IndicatorediAttivita_desc);
        // Stopped time is whatever remains of the total after the moving time.
        float TempoStopped = TempoTotale -  TempoEffettivo;
        lbl4.setText(String.format(TestoAtt, Uty.getTimeLabel((int) TempoTotale), Uty.getTimeLabel((int) TempoEffettivo), Uty.getTimeLabel((int) TempoStopped), Percentuale));
    }


    /**
     * Formats chart point values as whole numbers with grouping separators; for example 1234.6
     * becomes "1,235" in an English locale.
     */
    public class MyValueFormatter implements IValueFormatter {

        private DecimalFormat mFormat;

        public MyValueFormatter() {
            mFormat = new DecimalFormat("###,###,##0");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                        ViewPortHandler viewPortHandler) {
            return mFormat.format(value);
        }
    }
    int minut = 1;
    /**
     * Builds the altitude chart from ServiceStoricoAltitudine. The legend shows the moving
     * minutes, secondi / 60 truncated, so 754 s shows 12. getDataSet must run before the
     * puntiDisegnati, max and min checks below, because it sets them.
     */
    public void CaricaGrafico(String Altitudini, String Date, float secondi, boolean modalitàUpDateRisparmioEn) {
        int colorText = Color.parseColor("#1f1f1f");
        if(isDarkMode) colorText = Color.parseColor("#eaeaea");

        LineChart lineChart = view.findViewById(R.id.graficoAndamento);

        if(Date.contains("#")) {
            LegendaElement = Date.split("#");
        }
        int Min = (int) (secondi / 60);
        LineDataSet lineDataSet = new LineDataSet(getDataSet(Altitudini),  getResources().getText(R.string.AndamentoAltitudineUltimi) +" "+Min + " "+ getResources().getText(R.string.minuti) );

        // puntiDisegnati is set by getDataSet while it builds the entries. If no value is above 0
        // there is nothing to plot, and the chart keeps whatever it showed before.
        if(puntiDisegnati==0) return;
        lineDataSet.setColor(Color.parseColor("#2bccab"));
        lineDataSet.setFillColor(Color.parseColor("#2bccab"));
        lineDataSet.setCircleColor(Color.parseColor("#2bccab"));

        lineDataSet.setValueTextColor(colorText);

        // Above 15 points the circles are dropped and the line thins to 1, so dense tracks stay
        // readable.
        if(puntiDisegnati>15)
        {
            lineDataSet.setDrawCircles(false);
            lineDataSet.setLineWidth(1);

        }
        else
        {
            lineDataSet.setLineWidth(2);
        }
        lineDataSet.setDrawFilled(true);
        lineDataSet.setValueFormatter(new MyValueFormatter());

        LineData lineData = new LineData(lineDataSet);
        lineChart.setData(lineData);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(formatter);
        xAxis.setTextColor(colorText);
        lineChart.getAxisLeft().setTextColor(colorText);
        lineChart.getAxisRight().setDrawLabels(false);
        lineChart.getLegend().setTextColor(colorText);

        lineChart.setDescription(null);
        // Timer refreshes redraw without animation; the first load animates the x axis over 1000
        // ms.
        if(modalitàUpDateRisparmioEn)  lineChart.invalidate();
        else lineChart.animateX(1000);

        // A spread over 20 units lets the axis start near the data; otherwise the axis starts at
        // zero and small changes look flat.
        double diff = max - min;
        if(diff>20)  lineChart.getAxisLeft().setStartAtZero(false);
        else lineChart.getAxisLeft().setStartAtZero(true);


    }

    /**
     * Same flow as CaricaGrafico for speeds, with the unit label taken from the altitude unit
     * setting. The max and min used at the end are those set by getDataSetVelocita for these
     * speeds.
     */
    public void CaricaGraficoVelocita(String Velocita, String Date, float secondi, boolean modalitàUpDateRisparmioEn) {

        int colorText = Color.parseColor("#1f1f1f");
        if(isDarkMode) colorText = Color.parseColor("#eaeaea");

        LineChart lineChart = view.findViewById(R.id.graficoAndamentoVel);

        if(Date.contains("#")) {
            LegendaElement = Date.split("#");
        }
        int Min = (int) (secondi / 60);

        String str ="";
        String umetri =  MainActivity.CaricaImpostazioni("UnitaMisuraAltitudine");
        // In "ft" mode the speeds are in miles per hour.
        if(umetri.equals("ft"))   str = "mph";
        else  str = "Km/h";

        LineDataSet lineDataSet = new LineDataSet(getDataSetVelocita(Velocita), getResources().getText(R.string.AndamentoVelocitaUltimi) + " " + Min + " "+ getResources().getText(R.string.minuti) +" (" + str + ")");

        if(puntiDisegnati==0) return;
        lineDataSet.setColor(Color.parseColor("#00adef"));
        lineDataSet.setFillColor(Color.parseColor("#00adef"));
        lineDataSet.setCircleColor(Color.parseColor("#00adef"));
        lineDataSet.setValueFormatter(new MyValueFormatter());
        lineDataSet.setValueTextColor(colorText);

        if(puntiDisegnati>15)
        {
            lineDataSet.setDrawCircles(false);
            lineDataSet.setLineWidth(1);

        }
        else
        {
            lineDataSet.setLineWidth(2);
        }
        lineDataSet.setDrawFilled(true);

        LineData lineData = new LineData(lineDataSet);
        lineChart.setData(lineData);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(formatter);
        xAxis.setTextColor(colorText);
        lineChart.getAxisLeft().setTextColor(colorText);
        lineChart.getAxisRight().setDrawLabels(false);
        lineChart.getLegend().setTextColor(colorText);
        lineChart.setDescription(null);
        if(modalitàUpDateRisparmioEn)  lineChart.invalidate();
        else lineChart.animateX(1000);

        double diff = max - min;
        if(diff>20)  lineChart.getAxisLeft().setStartAtZero(false);
        else lineChart.getAxisLeft().setStartAtZero(true);
    }

    /**
     * Non-positive or unparsable samples are skipped, but each entry keeps its original index as
     * x, so the labels from LegendaElement stay aligned with the times.
     */
    private ArrayList<Entry> getDataSetVelocita(String Velocita) {
        ArrayList<Entry> dataSet = new ArrayList<>() ;
        String[] VElementi = null;
        puntiDisegnati = 0;
        max = 0;
        min = 100000;

        if(Velocita.contains("@")) {
            VElementi = Velocita.split("@");
        }

        if(VElementi!=null) {
            for (int i = 0; i< VElementi.length; i++)
            {
                double value = Uty.ConvertToDouble(VElementi[i]);
                String umetri =  MainActivity.CaricaImpostazioni("UnitaMisuraAltitudine");
                // The setting is re-read for every sample. In "ft" mode speeds are converted to
                // miles per hour before being plotted and compared.
                if(umetri.equals("ft"))   value =    Uty.ConvertiKmhInMiglia((float) value);

                if(value>0) {
                    Entry val = new Entry(i, (float) value);
                    dataSet.add(val);
                    if(value>max) max =value;
                    if(value<=min) min =value;
                    puntiDisegnati++;
                }
            }
        }
        // minut is multiplied by puntiDisegnati on every call, so it becomes 0 once a dataset is
        // empty and stays 0 from then on.
        minut = minut*puntiDisegnati;



        return dataSet;
    }

    /**
     * Example: "0#120#125" in metres gives the entries (1, 120) and (2, 125), with puntiDisegnati
     * 2, max 125 and min 120. The first sample is skipped for being 0, and its label slot stays
     * empty.
     */
    private ArrayList<Entry> getDataSet(String Altitudini) {
        ArrayList<Entry> dataSet = new ArrayList<>() ;
        String[] VElementi = null;
        puntiDisegnati = 0;
        max = 0;
        min = 100000;

        if(Altitudini.contains("#")) {
            VElementi = Altitudini.split("#");
        }

        if(VElementi!=null) {
            for (int i = 0; i< VElementi.length; i++)
            {
                double value = Uty.ConvertToDouble(VElementi[i]);
                String umetri =  MainActivity.CaricaImpostazioni("UnitaMisuraAltitudine");
                if(umetri.equals("ft"))   value =    Uty.ConvertiMetriInFeet((float) value);

                if(value>0) {
                    Entry val = new Entry(i, (float) value);
                    dataSet.add(val);
                    if(value>max) max =value;
                    if(value<=min) min =value;
                    puntiDisegnati++;
                }

            }
        }
        minut = minut*puntiDisegnati;

        return dataSet;
    }

    /**
     * Pops this fragment off the parent manager's back stack, returning to the screen below.
     */
    private void chiudi() {

        getParentFragmentManager().popBackStack();
    }



    /**
     * Sets up the map, then draws the track. The thread policy is relaxed on the calling thread,
     * which is the main thread when called from onViewCreated or the timer task.
     */
    public void CaricaMappa() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Context ctx = requireContext();

        // The package name is sent as the user agent in osmdroid's tile requests.
        Configuration.getInstance().setUserAgentValue( ctx.getPackageName());

        Uty.ApplicaTipoMappa(map) ;

        map.setBuiltInZoomControls(true);
        map.setMultiTouchControls(true);
        map.setTilesScaledToDpi(true);

        // An interstitial may be shown here as well, so every map reload from the timer runs the
        // ad check again.
        VisualizzaInterstiziale();
        DisegnaPuntiPercorso();

    }

    /**
     * Draws the track as a wider white line under a 15-wide translucent blue one, which gives the
     * route a white border. Each call adds two new overlays to the map; PulisciMappa is what
     * removes them. Tracks shorter than 10 characters draw nothing.
     */
    public void DisegnaPuntiPercorso()
    {
        map.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);


        polylineBordo = new Polyline();
        polylineBordo.getOutlinePaint().setColor(Color.WHITE);
        polylineBordo.getOutlinePaint().setStrokeWidth(22);
        polylineBordo.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);


        polyline  = new Polyline();
        polyline.getOutlinePaint().setColor(Color.argb(210, 1, 87, 155));
        polyline.getOutlinePaint().setStrokeWidth(15);
        polyline.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);


        pathPoints = new ArrayList<>();
        double latitudine = 0;
        double longitudine = 0;
        String tracciato = StoricoPosizioniGPS_Percorso;
        // tracciato != "" compares references, so the length test is what decides. Points are
        // separated by '@', and each point has "lat#lon#alt".
        if(tracciato!= "" && tracciato.length()>=10) {

            String[] Elementi = tracciato.split("@");

            Log.e("andamento.class","N Punti="+Elementi.length);
            String[] Dati;
            int i = 0;
            List<Marker> items = new ArrayList<>();
            for (i = 0; i < Elementi.length; i++) {
                // Entries shorter than 5 characters or with fewer than three '#' fields are
                // skipped. An empty element, such as one after a trailing '@', is ignored this
                // way.
                if(Elementi[i]==null || Elementi[i].length()<5) continue;
                Dati = Elementi[i].split("#");
                if(Dati.length>=3) {
                    latitudine = Uty.ConvertToDouble(Dati[0]);
                    longitudine = Uty.ConvertToDouble(Dati[1]);

                    double altitudine = Uty.ConvertToDouble(Dati[2]);

                    GeoPoint startPoint = new GeoPoint(latitudine, longitudine);


                    if (map == null) return;
                    Marker Posizione = new Marker(map);
                    Posizione.setTextLabelFontSize(15);
                    Posizione.setTextLabelForegroundColor(Color.RED);
                    Posizione.setTitle(Dati[2]);
                    Posizione.setIcon(getResources().getDrawable(R.drawable.walk_map));
                    Posizione.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                    Posizione.setPosition(new GeoPoint(latitudine,longitudine));
                    items.add(Posizione);

                    pathPoints.add(startPoint);
                }

            }
            // Counts every split element, including the skipped ones.
            ultimoIndice_Percorso = Elementi.length;


            polylineBordo.setPoints(pathPoints);
            map.getOverlayManager().add(polylineBordo);


            polyline.setPoints(pathPoints);
            map.getOverlayManager().add(polyline);

            

            IMapController mapController = map.getController();
            // The zoom is set only on the first draw, while the center moves every time to the
            // last valid point. When no point parses, that center is 0,0.
            if(isZoomFatto==false) mapController.setZoom(17);
            isZoomFatto = true;

            GeoPoint startPoint = new GeoPoint(latitudine, longitudine);
            mapController.setCenter(startPoint);

        }
    }
    /**
     * The final clear() empties every overlay, so after this the map shows only tiles until
     * DisegnaPuntiPercorso adds new lines.
     */
    public void PulisciMappa()
    {
        int i = 0;
        Overlay ov = null;
        for (i = 0; i < map.getOverlays().size(); i++) {
            ov = map.getOverlays().get(i);
            if (ov instanceof Marker) {
                Marker m = (Marker) ov;
                String s = "String";
                if (m.getId().equals(s)) {
                    map.getOverlays().remove(ov);
                }
            }
        }
        map.getOverlays().clear();

        map.invalidate();
    }
    /**
     * Shows a full-screen ad only in the free edition. Uty.getTipoCircuitoADV(11) picks one of
     * three ad types (0, 1 or 2), and each requires its instance to be set; types 1 and 2 also
     * require the ad to be loaded. Any other value shows nothing.
     */
    public void VisualizzaInterstiziale() {
        // -------- VISUALIZZA  FULLBANNER
        if (MainPage.isFree) {
            if (Uty.getTipoCircuitoADV(11) == 0) {
                if (interstitial != null && MainPage.isFree == true && interstitial != null) {

                    interstitial.show(requireActivity());
                }
            }
            else if (Uty.getTipoCircuitoADV(11) == 1) {
                if (interstitialFB != null  && MainPage.isFree == true && interstitialFB.isAdLoaded()==true) {

                    interstitialFB.show();
                }
            }
            else if (Uty.getTipoCircuitoADV(11) == 2) {
                if (INTERSTITIAL_CAMBIOPAGINA != null && MainPage.isFree == true && INTERSTITIAL_CAMBIOPAGINA.isLoaded()) {
                    INTERSTITIAL_CAMBIOPAGINA.show();
                }
            }
        }
    }
    /**
     * Maps an x value to the time label at that index. An index outside LegendaElement, or a null
     * array, throws and shows "-".
     */
    IAxisValueFormatter formatter = new IAxisValueFormatter()
    {

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            try {
                return LegendaElement[(int) value];
            }catch (Exception e)
            {
                return "-";
            }
        }
    };


    /**
     * Opens a vendor auto-start settings screen only when Build.MANUFACTURER matches the checked
     * name, ignoring case. On other devices it does nothing.
     */
    public void auto_start_permission()
    {
        String manufacturer = Build.MANUFACTURER;

        if (  "xiaomi".equalsIgnoreCase(manufacturer)   ) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            startActivity(intent);
        }



    }
    /**
     * Restarts the refresh timer on return only if none is running and recording is on, which
     * makes up for the one stopped in onPause.
     */
    @Override
    public void onResume() {
        if(mTimer==null) {
            String start = MainActivity.CaricaImpostazioni("RecordAbilita");

            if(start!=null && start.equals("OK")) {
                AvviaTimer();
            }

        }
        super.onResume();
    }
    /**
     * Stopping the timer here means no view updates happen while the screen is not in the
     * foreground.
     */
    @Override
    public void onPause() {
        FermaTimer();
        super.onPause();

    }


    /**
     * Cancels the timer before the view goes away, so no posted update runs against a destroyed
     * view.
     */
    @Override
    public void onDestroyView() {
        try {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
        catch (Exception e) {}
        super.onDestroyView();

    }
}
