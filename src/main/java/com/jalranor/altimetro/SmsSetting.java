/*
 * Lets the user store a phone number in the app settings and test-share the current position,
 * styling itself from the saved skin setting. The fragment lifecycle drives everything: onCreate
 * keeps the context and activity, and onCreateView inflates the layout. onViewCreated then stores
 * the root view, applies the skin, pre-fills the saved number, wires the click listeners and
 * registers a back handler. The skin and event helpers read the view field, so they only work
 * after onViewCreated has assigned it.
 */
package com.jalranor.altimetro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

public class SmsSetting extends Fragment {

    private View view;
    private Activity activity;
    private Context contesto;
    /**
     * Static, so the value is shared by every instance of this fragment; it is rewritten each time
     * RenderizzaGraficaInBaseASkin runs.
     */
    private static boolean isDarkMode;

    /**
     * Applica sfondo e colori dei testi in base alla skin scelta (scura se "SkinSport" vale "OK", altrimenti chiara).
     */

    private void RenderizzaGraficaInBaseASkin()
    {
        // Every lookup here goes through the view field, so this must run after onViewCreated has
        // assigned it.
        RelativeLayout mRelative= view.findViewById(R.id.LLTotaleScreen);
        LinearLayout mLinearTOP= view.findViewById(R.id.LLBarraTop);
        String modo_scuro=MainActivity.CaricaImpostazioni("SkinSport");
        ImageView mImgBack= view.findViewById(R.id.imgBack);

        // A missing setting, or any value other than exactly "OK", falls through to the light
        // skin.
        if (modo_scuro!=null && modo_scuro.equals("OK"))
        {
            mRelative.setBackgroundResource(R.drawable.sfondo4);   //dark
            mLinearTOP.setBackgroundColor(Color.parseColor("#88000000"));
            mImgBack.setImageResource(R.drawable.back_w);
            TextView mTxt=view.findViewById(R.id.textView3);
            mTxt.setTextColor(Color.parseColor("#FFFFFF"));
            mTxt=view.findViewById(R.id.textViewTitolo);
            mTxt.setTextColor(Color.parseColor("#FFFFFF"));
            mTxt=view.findViewById(R.id.textView2Descrizione);
            mTxt.setTextColor(Color.parseColor("#FFFFFF"));
            mTxt=view.findViewById(R.id.TextViewCopyright);
            mTxt.setTextColor(Color.parseColor("#FFFFFF"));
            Button mButt=view.findViewById(R.id.buttInviaSmsTest);
            mButt.setTextColor(Color.parseColor("#FFFFFF"));
            isDarkMode=true;

        }
        else
        {
            mRelative.setBackgroundResource(R.drawable.sfondo3);  //ciel serenos
            mLinearTOP.setBackgroundColor(Color.parseColor("#88FFFFFF"));
            mImgBack.setImageResource(R.drawable.back);
            TextView mTxt=view.findViewById(R.id.textView3);
            mTxt.setTextColor(Color.parseColor("#333333"));
            mTxt=view.findViewById(R.id.textViewTitolo);
            mTxt.setTextColor(Color.parseColor("#333333"));
            mTxt=view.findViewById(R.id.textView2Descrizione);
            mTxt.setTextColor(Color.parseColor("#333333"));
            mTxt=view.findViewById(R.id.TextViewCopyright);
            mTxt.setTextColor(Color.parseColor("#333333"));
            Button mButt=view.findViewById(R.id.buttInviaSmsTest);
            mButt.setTextColor(Color.parseColor("#333333"));
            isDarkMode=false;
        }
    }




    private void chiudi()
    {
        // Pops the most recent back stack transaction of the parent fragment manager, the same
        // path used by the back arrow.
        getParentFragmentManager().popBackStack();
    }









    /**
     * Takes no arguments and sets no Bundle, so the fragment gets all its data from MainActivity
     * settings at view creation.
     */
    public static SmsSetting newInstance()
    {
        return new SmsSetting();
    }


    public void InizializzaEventi()
    {



        Button mButtSalva = view.findViewById(R.id.ButtSalva);
        mButtSalva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText ETNumero = view.findViewById(R.id.ETNumero);

                String numero = ETNumero.getText().toString();
                // Anything shorter than five characters is rejected and not saved; for example
                // "1234" turns the field red, while "12345" is saved and resets the field to
                // white.
                if (numero.length()<5)
                {
                    ETNumero.setBackgroundColor(Color.RED);
                }
                else
                {
                    ETNumero.setBackgroundColor(Color.WHITE);
                    // The text is stored exactly as typed, without trimming or format checks.
                    MainActivity.SalvaImpostazioni("NumeroTelefonoSMS",numero);
                    Toast.makeText(MainActivity.contesto.getApplicationContext(), ""+getResources().getText(R.string.ImpostazioniSalvate), Toast.LENGTH_LONG).show();
                }

            }
        });

        Button mButtInvia = view.findViewById(R.id.buttInviaSmsTest);
        mButtInvia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
           {
               // Coordinates are read from MainActivity's static fields at click time; with
               // latitude 45.1 and longitude 9.2 the link ends in "q=45.1,9.2".
               String messaggio = getResources().getText(R.string.EccolamiaPosizioneGPS) +" "+"https://maps.google.com/maps?q=" + MainActivity.latitudine + "," + MainActivity.longitudine;


               // ACTION_SEND with text/plain goes through a chooser, so the user picks the app;
               // the saved phone number is not used by this test.
               Intent intent = new Intent(android.content.Intent.ACTION_SEND);
               intent.setType("text/plain");
               intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "ALTIMETRO ALERT");
               intent.putExtra(android.content.Intent.EXTRA_TEXT,messaggio);
               startActivity(Intent.createChooser(intent, "ALTIMETRO ALERT"));

            }
        });


        /**
         * Click sull'immagine della freccetta per andare indietro.
         */
        ImageView mImgBack = view.findViewById(R.id.imgBack);
        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chiudi();
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contesto = requireContext();
        activity = requireActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(
                R.layout.smssetting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // requireView returns the view just created; keeping it in a field lets the helper methods
        // find child views.
        this.view = requireView();

        RenderizzaGraficaInBaseASkin();

        String rigaSMS=MainActivity.CaricaImpostazioni("NumeroTelefonoSMS");

        // Only values longer than five characters are pre-filled, so a stored value of exactly
        // five characters leaves the field empty.
        if (rigaSMS!=null && rigaSMS.length()>5)
        {
            EditText ETNumero = view.findViewById(R.id.ETNumero);

            ETNumero.setText(rigaSMS);
        }

        InizializzaEventi();

        // Tied to the view lifecycle, so the callback is removed when the view is destroyed. On
        // back it disables itself before re-dispatching, which lets the next handler or the
        // default behaviour run instead of looping back here.
        requireActivity().getOnBackPressedDispatcher()
                .addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // Disabilita callback e lascia che il sistema gestisca il back
                        setEnabled(false);
                        requireActivity().onBackPressed();
                    }
                });
    }
}
