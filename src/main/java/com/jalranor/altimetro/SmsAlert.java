/*
 * Sends one text message when the SEND_SMS permission is held; otherwise it asks MainActivity to
 * request that permission with code 994 and sends nothing, so the caller has to try again later.
 * Success and failure are both reported in a long toast.
 */
package com.jalranor.altimetro;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

public class SmsAlert {
    public static void sendSmsMsgFnc(Context Contesto, String mPhoneNumber, String mMessage) {
        if (ActivityCompat.checkSelfPermission(Contesto, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            MainActivity.ChiediPermessi(new String[]{Manifest.permission.SEND_SMS},994);
        }
        else {
            try
            {
                SmsManager smsManager = SmsManager.getDefault();
                // With no sent or delivery intents, the success toast only means the message was
                // handed to the system, not that it arrived.
                smsManager.sendTextMessage(mPhoneNumber, null, mMessage, null, null);
                Toast.makeText(Contesto.getApplicationContext(), "Message Sent",Toast.LENGTH_LONG).show();
            }
            catch (Exception ErrSMS) {
                Toast.makeText(Contesto.getApplicationContext(), ErrSMS.getMessage().toString(), Toast.LENGTH_LONG).show();
                ErrSMS.printStackTrace();
            }
        }
    }
}
