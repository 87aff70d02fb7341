// Stand-in for Google's UMP consent SDK: the update always succeeds; ads may be requested once the consent
// form has been completed, remembered across starts in the stand-in's own SharedPreferences file.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    static final String FILE = "UMP_STANDIN";
    static final String CHIAVE = "ConsensoDato";

    private final Context contesto;

    ConsentInformation(Context contesto) { this.contesto = contesto.getApplicationContext(); }

    /**
     * Params and activity are ignored; no consent status is fetched.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(successListener::onConsentInfoUpdateSuccess);
    }

    public boolean canRequestAds() {
        return contesto.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(CHIAVE, false);
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
