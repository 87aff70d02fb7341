// Stand-in for the AdMob SDK's InterstitialAd: no ad service; nothing creates one, show() shows nothing.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;

public class InterstitialAd {
    public void show(Activity activity) {}
}
