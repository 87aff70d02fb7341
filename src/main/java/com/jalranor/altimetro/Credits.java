/*
 * Fragment for the credits and translators screen. onCreateView inflates the credits layout, and
 * onViewCreated keeps the root view, paints it for the skin chosen by the SkinSport setting, then
 * wires the back arrow to pop this fragment off the parent back stack.
 */
package com.jalranor.altimetro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Crediti e traduttori, aperta da info (ButtCreditiLingue).
 */
public class Credits extends Fragment {

    /**
     * Root view set in onViewCreated; RenderizzaGraficaInBaseASkin looks up its children here, so
     * it must be set before that call.
     */
    private View view;

    public Credits() {
    }

    private void RenderizzaGraficaInBaseASkin() {
        RelativeLayout LLTotaleScreen = view.findViewById(R.id.LLTotaleScreen);
        LinearLayout LLBarraTop = view.findViewById(R.id.LLBarraTop);
        ImageView imgBack = view.findViewById(R.id.imgBack);
        TextView textView3 = view.findViewById(R.id.textView3);
        TextView TWCrediti = view.findViewById(R.id.TWCrediti);

        // SkinSport equal to "OK" gives the dark background with a translucent black top bar and
        // white text; any other stored value, or a missing key, gives the light variant with dark
        // grey text.
        if (MainActivity.CaricaImpostazioni("SkinSport").equals("OK")) {
            LLTotaleScreen.setBackgroundResource(R.drawable.sfondo4);
            LLBarraTop.setBackgroundColor(Color.parseColor("#88000000"));
            imgBack.setImageResource(R.drawable.back_w);
            textView3.setTextColor(Color.parseColor("#FFFFFF"));
            TWCrediti.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            LLTotaleScreen.setBackgroundResource(R.drawable.sfondo3);
            LLBarraTop.setBackgroundColor(Color.parseColor("#88FFFFFF"));
            imgBack.setImageResource(R.drawable.back);
            textView3.setTextColor(Color.parseColor("#333333"));
            TWCrediti.setTextColor(Color.parseColor("#333333"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.credits, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        view = requireView();
        RenderizzaGraficaInBaseASkin();

        ImageView imgBack = view.findViewById(R.id.imgBack);
        imgBack.setOnClickListener(b -> getParentFragmentManager().popBackStack());
    }
}
