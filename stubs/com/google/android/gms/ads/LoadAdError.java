// Stand-in for the AdMob SDK's LoadAdError: type only (the stand-in AdView never fails a load).
package com.google.android.gms.ads;

public class LoadAdError {}
