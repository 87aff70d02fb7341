/*
 * Shows an osmdroid map centred on one point read from the static latitudineMap and
 * longitudineMap, with a single marker drawn there. Those statics are read only once, when the
 * view is created, and start at -1. onViewCreated applies the skin first, which sets isDarkMode so
 * map tiles can be colour-inverted, then may show a full-screen ad from one of three static
 * interstitial slots, then configures the map. onPause and onResume forward to the MapView
 * assigned in onViewCreated.
 */
package com.jalranor.altimetro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.ArrayList;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.TilesOverlay;

public class MappaOsm extends Fragment {

    /**
     * Backs the marker overlay and holds only the single position marker.
     */
    ArrayList<OverlayItem> anotherOverlayItemArray;

    MapView map = null;
    private View view;
    public Context contesto;
    private Activity activity;
    /**
     * Read only in onViewCreated, so changing it later does not move a map already on screen.
     */
    public static double latitudineMap = -1;
    public static double longitudineMap = -1;
    private static boolean isDarkMode = false;
    private AdView adViewFB;
    /**
     * Three static interstitial slots; VisualizzaInterstiziale reads only the one matching the
     * current ad circuit code.
     */
    public static InterstitialAd interstitial;
    public static com.facebook.ads.InterstitialAd interstitialFB;
    public static MaxInterstitialAd interstitialMAX;


    public MappaOsm() {
        // Required empty public constructor
    }

    public static MappaOsm newInstance() {
        return new MappaOsm();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contesto= requireContext();
        activity= requireActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.mappaosm, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the lifecycle to osmdroid; map is assigned in onViewCreated, which runs before
        // onPause and onResume.
        map.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        map.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View viewParam, Bundle savedInstanceState) {

        view=requireView();
        contesto = requireContext();
        activity= requireActivity();


        RenderizzaGraficaInBaseASkin();
        VisualizzaInterstiziale();

        // Replaces the current thread's StrictMode policy with one that permits all operations, so
        // disk and network work on this thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // osmdroid sends this user agent with tile requests; the app's package name is used as its
        // value.
        Configuration.getInstance().setUserAgentValue(requireContext().getPackageName());

        map = view.findViewById(R.id.MappaGps);
        map.setTileSource(TileSourceFactory.MAPNIK);

        map.setBuiltInZoomControls(true);
        map.setMultiTouchControls(true);
        // Scales tiles to the screen density so map detail keeps its physical size on dense
        // displays.
        map.setTilesScaledToDpi(true);

        //settaggio tema dark/light
        if (isDarkMode) map.getOverlayManager().getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);

        // Dark skin has already inverted tile colours through the tiles overlay; zoom 19 is a
        // close street-level view centred on the stored point.
        IMapController mapController = map.getController();
        mapController.setZoom(19);
        GeoPoint startPoint = new GeoPoint(latitudineMap, longitudineMap);
        mapController.setCenter(startPoint);

        // This item carries the punto drawable and is the only one placed on the map.
        OverlayItem myLocationOverlayItem = new OverlayItem("Here", "SampleDescription", startPoint);
        myLocationOverlayItem.setMarker(getResources().getDrawable(R.drawable.punto));



        ArrayList<OverlayItem> overlayItemArray = new ArrayList<OverlayItem>();
        OverlayItem anotherOverlayItem = new OverlayItem("New Overlay", "Overlay Description", startPoint);
        overlayItemArray.add(anotherOverlayItem);
        anotherOverlayItemArray = new ArrayList<OverlayItem>();
        anotherOverlayItemArray.add(myLocationOverlayItem);

        // The null listener means taps on the marker have no handler.
        ItemizedIconOverlay<OverlayItem> currentLocationOverlay = new ItemizedIconOverlay<OverlayItem>(requireContext(), anotherOverlayItemArray, null);

        map.getOverlays().add(currentLocationOverlay);

        // Same pattern as in ListaPercorsi: the callback disables itself, then hands the back
        // press to the activity.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setEnabled(false);

                requireActivity().onBackPressed();
            }
        });

    }



    //Imposta la pagina in modalita' light/dark in base all'impostazione della skin
    private void RenderizzaGraficaInBaseASkin() {

        //settaggio tema dark/light
        final String Skin =  MainActivity.CaricaImpostazioni("SkinSport");
        ImageView iconaBack       = view.findViewById(R.id.imgBack);
        LinearLayout LLBarraTop   = view.findViewById(R.id.LLBarraTop);

        if (Skin!=null && Skin.equals("OK")) {
            //SKIN SCURA
            iconaBack.setImageResource(R.drawable.back_w);
            LLBarraTop.setBackgroundColor(Color.parseColor("#88000000"));

            isDarkMode = true;
        }
        else {
            //SKIN CHIARA
            iconaBack.setImageResource(R.drawable.back);
            LLBarraTop.setBackgroundColor(Color.parseColor("#88FFFFFF"));

            isDarkMode = false;
        }

        //Tocco pulsante BACK
        iconaBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chiudi();
            }
        });
    }


    private void chiudi() {
        getParentFragmentManager().popBackStack();
    }

    /**
     * Runs only for free users; Uty.getTipoCircuitoADV(11) returns 0, 1 or 2 to pick a slot, and
     * any other value shows nothing.
     */
    public void VisualizzaInterstiziale() {

        //GESTIONE IMPRESSION FullScreen
        if (MainPage.isFree) {

            // GESTIONE INTERSTIZIALE IN BASE AL CIRCUITO ADV
            if (Uty.getTipoCircuitoADV(11) == 0) {
                if (interstitial != null && MainPage.isFree && interstitial != null) {
                    interstitial.show(requireActivity());
                }
            }
            else if (Uty.getTipoCircuitoADV(11) == 1) {
                // The second and third slots also require the ad to report itself loaded or ready,
                // so an unloaded ad is skipped silently.
                if (interstitialFB != null && MainPage.isFree && interstitialFB.isAdLoaded()) {

                    interstitialFB.show();
                }
            }
            else if (Uty.getTipoCircuitoADV(11) == 2) {
                if (interstitialMAX != null && MainPage.isFree && interstitialMAX.isReady()) {
                    interstitialMAX.showAd();
                }
            }

        }
    }

}
