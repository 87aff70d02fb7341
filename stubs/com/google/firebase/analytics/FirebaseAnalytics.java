// Stand-in for Firebase Analytics: no analytics service; events are dropped.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public class FirebaseAnalytics {

    private static final FirebaseAnalytics istanza = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) { return istanza; }

    public void logEvent(String name, Bundle params) {}
}
