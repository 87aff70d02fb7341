// Stand-in for Google's UMP consent SDK: the form is "shown" while consent is missing, counts as completed
// (consent given, remembered across starts) and reports dismissal with no error on the main looper.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {

    /** Solo per i test: quante volte il form di consenso e stato mostrato in questo processo. */
    public static int formMostrati = 0;

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        if (!getConsentInformation(activity).canRequestAds()) {
            formMostrati++;
            // Consent is stored at once without UI; UMP waits for the user's choice.
            activity.getApplicationContext().getSharedPreferences(ConsentInformation.FILE, Context.MODE_PRIVATE)
                    .edit().putBoolean(ConsentInformation.CHIAVE, true).commit();
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }
}
