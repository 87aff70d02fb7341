/*
 * Shows a screen for naming and saving a finished recording. The user picks an activity type by
 * tapping one of six icons and types a name. Pressing save reads the recorded track, altitude,
 * speed and timing values from MainActivity settings and writes them back under a per-track key
 * pair. The fragment's methods all read the view through the `view` field, so that field must be
 * set in onViewCreated before any of them run.
 */
package com.jalranor.altimetro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * The class keeps no fragment arguments. Its state is the inflated view, plus two static fields
 * that are shared by every instance.
 */
public class SalvaPercorso extends Fragment {
    private View view;
    private Activity activity = null;
    private Context contesto;
    
    /**
     * Static, so it keeps the last skin chosen by RenderizzaGraficaInBaseASkin (true for the "OK"
     * skin) across instances.
     */
    private static boolean isDarkMode;

    /**
     * Static and public, so the chosen type outlives this fragment and the next instance starts
     * with it. It starts as "PASSEGGIATA" and is read when the info string is built on save.
     */
    public static String  Tipo = "PASSEGGIATA";


    /**
     * First dims all six type icons to 30% opacity, then raises only the icon whose literal
     * matches tipo back to full opacity, so at most one icon stands out.
     */
    private void CambiaIcona(String tipo)
    {
        ImageView icoWalk = view.findViewById(R.id.ico_walk);
        ImageView icoCorsa = view.findViewById(R.id.ico_corsa);
        ImageView icoBike = view.findViewById(R.id.ico_bike);
        ImageView icoArrampicata = view.findViewById(R.id.ico_arrampicata);
        ImageView icoMoto = view.findViewById(R.id.ico_moto);
        ImageView icoCar = view.findViewById(R.id.ico_car);

        icoWalk.setAlpha(0.3f);
        icoCorsa.setAlpha(0.3f);
        icoBike.setAlpha(0.3f);
        icoArrampicata.setAlpha(0.3f);
        icoMoto.setAlpha(0.3f);
        icoCar.setAlpha(0.3f);

        // Each branch returns after its match, so later checks are skipped. A tipo that matches
        // none of the six literals leaves every icon dimmed.
        if (tipo == "PASSEGGIATA")
        {
            icoWalk.setAlpha(1f);
            return;
        }
        if (tipo == "CORSA")
        {
            icoCorsa.setAlpha(1f);
            return;
        }
        if (tipo == "BICI")
        {
            icoBike.setAlpha(1f);
            return;
        }
        if (tipo == "ARRAMPICATA")
        {
            icoArrampicata.setAlpha(1f);
            return;
        }
        if (tipo == "MOTO")
        {
            icoMoto.setAlpha(1f);
            return;
        }
        if (tipo == "CAR")
        {
            icoCar.setAlpha(1f);
            return;
        }
    }

    /**
     * Creates the fragment with no argument Bundle. The selected type comes from the static Tipo,
     * not from arguments.
     */
    public static SalvaPercorso newInstance() {
        SalvaPercorso f = new SalvaPercorso();
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireContext and requireActivity throw IllegalStateException if the fragment is not
        // attached, which cannot happen in onCreate.
        contesto = requireContext();
        activity = requireActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.salvapercorso, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The field must hold the view before the three calls below, because each of them calls
        // findViewById on it.
        this.view = requireView();
        this.activity = requireActivity();
        this.contesto = requireContext();

        InizializzaEventi();
        // CambiaIcona only changes alpha, and the skin step after it only swaps image resources.
        // So the highlight set here survives the icon swap.
        CambiaIcona(Tipo);

        RenderizzaGraficaInBaseASkin();

        // The callback is bound to the view lifecycle owner, so it is removed when the view is
        // destroyed. Disabling it before calling onBackPressed lets the dispatcher pass the press
        // to the next handler instead of looping back into this one.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // 1) Disabilita momentaneamente il callback interno…
                setEnabled(false);
                // 2) …fallo scattare di nuovo, delegando all’Activity:
                requireActivity().onBackPressed();
            }
        });

    }


    private void chiudi() {
        // Pops the top entry of the parent manager's back stack. This removes the screen only if
        // it was added with addToBackStack.
        getParentFragmentManager().popBackStack();
    }

    private void RenderizzaGraficaInBaseASkin()
    {
        //Cambia immagine sfondo
        RelativeLayout LLTotaleScreen = view.findViewById(R.id.LLTotaleScreen);
        LinearLayout LLBarraTop = view.findViewById(R.id.LLBarraTop);

        // Only the exact value "OK" selects the dark skin. A null value or any other value falls
        // to the light branch, and the null check keeps equals from throwing.
        String SkinSport = MainActivity.CaricaImpostazioni("SkinSport");

        ImageView imgBack = view.findViewById(R.id.imgBack);
        EditText  ETNomePercorso = view.findViewById(R.id.ETNomePercorso);
        if ((SkinSport != null) && (SkinSport.equals("OK"))) {
            LLTotaleScreen.setBackgroundResource(R.drawable.sfondo4);
            // In the #AARRGGBB form, 0x88 alpha (136 of 255) makes the top bar a half-transparent
            // black over the background image.
            LLBarraTop.setBackgroundColor(Color.parseColor("#88000000"));
            imgBack.setImageResource(R.drawable.back_w);

            TextView TVTitolo = view.findViewById(R.id.textView3);
            TVTitolo.setTextColor(Color.parseColor("#FFFFFF"));

            ImageView ico_walk = view.findViewById(R.id.ico_walk);
            ico_walk.setImageResource(R.drawable.walk_w);

            ImageView ico_corsa = view.findViewById(R.id.ico_corsa);
            ico_corsa.setImageResource(R.drawable.corsa_w);

            ImageView ico_bike = view.findViewById(R.id.ico_bike);
            ico_bike.setImageResource(R.drawable.bike_w);

            ImageView ico_arrampicata = view.findViewById(R.id.ico_arrampicata);
            ico_arrampicata.setImageResource(R.drawable.arrampicata_w);

            ImageView ico_moto = view.findViewById(R.id.ico_moto);
            ico_moto.setImageResource(R.drawable.moto_w);

            ImageView ico_car = view.findViewById(R.id.ico_car);
            ico_car.setImageResource(R.drawable.car_w);

            Button buttSalva = view.findViewById(R.id.buttSalva);
            buttSalva.setTextColor(Color.parseColor("#FFFFFF"));

            ETNomePercorso.setHintTextColor(Color.parseColor("#eeeeee"));
            ETNomePercorso.setTextColor(Color.parseColor("#FFFFFF"));
            isDarkMode = true;
        }
        else {
            // This mirrors the dark branch widget by widget, using the non-"_w" drawables and dark
            // text colours, so each branch fully overrides the other.
            LLTotaleScreen.setBackgroundResource(R.drawable.sfondo3);
            LLBarraTop.setBackgroundColor(Color.parseColor("#88FFFFFF"));
            imgBack.setImageResource(R.drawable.back);

            TextView TVTitolo = view.findViewById(R.id.textView3);
            TVTitolo.setTextColor(Color.parseColor("#333333"));

            ImageView ico_walk = view.findViewById(R.id.ico_walk);
            ico_walk.setImageResource(R.drawable.walk);

            ImageView ico_corsa = view.findViewById(R.id.ico_corsa);
            ico_corsa.setImageResource(R.drawable.corsa);

            ImageView ico_bike = view.findViewById(R.id.ico_bike);
            ico_bike.setImageResource(R.drawable.bike);

            ImageView ico_arrampicata = view.findViewById(R.id.ico_arrampicata);
            ico_arrampicata.setImageResource(R.drawable.arrampicata);

            ImageView ico_moto = view.findViewById(R.id.ico_moto);
            ico_moto.setImageResource(R.drawable.moto);

            ImageView ico_car = view.findViewById(R.id.ico_car);
            ico_car.setImageResource(R.drawable.car);

            Button buttSalva = view.findViewById(R.id.buttSalva);
            buttSalva.setTextColor(Color.parseColor("#000000"));

            ETNomePercorso.setHintTextColor(Color.parseColor("#888888"));
            ETNomePercorso.setTextColor(Color.parseColor("#000000"));
            isDarkMode = false;
        }


    }

    public void InizializzaEventi() {
        ImageView imgBack = view.findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chiudi();
            }
        });

        Button buttSalva = view.findViewById(R.id.buttSalva);
        buttSalva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Everything is read at click time, so the saved record holds the settings as they
                // are when save is pressed, not when the screen opened.
                EditText ETNomePercorso = view.findViewById(R.id.ETNomePercorso);

                String percorso = MainActivity.CaricaImpostazioni("StoricoPosizioniGPS_Percorso");
                String altitudine = MainActivity.CaricaImpostazioni("ServiceStoricoAltitudine");
                String velocita = MainActivity.CaricaImpostazioni("StoricoVelocita");
                String altitudineTime = MainActivity.CaricaImpostazioni("ServiceStoricoAltitudineTime");
                // Concatenating a float gives its Java string form, so 125 seconds is stored as
                // "125.0", not "125".
                String SecondiInMoving = "" + MainActivity.CaricaImpostazioniFloat("DatiPercorso_timeSecondiMoving_float");
                String SecondiTotali = "" + MainActivity.CaricaImpostazioniFloat("DatiPercorso_timeSecondiTotali_float");
                String ElevationGain = "" + MainActivity.CaricaImpostazioniFloat("DatiPercorso_ElevationGain");
                String ElevationLoss = "" + MainActivity.CaricaImpostazioniFloat("DatiPercorso_ElevationLoss");
                String NomePercorso = ETNomePercorso.getText().toString().replace("#", " ");
                // The start time is stored as a string of seconds. It is converted to an int
                // before being formatted as a date.
                String data = Uty.getDateTimeFromSecond(Uty.ConvertToInt32(MainActivity.CaricaImpostazioni("StoricoPosizioniGPS_TStart")));

                int DislivQuota = Uty.CalcolaVariazioneAltitudine_int(altitudine);
                // The result is scaled by 1000 and later printed with "%.0f", which rounds to a
                // whole number: 2.3456 becomes 2345.6, which is written as "2346".
                double DistanzaTot = Uty.CalcolaDistanzaPercorsa_double(percorso) * 1000;

                // Fields are joined with '#', so the order is fixed: ID, type, name, distance,
                // date, moving seconds, altitude change. A '#' typed into the name becomes a space,
                // so the fields after it keep their places.
                String info = Uty.getIDPercorso() + "#" + Tipo + "#" + NomePercorso + "#" + String.format("%.0f", DistanzaTot) + "#" + data + "#" + SecondiInMoving + "#" + DislivQuota;


                // Eight values joined by "{X}" in a fixed order: track, altitude, speed, altitude
                // times, moving seconds, total seconds, gain, loss. A value is found by its
                // position alone.
                String CellaDati = percorso + "{X}" + altitudine + "{X}" + velocita + "{X}" + altitudineTime + "{X}" + SecondiInMoving + "{X}" + SecondiTotali + "{X}" + ElevationGain + "{X}" + ElevationLoss;
                // The summary and the bulk data go under two keys that differ only in their
                // suffix, "_info" and "_data", both built around the same getIDPercorso call form.
                MainActivity.SalvaImpostazioni("TRACK48_" + Uty.getIDPercorso() + "_info", info);
                MainActivity.SalvaImpostazioni("TRACK48_" + Uty.getIDPercorso() + "_data", CellaDati);

                FotoPercorso.AssegnaAPercorso(Uty.getIDPercorso());

                // Runs only after both track keys are written. It then stores "NO" under
                // RecordAbilita and the stop time, and closes the screen.
                MainActivity.SalvaImpostazioni("RecordAbilita", "NO");

                MainActivity.SalvaImpostazioni("StoricoPosizioniGPS_TStop", Uty.getTimeTotaleSecondi());

                //close
                chiudi();
            }
        });


        //Icone
        ImageView ico_walk = view.findViewById(R.id.ico_walk);
        ImageView ico_corsa = view.findViewById(R.id.ico_corsa);
        ImageView ico_bike = view.findViewById(R.id.ico_bike);
        ImageView ico_arrampicata = view.findViewById(R.id.ico_arrampicata);
        ImageView ico_moto = view.findViewById(R.id.ico_moto);
        ImageView ico_car = view.findViewById(R.id.ico_car);

        // Each of the six listeners writes the static Tipo first and then refreshes the highlight.
        // So the type used on save is always the one last tapped, even across fragment instances.
        ico_walk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tipo = "PASSEGGIATA";
                CambiaIcona(Tipo);
            }
        });

        ico_corsa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tipo = "CORSA";
                CambiaIcona(Tipo);
            }
        });

        ico_bike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tipo = "BICI";
                CambiaIcona(Tipo);
            }
        });

        ico_arrampicata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tipo = "ARRAMPICATA";
                CambiaIcona(Tipo);
            }
        });

        ico_moto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tipo = "MOTO";
                CambiaIcona(Tipo);
            }
        });

        ico_car.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tipo = "CAR";
                CambiaIcona(Tipo);
            }
        });

    }

}
