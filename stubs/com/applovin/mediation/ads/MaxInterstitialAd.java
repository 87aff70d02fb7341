// Stand-in for the AppLovin MAX interstitial: no ad service; never ready, shows nothing.
package com.applovin.mediation.ads;

public class MaxInterstitialAd {

    public boolean isReady() { return false; }

    public void showAd() {}
}
