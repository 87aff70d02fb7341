// Stand-in for the AppLovin SDK's privacy settings: no ad service; the consent value is dropped.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean hasConsent, Context context) {}
}
