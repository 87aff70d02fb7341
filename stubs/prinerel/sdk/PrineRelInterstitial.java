// Stand-in for the PrineRel ad SDK's interstitial: no ad service; loaded once load() ran, show() shows nothing.
package prinerel.sdk;

import android.app.Activity;

public class PrineRelInterstitial {

    private boolean caricato = false;

    public PrineRelInterstitial(Activity activity, String zoneId) {}

    public void load() { caricato = true; }

    public boolean isLoaded() { return caricato; }

    public void show() {}

    public void destroy() { caricato = false; }
}
