// Stand-in for the AdMob SDK's AdSize: no ad service; the adaptive size is a plain value.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    private AdSize() {}

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
