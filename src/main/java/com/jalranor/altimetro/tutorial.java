/*
 * Runs a paged onboarding walkthrough as a fragment. The static step counter passo chooses which
 * icon and text RicaricaSchermata shows. Swipes and the back handler move it, and step 9 saves the
 * Tutorial flag and pops the fragment. Step 3 holds the location-permission panel: its button
 * starts a foreground request, and the result, in onRequestPermissionsResult, carries on into the
 * background-permission handling and may open a second request. Since passo, isDarkMode and
 * contesto are static, they outlive one view, so onViewCreated redraws a nonzero step after
 * recreation.
 */
package com.jalranor.altimetro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class tutorial extends Fragment {

    /**
     * Only step 99 in RicaricaSchermata writes this, setting it false.
     */
    public static boolean isCancelButton;

    /**
     * Static copy of the context, refreshed in onCreate and again in onViewCreated, and read by
     * both permission request methods.
     */
    private static Context contesto;

    private View view;
    private Activity activity;

    /**
     * Current slide index, static so it persists across fragment instances. Values 0 to 8 are
     * slides, 9 closes the tutorial and resets this to 0, and 99 is a single confirmation screen.
     */
    public static int passo = 0;
    public static int passo_dacuiRipartire = 6;

    public static final int REQUEST_CODE_PERMISSIONS_FOREGROUND = 101;
    public static final int REQUEST_CODE_PERMISSIONS_BACKGROUND = 191;

    /**
     * Set by RenderizzaGraficaInBaseASkin and read by ImpostaPuntino to pick white dots on the
     * dark skin, so the skin must be applied before the dots are drawn.
     */
    private static boolean isDarkMode = false;

    /**
     * Becomes true as soon as either request method runs, whether or not a dialog actually
     * appeared, and from then on lets PassoAvanti leave step 3 even if permission was refused.
     */
    private boolean mascheraMostrata = false;

    /**
     * Picks one of two looks from the stored SkinSport setting. Only the exact value "OK" selects
     * the dark background with white text; null or any other value gets the light background with
     * dark grey text. The panel colours are #AARRGGBB values, so alpha 22 gives a faint white
     * overlay and 66 a denser one.
     */
    private void RenderizzaGraficaInBaseASkin(){
        LinearLayout LLSfondo = view.findViewById(R.id.LLTotaleScreen);
        LinearLayout LLayout = view.findViewById(R.id.LLayout);

        String skSport = MainActivity.CaricaImpostazioni("SkinSport");

        if (skSport != null && skSport.equals("OK")){
            LLSfondo.setBackgroundResource(R.drawable.sfondo4);
            LLayout.setBackgroundColor(Color.parseColor("#22FFFFFF"));

            TextView TWTitolo = view.findViewById(R.id.TWTitolo);
            TextView TWTesto = view.findViewById(R.id.TWTesto);
            TextView TWTesto2 = view.findViewById(R.id.textView4);
            Button ButtPermessi = view.findViewById(R.id.ButtConcediPermessi);
            TextView TWFine = view.findViewById(R.id.TWFine);
            TextView TWStatoPosizione = view.findViewById(R.id.TWStatoPosizione);
            TextView TWStatoPosizioneSempre = view.findViewById(R.id.TWStatoPosizioneSempre);

            TWTitolo.setTextColor(Color.parseColor("#FFFFFF"));
            TWTesto.setTextColor(Color.parseColor("#FFFFFF"));
            TWTesto2.setTextColor(Color.parseColor("#FFFFFF"));
            ButtPermessi.setTextColor(Color.parseColor("#FFFFFF"));
            TWFine.setTextColor(Color.parseColor("#FFFFFF"));
            TWStatoPosizione.setTextColor(Color.parseColor("#FFFFFF"));
            TWStatoPosizioneSempre.setTextColor(Color.parseColor("#FFFFFF"));

            isDarkMode = true;
        }else{
            LLSfondo.setBackgroundResource(R.drawable.sfondo3);
            LLayout.setBackgroundColor(Color.parseColor("#66FFFFFF"));
            TextView TWTitolo = view.findViewById(R.id.TWTitolo);
            TextView TWTesto = view.findViewById(R.id.TWTesto);
            TextView TWTesto2 = view.findViewById(R.id.textView4);
            Button ButtPermessi = view.findViewById(R.id.ButtConcediPermessi);
            TextView TWFine = view.findViewById(R.id.TWFine);
            TextView TWStatoPosizione = view.findViewById(R.id.TWStatoPosizione);
            TextView TWStatoPosizioneSempre = view.findViewById(R.id.TWStatoPosizioneSempre);

            TWTitolo.setTextColor(Color.parseColor("#333333"));
            TWTesto.setTextColor(Color.parseColor("#333333"));
            TWTesto2.setTextColor(Color.parseColor("#333333"));
            ButtPermessi.setTextColor(Color.parseColor("#333333"));
            TWFine.setTextColor(Color.parseColor("#333333"));
            TWStatoPosizione.setTextColor(Color.parseColor("#333333"));
            TWStatoPosizioneSempre.setTextColor(Color.parseColor("#333333"));

            isDarkMode = false;
        }
    }

    // chiude la pagina tornando indietro
    private void chiudi(){
        // popBackStack is asynchronous, so the fragment is removed after the current callback
        // returns rather than at once.
        FragmentManager fm = getParentFragmentManager();
        fm.popBackStack();
    }

    /**
     * Takes no arguments. The screen shown depends on the static passo when the view is created;
     * for example, passo 99 yields the single confirmation screen.
     */
    public static tutorial newInstance() {
        return new tutorial();
    }

    /**
     * Returns true only when fine and coarse location are held and, from Android 10, background
     * location too. Otherwise it requests whatever is missing and returns false, with the answer
     * arriving later in onRequestPermissionsResult. Background is asked only once foreground is
     * held, and PermessiGPS_foreground is saved as OK whenever both foreground permissions are
     * present.
     */
    private boolean requestLocationPermission() {
        Context context = contesto;

        mascheraMostrata = true;

        // controllo che ho permessi dal GPS
        boolean permessoGpsCoarse = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean permessoGpsFine = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (permessoGpsCoarse && permessoGpsFine) {
            // Ho i permessi anche per il background?
            MainActivity.SalvaImpostazioni("PermessiGPS_foreground", "OK");
            boolean permessoGpsBackground = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (permessoGpsBackground) {
                    // Abbiamo i permessi GPS anche per il background, possiamo procedere
                    return true;
                } else {
                    // Abbiamo i permessi GPS in Foreground ma non per il Background, richiedi anche questo
                    requestPermissions(
                            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                            REQUEST_CODE_PERMISSIONS_BACKGROUND
                    );
                    return false;
                }
            } else {
                // Versione Android inferiore a Android 10, non ci sono distinzioni tra permessi GPS in foreground e background
                return true;
            }
        } else {
            // Richiede il permesso per l'utilizzo del GPS: da Android 12 la posizione precisa si chiede insieme a quella approssimativa
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_CODE_PERMISSIONS_FOREGROUND
            );
            return false;
        }
    }

    /**
     * Makes the same checks as requestLocationPermission, but only ever asks for the background
     * permission. When foreground access is missing it returns false without opening any dialog.
     * It is called from the background branch of onRequestPermissionsResult, so a foreground
     * refusal does not reopen the foreground dialog.
     */
    private boolean requestLocationPermissionBackground() {
        Context context = contesto;

        mascheraMostrata = true;

        // controllo che ho permessi dal GPS
        boolean permessoGpsCoarse = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean permessoGpsFine = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (permessoGpsCoarse && permessoGpsFine) {
            // Ho i permessi anche per il background?
            MainActivity.SalvaImpostazioni("PermessiGPS_foreground", "OK");
            boolean permessoGpsBackground = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (permessoGpsBackground) {
                    // Abbiamo i permessi GPS anche per il background, possiamo procedere
                    return true;
                } else {
                    // Abbiamo i permessi GPS in Foreground ma non per il Background, richiedi anche questo
                    requestPermissions(
                            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                            REQUEST_CODE_PERMISSIONS_BACKGROUND
                    );
                    return false;
                }
            } else {
                // Versione Android inferiore a Android 10, non ci sono distinzioni tra permessi GPS in foreground e background
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Redraws the two status icons, the background warning and the grant button from the live
     * permission state. Below Android 10 the background row mirrors the foreground row, because
     * secondaOK starts as primaOK. The guards and the catch keep it silent when onResume runs
     * while the view is gone, the fragment is detached or the step-3 widgets are absent.
     */
    public void AggiornaStatoPermessi() {
        try {
            if (view == null || !isAdded()) return;

            ImageView imgGpsSempre = view.findViewById(R.id.imgStatoPosizioneSempre);
            ImageView imgGps = view.findViewById(R.id.imgStatoPosizione);
            TextView TBGpsSempre = view.findViewById(R.id.TWAvvisoPosizioneSempre);

            if (imgGps == null || imgGpsSempre == null || TBGpsSempre == null) return;

            Context context = requireContext();

            boolean primaOK = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            boolean secondaOK = primaOK;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                secondaOK = secondaOK &&
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            }

            imgGps.setImageResource(primaOK ? R.drawable.ico_ok : R.drawable.ico_error);
            imgGpsSempre.setImageResource(secondaOK ? R.drawable.ico_ok : R.drawable.ico_error);
            TBGpsSempre.setVisibility(secondaOK ? View.GONE : View.VISIBLE);

            // Nasconde il bottone se tutti i permessi sono concessi
            Button ButtConcedi = view.findViewById(R.id.ButtConcediPermessi);
            if (ButtConcedi != null) {
                // The button stays until every needed permission is held. For example, foreground
                // granted but background refused on Android 10 or later keeps it visible.
                ButtConcedi.setVisibility((primaOK && secondaOK) ? View.GONE : View.VISIBLE);
            }
        }catch(Exception ignored){}
    }

    /**
     * Turns all nine dots off, then lights the one at index passo, in white when isDarkMode is
     * set. For passo 3 on the sport skin, Punt4 gets punto_acceso_w; for passo 9 or 99 no dot is
     * lit.
     */
    public void ImpostaPuntino(){
        // ottiene i puntini che rappresentano il numero di pagine
        ImageView Punt1 = view.findViewById(R.id.img_step1);
        ImageView Punt2 = view.findViewById(R.id.img_step2);
        ImageView Punt3 = view.findViewById(R.id.img_step3);
        ImageView Punt4 = view.findViewById(R.id.img_step4);
        ImageView Punt5 = view.findViewById(R.id.img_step5);
        ImageView Punt6 = view.findViewById(R.id.img_step6);
        ImageView Punt7 = view.findViewById(R.id.img_step7);
        ImageView Punt8 = view.findViewById(R.id.img_step8);
        ImageView Punt9 = view.findViewById(R.id.img_step9);

        // rimuove i puntini
        Punt1.setImageResource(R.drawable.punto_spento);
        Punt2.setImageResource(R.drawable.punto_spento);
        Punt3.setImageResource(R.drawable.punto_spento);
        Punt4.setImageResource(R.drawable.punto_spento);
        Punt5.setImageResource(R.drawable.punto_spento);
        Punt6.setImageResource(R.drawable.punto_spento);
        Punt7.setImageResource(R.drawable.punto_spento);
        Punt8.setImageResource(R.drawable.punto_spento);
        Punt9.setImageResource(R.drawable.punto_spento);

        // mostra il puntino attivo della pagina in cui mi trovo
        if (passo == 0 && !isDarkMode)  Punt1.setImageResource(R.drawable.punto_acceso);
        if (passo == 1 && !isDarkMode)  Punt2.setImageResource(R.drawable.punto_acceso);
        if (passo == 2 && !isDarkMode)  Punt3.setImageResource(R.drawable.punto_acceso);
        if (passo == 3 && !isDarkMode)  Punt4.setImageResource(R.drawable.punto_acceso);
        if (passo == 4 && !isDarkMode)  Punt5.setImageResource(R.drawable.punto_acceso);
        if (passo == 5 && !isDarkMode)  Punt6.setImageResource(R.drawable.punto_acceso);
        if (passo == 6 && !isDarkMode)  Punt7.setImageResource(R.drawable.punto_acceso);
        if (passo == 7 && !isDarkMode)  Punt8.setImageResource(R.drawable.punto_acceso);
        if (passo == 8 && !isDarkMode)  Punt9.setImageResource(R.drawable.punto_acceso);

        if (passo == 0 && isDarkMode)  Punt1.setImageResource(R.drawable.punto_acceso_w);
        if (passo == 1 && isDarkMode)  Punt2.setImageResource(R.drawable.punto_acceso_w);
        if (passo == 2 && isDarkMode)  Punt3.setImageResource(R.drawable.punto_acceso_w);
        if (passo == 3 && isDarkMode)  Punt4.setImageResource(R.drawable.punto_acceso_w);
        if (passo == 4 && isDarkMode)  Punt5.setImageResource(R.drawable.punto_acceso_w);
        if (passo == 5 && isDarkMode)  Punt6.setImageResource(R.drawable.punto_acceso_w);
        if (passo == 6 && isDarkMode)  Punt7.setImageResource(R.drawable.punto_acceso_w);
        if (passo == 7 && isDarkMode)  Punt8.setImageResource(R.drawable.punto_acceso_w);
        if (passo == 8 && isDarkMode)  Punt9.setImageResource(R.drawable.punto_acceso_w);
    }

    // Imposto i parametri di default
    public void ImpostoParametriDefault(){
        // Rewrites the same four settings on every call. It runs at steps 7, 8 and 99 and from the
        // back handler, so repeated calls store identical values. Two of the settings also update
        // MainActivity static flags alongside the saved strings.
        MainActivity.SalvaImpostazioni("UsaAltitudineAuto", "OK");

        MainActivity.SalvaImpostazioni("UtilizzaPressione", "NO");
        MainActivity.isUtilizzaPressione = false;

        MainActivity.SalvaImpostazioni("UtilizzaAltitudineInMappa", "OK");
        MainActivity.isUtilizzaAltitudineInMappa = true;

        MainActivity.SalvaImpostazioni("UtilizzaSoloGPS", "NO");
    }

    /**
     * Wires the swipe gestures, the finish link and the grant button. It needs the view field
     * already set, because every lookup goes through it.
     */
    public void InizializzaEventi(){

        LinearLayout LLayout = view.findViewById(R.id.LLayout);

        // Swiping right goes back one slide and swiping left goes forward; vertical swipes do
        // nothing.
        LLayout.setOnTouchListener(new OnSwipeTouchListener(requireContext()) {
            public void onSwipeRight() {
                PassoIndietro();
            }
            public void onSwipeLeft() {
                PassoAvanti();
            }
            public void onSwipeBottom() {
            }
            public void onSwipeTop() {
            }
        });

        TextView TWFine = view.findViewById(R.id.TWFine);

        // Made visible by step 99 in RicaricaSchermata; it marks the tutorial as done and pops the
        // fragment.
        TWFine.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.SalvaImpostazioni("Tutorial", "OK");
                chiudi();
            }
        });

        Button ButtPermessi = view.findViewById(R.id.ButtConcediPermessi);

        // The outcome of any dialog comes back through onRequestPermissionsResult, which recolours
        // this button.
        ButtPermessi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestLocationPermission();
            }
        });
    }

    // Imposta i valori di default
    public void InizializzaValoriDefault(){
        // Imposto l'acquisizione veloce
        MainActivity.SalvaImpostazioni("AcquisizioneVeloce", "OK");
    }

    public void InizializzaGrafica(Context contesto){

    }

    /**
     * Step 3 is left once a request was shown or location is already granted. There is no upper
     * bound here: stepping past 8 reaches 9, which closes the tutorial.
     */
    public void PassoAvanti(){
        boolean permessoGpsCoarse = ActivityCompat.checkSelfPermission(MainActivity.contesto, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean permessoGpsFine = ActivityCompat.checkSelfPermission(MainActivity.contesto, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Dalla pagina dei permessi si prosegue dopo aver mostrato la richiesta o con i permessi gia' concessi
        if (passo == 3) {
            if (mascheraMostrata || (permessoGpsCoarse && permessoGpsFine)){
                passo++;
            }
        }else{
            passo++;
        }
        // Redraws even when step 3 does not advance, so the permission panel and its status are
        // refreshed.
        RicaricaSchermata();
    }

    public void PassoIndietro(){
        // Clamped at 0, so swiping right on the first slide just redraws slide 0.
        passo--;
        if (passo < 0) passo = 0;
        RicaricaSchermata();
    }

    /**
     * Hides the permission panel and refreshes the dots first, then sets the icon and text for
     * passo, so only step 3 shows the panel again. A value with no branch, such as 10, keeps the
     * previous icon and text.
     */
    public void RicaricaSchermata() {
        ImageView ImgIcona = view.findViewById(R.id.imgIcona);
        TextView TWTesto = view.findViewById(R.id.TWTesto);
        LinearLayout LLConcediPermessi = view.findViewById(R.id.LLConcediPermessi);

        LLConcediPermessi.setVisibility(View.GONE);

        // Aggiorna la barra con lo stato di avanzamento in alto
        ImpostaPuntino();

        if (passo == 0){
            ImgIcona.setImageDrawable(getResources().getDrawable(R.drawable.info1));
            TWTesto.setText(getResources().getString(R.string.BenvenutoDesc));
        }else if (passo == 1){
            ImgIcona.setImageDrawable(getResources().getDrawable(R.drawable.info2));
            TWTesto.setText(getResources().getString(R.string.Passo1));
        }else if (passo == 2){
            ImgIcona.setImageDrawable(getResources().getDrawable(R.drawable.info3));
            TWTesto.setText(getResources().getString(R.string.Passo2));
        }else if (passo == 3){
            ImgIcona.setImageDrawable(getResources().getDrawable(R.drawable.info4));
            TWTesto.setText(getResources().getString(R.string.Passo3));
            LLConcediPermessi.setVisibility(View.VISIBLE);
            // Refreshes the status icons right away, so the panel reflects permissions granted
            // before reaching this slide.
            AggiornaStatoPermessi();
        }else if (passo == 4){
            ImgIcona.setImageDrawable(getResources().getDrawable(R.drawable.info5));
            TWTesto.setText(getResources().getString(R.string.Passo4));
        }else if (passo == 5){
            ImgIcona.setImageDrawable(getResources().getDrawable(R.drawable.info6));
            TWTesto.setText(getResources().getString(R.string.Passo5));
        }else if (passo == 6){
            ImgIcona.setImageDrawable(getResources().getDrawable(R.drawable.info7));
            TWTesto.setText(getResources().getString(R.string.Passo6));
        }else if (passo == 7){
            // Steps 7 and 8 both save the defaults, so reaching either one stores them.
            ImpostoParametriDefault();
            ImgIcona.setImageDrawable(getResources().getDrawable(R.drawable.info8));
            TWTesto.setText(getResources().getString(R.string.Passo7));
        }else if (passo == 8){
            ImpostoParametriDefault();
            ImgIcona.setImageDrawable(getResources().getDrawable(R.drawable.info9));
            TWTesto.setText(getResources().getString(R.string.Passo8));
        }else if (passo == 9){ //Ultima slide
            // Completion is saved and passo reset before popping, so the next tutorial starts at
            // the first slide.
            MainActivity.SalvaImpostazioni("Tutorial", "OK");
            passo = 0;
            chiudi();
        } else if (passo == 99) {
            // Schermo con un solo oggetto
            isCancelButton = false;
            ImgIcona.setImageDrawable(getResources().getDrawable(R.drawable.info99));
            TWTesto.setText(getResources().getString(R.string.Passo99));
            // This mode replaces the dot bar with the finish link as the way out.
            LinearLayout LLPuntini = view.findViewById(R.id.LLPuntini);
            LLPuntini.setVisibility(View.GONE);
            TextView TWFine = view.findViewById(R.id.TWFine);
            TWFine.setVisibility(View.VISIBLE);

            ImpostoParametriDefault();

            // Imposto il valore di calibrazione a 0
            MainActivity.SalvaImpostazioniFloat("ValoreCalibrazione", 0f);

            // Resetta quando il voto viene visualizzato l'ADV
            float totalDayFrom1900 = Uty.getTotalDayFrom1900();
            // Stores two future day marks from the same base. With a day count of 45000 from
            // Uty.getTotalDayFrom1900, they become 45005 and 45010.
            MainActivity.SalvaImpostazioniFloat("DataMostraVoto", (totalDayFrom1900 + 5));
            MainActivity.SalvaImpostazioniFloat("DataMostraNoADV", (totalDayFrom1900 + 10));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captures the context and activity before the view exists; onViewCreated refreshes the
        // static context again.
        contesto = requireContext();
        activity = requireActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.tutorial, container, false);

    }

    @Override
    public void onDestroyView() {
        // Paired with onResume: the banner is hidden while the tutorial is visible and shown again
        // once its view is destroyed.
        MainPage.MostraBanner(true);
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Grant results are compared by sign: PERMISSION_DENIED is -1 and PERMISSION_GRANTED is 0.
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS_FOREGROUND: {
                boolean hasForegroundGPSPermission = false;
                boolean hasBackgroundGPSPermission = false;

                // Aggiorno lo stato dei permessi
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];

                    if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                            permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Permesso di geolocalizzazione in Foreground
                        if (grantResult < 0) {
                            // A denied foreground entry stops the scan, so later entries are never
                            // read. With the FINE, COARSE order sent by requestLocationPermission,
                            // choosing approximate location gives {-1, 0}: the loop stops at FINE
                            // and foreground counts as not granted.
                            break;
                        } else {
                            hasForegroundGPSPermission = true;
                        }
                    } else if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        // Permesso di geolocalizzazione in Background
                        if (grantResult >= 0) {
                            hasForegroundGPSPermission = true;
                            hasBackgroundGPSPermission = true;
                        }
                    }
                }

                // The button turns green here only if background also came back granted; a plain
                // foreground grant is handled by the next case.
                if (hasForegroundGPSPermission) {
                    // Abbiamo i permessi...
                    if (hasBackgroundGPSPermission) {
                        // Permessi concessi anche per il background

                        // Aggiorno la UI del tutorial, cambio colore bottone Da Rosso a Verde si può proseguire
                        Button bt = view.findViewById(R.id.ButtConcediPermessi);

                        // CAMBIO IL COLORE
                        bt.setText(getResources().getString(R.string.PermessiConcessi) + "!");

                        bt.setBackgroundResource(R.drawable.butt_verde_bucato);
                    }
                    // Senza il background, lo chiede il case seguente
                }

                // An empty result, as when the dialog is dismissed, also lands here and records
                // NO.
                if (!hasForegroundGPSPermission) {
                    MainActivity.SalvaImpostazioni("PermessiGPS_foreground", "NO");
                }
            }
            // Nota: si prosegue sempre con il case seguente
            case REQUEST_CODE_PERMISSIONS_BACKGROUND: {
                // Utilizza dei permessi di GPS in Background
                boolean hasForegroundGPSPermission = false;
                boolean hasBackgroundGPSPermission = false;

                // Aggiorno lo stato dei permessi
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];

                    if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                            permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Permesso di geolocalizzazione in Foreground
                        if (grantResult < 0) {
                            break;
                        } else {
                            hasForegroundGPSPermission = true;
                        }
                    } else if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        // Permesso di geolocalizzazione in Background
                        if (grantResult >= 0) {
                            hasForegroundGPSPermission = true;
                            hasBackgroundGPSPermission = true;
                        }
                    }
                }

                // Prima di Android 10 non serve il permesso separato per il background
                boolean backgroundNonRichiesto = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;

                Button bt = view.findViewById(R.id.ButtConcediPermessi);

                // After a foreground-only grant on Android 10 or later, the arrays hold no
                // background entry, so this branch shows the red button and asks for background
                // access. Below Android 10 the same grant turns the button green.
                if (hasForegroundGPSPermission) {
                    // Abbiamo i permessi di GPS per il Foreground
                    if (hasBackgroundGPSPermission || backgroundNonRichiesto) {
                        // Abbiamo anche i permessi per il Background
                        bt.setText(getResources().getString(R.string.PermessiConcessi) + "!");
                        bt.setBackgroundResource(R.drawable.butt_verde_bucato);
                    } else {
                        // Abbiamo i permessi di GPS in Foreground, ma non in Background, richiediamoli per tutto
                        bt.setText(getResources().getString(R.string.PermessiNonConcessi) + "!");
                        bt.setBackgroundResource(R.drawable.butt_rosso_bucato);
                        // This opens a dialog only if background access is still missing at that
                        // moment.
                        requestLocationPermissionBackground();
                    }
                }


                // A refusal leaves the button text and colour unchanged; the icons are redrawn by
                // AggiornaStatoPermessi from onResume or from a redraw of step 3.
                return;
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Refreshes permission status each time the fragment resumes, then hides the banner.
        AggiornaStatoPermessi();
        MainPage.MostraBanner(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Stored before anything else because every helper below finds its widgets through this
        // field.
        this.view = requireView();

        contesto = requireContext();

        // Must come before any ImpostaPuntino call, since it sets isDarkMode.
        RenderizzaGraficaInBaseASkin();

        InizializzaGrafica(contesto);

        InizializzaEventi();

        InizializzaValoriDefault();

        // Visualizzazione per gestire un solo oggetto con il pulsante di conferma, o la slide in corso dopo una ricreazione
        if (passo != 0) RicaricaSchermata();

        // Alla pressione del tasto indietro salva le impostazioni e segna il tutorial come completato
        requireActivity().getOnBackPressedDispatcher().addCallback(
                getViewLifecycleOwner(),
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        ImpostoParametriDefault();
                        MainActivity.SalvaImpostazioni("Tutorial", "OK");

                        // Disabling this callback first lets onBackPressed reach the next handler,
                        // normally the fragment back stack, instead of re-entering this one.
                        setEnabled(false);
                        requireActivity().onBackPressed();
                    }
                }
        );
    }
}
