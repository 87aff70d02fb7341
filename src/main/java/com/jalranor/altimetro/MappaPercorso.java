/*
 * Shows a recorded or saved GPS route on an osmdroid map as a white-bordered blue line, and fills
 * the bars with distance, elapsed time, altitude change and route id. onViewCreated applies the
 * skin, wires the buttons, configures the map and draws once. When recording is enabled, a
 * one-second Timer keeps redrawing from the stored track; the back button, the back arrow and the
 * view's destruction all cancel it. Track data is a string of "@"-separated points with
 * "#"-separated latitude, longitude and altitude, read from the saved settings or from a route
 * handed over through a static field.
 */
package com.jalranor.altimetro;

import prinerel.sdk.PrineRelInterstitial;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.facebook.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;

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
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.TilesOverlay;

public class MappaPercorso  extends Fragment {

    /**
     * Refreshed in both onCreate and onViewCreated; RemindTask uses it to reach the main looper
     * from its background thread.
     */
    public static    Context contesto;
    private static    Activity activity;
    public static boolean isBannerDisplay=false;
    private View view;
    /**
     * Set by RenderizzaGraficaInBaseASkin and read by DisegnaPuntiPercorso to invert the map tile
     * colours, so the skin must be applied before the first draw.
     */
    private static boolean isDarkMode=false;

    public static PrineRelInterstitial INTERSTITIAL_CAMBIOPAGINA;
    public static InterstitialAd interstitial;
    private AdView adViewFB;

    ArrayList<OverlayItem> anotherOverlayItemArray;

    /**
     * Lets the zoom be set to 17 only on this instance's first draw, so later timer redraws don't
     * reset a zoom the user changed.
     */
    private boolean isZoomFatto=false;
    /**
     * Loaded from resources for the first valid point and reused for every later marker.
     */
    private  Drawable iconaMarker=null;



    public MappaPercorso() {
        // Required empty public constructor
    }
    public static MappaPercorso newInstance() {
        MappaPercorso fragment = new MappaPercorso();
        return fragment;
    }

    public static com.facebook.ads.InterstitialAd interstitialFB;
    private boolean isViewRealTimePoint=false;

    /**
     * Route length in metres. It is reset at the start of each draw and summed over consecutive
     * valid point pairs.
     */
    public static double Distanza=0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contesto=requireContext();
        activity=requireActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mappapercorso, container, false);

        return rootView;
    }
    public static long TempoTotaleDaPercorsoSalvato=0;
    public static long TempoRealeDaPercorsoSalvato=0;
    /**
     * Points of a route picked in the list. DisegnaPuntiPercorso reads this once and then clears
     * it, so the timer does not reload it every second.
     */
    public static String PuntiCaricatiDaPercorsoSalvato="";
    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {
        this.view = requireView();
        contesto=requireContext();
        activity=requireActivity();

        // Runs first because it sets isDarkMode, which the drawing below reads.
        RenderizzaGraficaInBaseASkin();



        InizializzaEventi();
        // Lifts every thread-policy restriction for the main thread, so disk or network work done
        // there is not flagged.
        StrictMode.ThreadPolicy policy = new
                StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // osmdroid sends this user agent with its tile requests, so it must be set before the map
        // starts loading tiles.
        Configuration.getInstance().setUserAgentValue(requireContext().getPackageName());


        map = this.view.findViewById(R.id.MappaGps);
        Uty.ApplicaTipoMappa(map);
        map.setBuiltInZoomControls(true);
        map.setMultiTouchControls(true);
        map.setTilesScaledToDpi(true);
        VisualizzaInterstiziale();
        // Only the exact value "OK" enables live redrawing. Any other value stops a timer that may
        // still be running.
        if (MainActivity.CaricaImpostazioni("RecordAbilita").equals("OK"))
        {
            isViewRealTimePoint=true;
        }
        else
        {
            isViewRealTimePoint=false;
        }
        if (isViewRealTimePoint==true)
        {
            // The period is one second and the first run fires at once, so on this path the track
            // is drawn both by the timer and by the direct call below.
            AvviaTimer(1);
        }
        else
        {
            if (timer!=null)
            {
                timer.cancel();
                timer=null;
            }
        }
        DisegnaPuntiPercorso();

        InizializzaDati();

        // Keeps the screen on only while the "SempreAttivo" setting is exactly "OK"; otherwise the
        // flag is cleared in case an earlier screen set it.
        String Risultato=MainActivity.CaricaImpostazioni("SempreAttivo");
        if (Risultato.equals("OK"))
        {
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }
        else
        {
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        requireActivity().getOnBackPressedDispatcher().addCallback(
                getViewLifecycleOwner(),
                new OnBackPressedCallback(true /* enabled by default */) {
                    @Override
                    public void handleOnBackPressed() {
                        // Handle the back button event
                        FermaTimer();
                        // Disabled before forwarding; otherwise onBackPressed would dispatch
                        // straight back to this same callback instead of reaching the next
                        // handler.
                        setEnabled(false);
                        requireActivity().onBackPressed();
                    }
                }
        );
    }

    private void RenderizzaGraficaInBaseASkin()
    {
        FrameLayout sfondo=this.view.findViewById(R.id.LLTotaleScreen);
        LinearLayout barraTop=this.view.findViewById(R.id.LLBarraTop);
        LinearLayout barraDown=this.view.findViewById(R.id.LLBarraDown);
        String skin=MainActivity.CaricaImpostazioni("SkinSport");
        ImageView imgBack=this.view.findViewById(R.id.imgBack);
        ImageView imgStrada=this.view.findViewById(R.id.imageView2);
        ImageView imgOrologio=this.view.findViewById(R.id.imageView3);
        ImageView imgDislivello=this.view.findViewById(R.id.imageView4);
        // A null or any other value falls back to the light skin.
        if (skin!=null && skin.equals("OK"))
        {
            //Skin scura
            sfondo.setBackgroundResource(R.drawable.sfondo4);
            barraTop.setBackgroundColor(Color.parseColor("#88000000"));
            barraDown.setBackgroundColor(Color.parseColor("#88000000"));
            imgBack.setImageResource(R.drawable.back_w);
            imgStrada.setImageResource(R.drawable.ico_street_w);
            imgOrologio.setImageResource(R.drawable.ico_orologio_w);
            imgDislivello.setImageResource(R.drawable.ico_dislivello_w);
            ((TextView)this.view.findViewById(R.id.textView3)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView)this.view.findViewById(R.id.TWDatiMappa)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView)this.view.findViewById(R.id.TWUnitaDistanza)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView)this.view.findViewById(R.id.TWTempo)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView)this.view.findViewById(R.id.TWDislivello)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView)this.view.findViewById(R.id.TWUnitaAltitudine)).setTextColor(Color.parseColor("#FFFFFF"));
            ((ImageView)this.view.findViewById(R.id.mapButton)).setImageResource(R.drawable.layer_w);
            isDarkMode=true;
        }
        else
        {
            //Skin chiara
            sfondo.setBackgroundResource(R.drawable.sfondo3);
            barraTop.setBackgroundColor(Color.parseColor("#88FFFFFF"));
            barraDown.setBackgroundColor(Color.parseColor("#88FFFFFF"));
            imgBack.setImageResource(R.drawable.back);
            imgStrada.setImageResource(R.drawable.ico_street);
            imgOrologio.setImageResource(R.drawable.ico_orologio);
            imgDislivello.setImageResource(R.drawable.ico_dislivello);
            ((TextView)this.view.findViewById(R.id.textView3)).setTextColor(Color.parseColor("#333333"));
            ((TextView)this.view.findViewById(R.id.TWDatiMappa)).setTextColor(Color.parseColor("#333333"));
            ((TextView)this.view.findViewById(R.id.TWUnitaDistanza)).setTextColor(Color.parseColor("#333333"));
            ((TextView)this.view.findViewById(R.id.TWTempo)).setTextColor(Color.parseColor("#333333"));
            ((TextView)this.view.findViewById(R.id.TWDislivello)).setTextColor(Color.parseColor("#333333"));
            ((TextView)this.view.findViewById(R.id.TWUnitaAltitudine)).setTextColor(Color.parseColor("#333333"));
            ((ImageView)this.view.findViewById(R.id.mapButton)).setImageResource(R.drawable.layer);
            isDarkMode=false;
        }
    }

    private void chiudi() {
        // Torna al fragment precedente
        getParentFragmentManager().popBackStack();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The MapView is told of the fragment's pause and resume so it can stop and restart its
        // own work along with the screen.
        map.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        map.onResume();
    }

    @Override
    public void onDestroyView() {
        try
        {
            // Cancelling here stops RemindTask from scheduling redraws once the view is gone. Work
            // already posted still checks isAdded before drawing.
            if(timer!=null)
            {
                timer.cancel();
                timer=null;
            }
        }
        catch (Exception ex)
        {

        }

        super.onDestroyView();

    }
    private void DisegnaLineaPercorso()
    {

    }
    /**
     * Count of "@"-separated segments in the last drawn track, including rows skipped as too short
     * or malformed.
     */
    public static   int ultimoIndice_Percorso;
    public void DisegnaPuntiPercorso() {

        // Cleared first, so each redraw (one per timer tick) sums the distance afresh instead of
        // adding to the previous total.
        Distanza=0;
        map= this.view.findViewById(R.id.MappaGps);
        map.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        // Removes every overlay, including the previous lines, so they can be rebuilt from the
        // full track.
        map.getOverlays().clear();

        if (isDarkMode)
            map.getOverlayManager().getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);

        // Both lines get the same points. The 22 px white line sits under the 15 px blue one,
        // leaving a 3.5 px white edge on each side.
        polylineBordo= new Polyline();
        polylineBordo.getOutlinePaint().setColor(Color.WHITE); //borderline
        polylineBordo.getOutlinePaint().setStrokeWidth(22); //borderline
        polylineBordo.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND); //Sostituire con SQUARE per accentuare angoli sghembi

        polyline= new Polyline();
        polyline.getOutlinePaint().setColor(Color.argb(210,1,87,155)); //labasseLINEA
        polyline.getOutlinePaint().setStrokeWidth(15); //labasseLINEA
        polyline.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND); //Sostituire con SQUARE per accentuare angoli sghembi

        pathPoints = new ArrayList<>();


        String Riga="";
        String Tracciato=MainActivity.CaricaImpostazioni("StoricoPosizioniGPS_Percorso");


        // A handed-over route longer than five characters replaces the stored track. The list icon
        // is then hidden because a chosen route is already on screen.
        if (PuntiCaricatiDaPercorsoSalvato!="" && PuntiCaricatiDaPercorsoSalvato.length() > 5) {
            //Carica il tracciato corrente dal percorso selezionato in lista
            Tracciato=PuntiCaricatiDaPercorsoSalvato;
            PuntiCaricatiDaPercorsoSalvato=""; //Resetta
            //Resetta tracciato per evitare che ricarichi in continuazione la vecchia versione
            ImageView listicon=view.findViewById(R.id.imgList);
            listicon.setVisibility(View.GONE);

        }
        // A track of fewer than ten characters draws nothing and leaves the text in the bars as it
        // was.
        if (Tracciato!="" && Tracciato.length()>=10)
        {
            // The string returned here is split on "@" into points, and each point is split on "#"
            // into latitude, longitude and altitude.
            Tracciato= Uty.LisciaTracciato(Tracciato);
            String[] punti=Tracciato.split("@");
            int TotalePercorso=punti.length;
            Log.e("MappaPercorso","N Punti="+TotalePercorso);


            // La2 and Lo2 hold the previous point. Their starting value of -1 means no point has
            // been read yet, so the first point adds no distance.
            double La1=-1;
            double Lo1=0;
            double La2=-1;
            double Lo2=-1;
            double LaUltimo=0;

            float dist=0;

            List<Marker> items = new ArrayList<Marker>();
            for (int i = 0; i < punti.length; i++)
            {
                Riga=punti[i];
                // Rows under five characters or with fewer than three fields are skipped, and the
                // previous point stays as it was for the next row.
                if (Riga!=null && Riga.length()>=5)
                {
                    String[] param=Riga.split("#");
                    if (param.length>=3) {
                        /// par[0]=lat  param[1]=lon   param[2]=alt
                        La1 = Uty.ConvertToDouble(param[0]);
                        Lo1 = Uty.ConvertToDouble(param[1]);

                        GeoPoint punto=new GeoPoint(La1,Lo1);

                        // Example: if the previous and current points are 100 m apart, dist is 100
                        // and Distanza grows by 100. The current point then becomes the previous
                        // one, through La2 here and Lo2 at the end of the row.
                        if (La2!=-1 && Lo2!=-1) {
                            dist = Uty.CalcolaDistanza(La2,Lo2,La1,Lo1);
                            La2 = La1;

                            Distanza=Distanza+dist;
                        }
                        else
                        {
                            dist=0;
                            La2 = La1;
                        }

                        Marker marker;
                        // If the map is missing or a marker cannot be built, the method returns
                        // before any line is added, leaving the map with its overlays cleared.
                        if (map==null) {return;}
                        try
                        {
                            marker = new Marker(map);
                        }catch (Exception exb) { return;}

                        marker.setTextLabelFontSize(15);
                        marker.setTextLabelForegroundColor(Color.RED);
                        marker.setTitle(param[2]);//altitudine
                        if (iconaMarker==null) {
                            Resources rs = getResources();
                            iconaMarker = rs.getDrawable(R.drawable.walk_map);
                        }
                        marker.setIcon(iconaMarker);
                        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                        // La2 already holds the current latitude at this point, so this is the
                        // current point's position.
                        marker.setPosition(new GeoPoint(La2, Lo1));
                        items.add(marker);
                        pathPoints.add(punto);

                        Lo2 = Lo1;
                        LaUltimo = La2;


                    }
                }
            }



            ultimoIndice_Percorso=punti.length;


            // The border is added first so that the blue line is drawn on top of it.
            polylineBordo.setPoints(pathPoints);
            map.getOverlayManager().add(polylineBordo);

            polyline.setPoints(pathPoints);
           map.getOverlayManager().add(polyline);


            IMapController mapController = map.getController();

            if (isZoomFatto==false)
            {
                mapController.setZoom(17);
            }
            isZoomFatto=true;
            // Centres on the last valid point at every draw, so while the timer runs the view
            // follows the newest position once a second.
            mapController.setCenter(new GeoPoint(LaUltimo,Lo1));







        //Letture variabili globali

            TextView datimappa = this.view.findViewById(R.id.TWDatiMappa);
            TextView uMis = this.view.findViewById(R.id.TWUnitaDistanza);
            TextView tempo = this.view.findViewById(R.id.TWTempo);
            TextView dislivellotw = this.view.findViewById(R.id.TWDislivello);
            TextView udislivello = this.view.findViewById(R.id.TWUnitaAltitudine);
            String unita = MainActivity.CaricaImpostazioni("UnitaMisuraAltitudine");
        // Example: 1609.344 m is 5280 ft, which divided by 5280 shows "1.00" mi; in metres, 2500 m
        // shows "2.50" Km. String.format uses the default locale, so the decimal separator may be
        // a comma.
        if (unita.equals("ft")) {
            float FeetConv=Uty.ConvertiMetriInFeet((float) Distanza);
            float ConvIn_mi = FeetConv / 5280;
            String testoDistanza = String.format("%.2f", ConvIn_mi);
            datimappa.setText(testoDistanza);
            udislivello.setText("ft");
            uMis.setText("mi");

        } else {
            String testoDistanza = String.format("%.2f", Distanza / 1000);
            datimappa.setText(testoDistanza);
            udislivello.setText("m");
            uMis.setText("Km");
        }
        // The altitude change comes from the stored altitude history, not from the third field of
        // the track points. In feet it is converted and then truncated to a whole number.
        int Dislivello=Uty.CalcolaVariazioneAltitudine_int(andamento.Get_ServiceStoricoAltitudine());
        dislivellotw.setText(""+(unita.equals("ft") ? (int) Uty.ConvertiMetriInFeet(Dislivello) : Dislivello));

        // The elapsed time is cast to int before Uty.getTimeLabel formats it.
        int tempof=(int)andamento.Get_TempoEffettivo();
        tempo.setText(Uty.getTimeLabel(tempof));

            TextView idp= this.view.findViewById(R.id.TWIdPercorso);
            // Shows the id of the loaded route when a route map is in memory, otherwise the id
            // that Uty.getIDPercorso returns.
            int idpercorso=andamento.isMappaInMemoria ? andamento.IdPercorsoCaricato : Uty.getIDPercorso();
            idp.setText(""+idpercorso);

        }

    }

    org.osmdroid.views.overlay.Polyline polyline;
    org.osmdroid.views.overlay.Polyline polylineBordo;
    private ArrayList<GeoPoint> pathPoints;
    public static double latitudineMap=-1;
    public static double longitudineMap=-1;



    public static int tempoPerChiusura=0;
    public static boolean isChiudiDopo30sec=false;
    MapView map = null;


    /**
     * Runs on the Timer's background thread. The redraw is posted to the main looper because views
     * may only be touched there, and isAdded skips it if the fragment has been detached before the
     * post runs.
     */
    class RemindTask extends TimerTask {
        public void run() {

            Handler handler = new Handler(contesto.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    if (!isAdded()) return;

                    DisegnaPuntiPercorso();

                }
            });




            // The tick counter is a static field shared by all instances. With the one-second
            // period, 30 ticks is about 30 seconds, and the counter goes back to zero at 30
            // whether or not auto-close is on.
            tempoPerChiusura++;
            if (tempoPerChiusura>=30)
            {
                tempoPerChiusura=0;
                if (isChiudiDopo30sec)
                {
                    // The timer is stopped before the close is posted, so no further tick
                    // schedules a redraw.
                    FermaTimer();
                    // Il back stack si tocca solo dal thread principale, e solo se il fragment e' ancora attaccato
                    handler.post(new Runnable() {
                        public void run() {
                            if (isAdded()) chiudi();
                        }
                    });
                }
            }

        }
    }
    Timer timer;
    /**
     * sec is the period in seconds; the task first runs with no delay.
     */
    public void AvviaTimer(int sec)
    {
        timer = new Timer();
        timer.schedule(new RemindTask(), 0, // initial delay
                sec * 1000); // period
    }
    /**
     * Does nothing when no timer is set. Setting the field to null lets the null checks elsewhere
     * see that no timer is active.
     */
    public void FermaTimer()
    {
        try {
            if (timer!=null)
            {
                timer.cancel();
                timer=null;
            }
        }catch (Exception exx)
        {}
    }

    public void InizializzaDati() {
    }

    public void InizializzaEventi() {
        ImageView back=this.view.findViewById(R.id.imgBack);
        // The timer is stopped before the back stack is popped, so no tick redraws a fragment that
        // is leaving.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FermaTimer();
                chiudi();
            }
        });
        ImageView list=this.view.findViewById(R.id.imgList);
        // Opens the route list above the main page under the tag "LISTA_PERCORSI"; the cast
        // requires the hosting activity to be a MainPage.
        list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainPage)requireActivity()).openFragmentAboveMain(new ListaPercorsi(),"LISTA_PERCORSI");

            }
        });


        ImageView mapbtn = view.findViewById(R.id.mapButton);

        mapbtn.setOnClickListener(view -> {
            PopupMenu popup = new PopupMenu(requireContext(), view);

            String lstandard = getString(R.string.Standard);
            String ltoponomastica = getString(R.string.Toponomastica);
            String lciclabile = getString(R.string.Ciclabile);

            popup.getMenu().add(lstandard);
            popup.getMenu().add(ltoponomastica);
            popup.getMenu().add(lciclabile);

            // The chosen item is matched against the localized titles; anything that matches
            // neither of the other two is saved as "Standard". The choice is stored and then
            // applied to the current map straight away.
            popup.setOnMenuItemClickListener(item -> {
                String title = item.getTitle().toString();

                if (title.equals(ltoponomastica)) {
                    Uty.SalvaTipoMappa("Toponomastica");

                } else if (title.equals(lciclabile)) {
                    Uty.SalvaTipoMappa("Ciclabile");
                }
                else{
                    Uty.SalvaTipoMappa("Standard");
                }
                Uty.ApplicaTipoMappa(map);
                return true;
            });

            popup.show();
        });


    }

    /**
     * Adds a two-point demo line at fixed coordinates on top of whatever overlays the map already
     * has.
     */
    public void Test() {
         map = view.findViewById(R.id.MappaGps);

        //Demo polyline:
        List<GeoPoint> points = new ArrayList<>();
        points.add(new GeoPoint(/*latitude*/43.3648259, /*longitude*/12.538306));
        points.add(new GeoPoint(43.3648259, 12.508306));

        Polyline line = new Polyline();
        line.setPoints(points);

        // Returning false leaves the tap unhandled, so other overlays and the map still receive
        // it.
        line.setOnClickListener(new Polyline.OnClickListener() {
            @Override
            public boolean onClick(Polyline polyline, MapView mapView, GeoPoint eventPos) {
                return false;
            }
        });

        map.getOverlayManager().add(line);

    }




    /**
     * Shown only in the free version. The network is chosen by getTipoCircuitoADV(11): 0 uses the
     * Google interstitial, 1 uses Facebook, and 2 uses PrineRel. The Facebook and PrineRel ads are
     * shown only once they have loaded.
     */
    public void VisualizzaInterstiziale()
    {
if(MainPage.isFree==true) {
    // Each branch reads the network choice from Uty.getTipoCircuitoADV(11) again. A value other
    // than 0, 1 or 2 shows nothing.
    if (Uty.getTipoCircuitoADV(11) == 0) {
        if (interstitial != null && MainPage.isFree) {
            if (interstitial != null) {
                interstitial.show(requireActivity());
            }
        }
    } else if (Uty.getTipoCircuitoADV(11) == 1) {
        //FB
        if (interstitialFB != null && MainPage.isFree) {
            if (interstitialFB.isAdLoaded()) {
                interstitialFB.show();
            }
        }
    } else if (Uty.getTipoCircuitoADV(11) == 2) {
        //AD_MOST
        if (INTERSTITIAL_CAMBIOPAGINA != null && MainPage.isFree) {
            if (INTERSTITIAL_CAMBIOPAGINA.isLoaded()) {
                INTERSTITIAL_CAMBIOPAGINA.show();
            }
        }
    }
}
    }


}
