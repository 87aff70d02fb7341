/*
 * Runs a looping foreground service: a START intent starts one background thread that every two
 * seconds increments a shared counter, logs it and reposts the foreground notification with the
 * new count. A STOP intent interrupts that thread, which ends at its next sleep, and stops the
 * service.
 */
package com.jalranor.altimetro;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class ServiceA14 extends Service {

    /**
     * Static, so the count carries on across service instances within the same process instead of
     * restarting at zero.
     */
    private static int contatore=0;
    /**
     * The running loop thread, or null when none runs; start checks it to refuse a second thread.
     */
    private Thread filo;

    public enum Action {
        START,
        STOP
    }


    /**
     * Each call builds the notification on the shared channel and calls startForeground with the
     * fixed id 1001, so one notification is updated rather than new ones stacked.
     */
    private void notification(int contatore)
    {
        Notification notification=new NotificationCompat.Builder(this, ServiceBackground.CHANNEL_ID)
                .setSmallIcon(R.drawable.widget_icon_b)
                .setContentTitle("Altimetro A14")
                .setContentText("Prova messaggio testo "+contatore)
                .setStyle(new NotificationCompat.BigTextStyle())
                .build();

        startForeground(1001, notification);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private void start() {
        Log.e("ServiceA14", "Service start");
        // Un solo thread alla volta: STOP lo interrompe
        if (filo != null) return;
        // Il canale va creato prima della prima notifica: e' quello di ServiceBackground
        ServiceBackground.createNotificationChannel(this);
        filo = new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    contatore++;
                    Log.e("ServiceA14", "Service is running..."+contatore);
                    notification(contatore);

                    try {
                        // An interrupt during or before this sleep throws here and ends the
                        // thread.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        filo.start();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which carries no action.
        String azione = intent != null ? intent.getAction() : null;
        if (Action.START.toString().equals(azione)) {
            start();
        } else if (Action.STOP.toString().equals(azione)) {
            if (filo != null) filo.interrupt();
            filo = null;
            stopSelf();  //Codice di chiusura del servizio
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
