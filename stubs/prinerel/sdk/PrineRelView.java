// Stand-in for the PrineRel ad SDK's banner/native view: no ad service; load() hands a plain placeholder View
// (the binder's layout, or a grey "Annuncio" label) to onReady, posted on the main looper.
package prinerel.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import prinerel.sdk.listener.PrineRelViewListener;

public class PrineRelView {

    private final Activity activity;
    private final PrineRelViewBinder binder;
    private PrineRelViewListener listener;
    private boolean caricato = false;

    public PrineRelView(Activity activity, String zoneId, PrineRelViewListener listener, PrineRelViewBinder binder) {
        this.activity = activity;
        this.listener = listener;
        this.binder = binder;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return; // distrutto
            View view;
            if (binder != null) {
                view = LayoutInflater.from(activity).inflate(binder.layoutId, null);
            } else {
                TextView tw = new TextView(activity);
                tw.setText("Annuncio");
                tw.setTextColor(Color.DKGRAY);
                tw.setBackgroundColor(Color.LTGRAY);
                tw.setGravity(Gravity.CENTER);
                tw.setPadding(0, 30, 0, 30);
                view = tw;
            }
            caricato = true;
            listener.onReady("segnaposto", 0, view);
        });
    }

    public boolean isAdLoaded() { return caricato; }

    public void destroy() {
        listener = null;
        caricato = false;
    }
}
