// Stand-in for the Facebook Audience Network SDK's InterstitialAd: no ad service; never loaded, shows nothing.
package com.facebook.ads;

public class InterstitialAd {

    public boolean isAdLoaded() { return false; }

    public void show() {}
}
