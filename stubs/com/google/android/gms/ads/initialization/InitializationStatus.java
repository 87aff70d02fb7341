// Stand-in for the AdMob SDK's InitializationStatus: carries nothing.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {}
