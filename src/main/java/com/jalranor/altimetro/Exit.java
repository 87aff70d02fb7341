/*
 * Fragment for the exit confirmation screen: it paints itself by the SkinSport setting, closes the
 * app on yes through MainPage.ChiudiApp and pops itself on no. It also hosts a native ad view kept
 * in static fields. A static reference to the instance whose view is alive lets NativoPronto
 * attach the ad on the UI thread when it becomes ready. onDestroyView clears that reference and
 * the view, so a late call does nothing.
 */
package com.jalranor.altimetro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Schermata di uscita, aperta dalla schermata principale col tasto indietro a stack vuoto.
 * Mostra il banner nativo precaricato da MainPage (CaricaBannerNativoPrineRel).
 */
public class Exit extends Fragment {

    /**
     * Static ad objects shared with MainPage; PrineRelView is the view that gets moved into this
     * screen's container.
     */
    public static prinerel.sdk.PrineRelView BANNER_NATIVO_EXIT;
    public static View PrineRelView;
    public static boolean isBannerInLoading = false;

    /**
     * Instance whose view is currently created, or null; read by NativoPronto and cleared in
     * onDestroyView only if no newer screen has replaced it.
     */
    private static Exit istanza;
    private View view;

    public Exit() {
    }

    // chiamata da MainPage quando il nativo e' pronto: lo aggancia se la schermata di uscita e' aperta
    public static void NativoPronto() {
        final Exit e = istanza;
        if (e == null || e.getActivity() == null) return;
        e.getActivity().runOnUiThread(() -> e.MostraNativo());
    }

    private void MostraNativo() {
        // The ad is shown only while this view exists, an ad view has been loaded and the user is
        // on the free tier.
        if (view == null || PrineRelView == null || !MainPage.isFree) return;
        FrameLayout contenitore = view.findViewById(R.id.FLNativoExit);
        contenitore.removeAllViews();
        // A view can have only one parent, so the ad is detached from any previous container, such
        // as an earlier exit screen, before being added here.
        if (PrineRelView.getParent() instanceof ViewGroup)
            ((ViewGroup) PrineRelView.getParent()).removeView(PrineRelView);
        contenitore.addView(PrineRelView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.exit, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        view = requireView();
        istanza = this;

        RelativeLayout LLTotaleScreen = view.findViewById(R.id.LLTotaleScreen);
        TextView TWDomanda = view.findViewById(R.id.TWDomandaUscita);
        if (MainActivity.CaricaImpostazioni("SkinSport").equals("OK")) {
            LLTotaleScreen.setBackgroundResource(R.drawable.sfondo4);
            TWDomanda.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            LLTotaleScreen.setBackgroundResource(R.drawable.sfondo3);
            TWDomanda.setTextColor(Color.parseColor("#333333"));
        }

        MostraNativo();

        Button buttEsciSi = view.findViewById(R.id.buttEsciSi);
        buttEsciSi.setOnClickListener(b -> MainPage.ChiudiApp(requireActivity()));

        Button buttEsciNo = view.findViewById(R.id.buttEsciNo);
        buttEsciNo.setOnClickListener(b -> getParentFragmentManager().popBackStack());
    }

    @Override
    public void onDestroyView() {
        if (istanza == this) istanza = null;
        view = null;
        super.onDestroyView();
    }
}
