/*
 * Shows a weekly reminder notification at 10:00 local time using one-shot WorkManager jobs that
 * reschedule themselves. scheduleNext10AM_7g computes the delay and enqueues a request. doWork
 * posts a notification that opens MainPage asking for the route list, then enqueues the next run
 * seven days later.
 */
package com.jalranor.altimetro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class WeeklyNotificationWorker extends Worker {

    public WeeklyNotificationWorker(@NonNull Context context,
                                    @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** Delay in millisecondi fino alle 10:00 di oggi o, se già passate, di sette giorni dopo */
    private static long calculateDelayUntil10AM() {
        // Both calendars start at the current instant; target keeps today's date with the time
        // moved to 10:00:00.000.
        Calendar now = Calendar.getInstance();

        Calendar target = Calendar.getInstance();
        target.set(Calendar.HOUR_OF_DAY, 10);
        target.set(Calendar.MINUTE, 0);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);

        // Se ora sono oltre le 10:00 odierne, programma per le 10:00 della prossima settimana
        if (now.after(target)) {
            // At 09:30 the delay is 30 minutes; at 11:00 the target moves seven days ahead, giving
            // 7 days minus 1 hour, 167 hours in all.
            target.add(Calendar.DAY_OF_YEAR, 7);
        }

        // Never negative, since target is either still ahead of now or was moved a week forward.
        return target.getTimeInMillis() - now.getTimeInMillis();
    }

    public static void scheduleNext10AM_7g(Context context) {
        long delay = calculateDelayUntil10AM();

        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(WeeklyNotificationWorker.class)
                        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                        .build();

        // Enqueued without a unique name, so each call adds an independent request; calling this
        // while one is pending starts a second weekly chain.
        WorkManager.getInstance(context).enqueue(workRequest);
    }

    private void showNotification() {
        Context ctx = getApplicationContext();

        // Apri MainPage e chiedi di aprire la lista percorsi
        Intent intent = new Intent(ctx, MainPage.class);
        // NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP reuses a
        // MainPage already at the top instead of creating another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("apri_lista_percorsi", true);

        // UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request code 1001;
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent =
                PendingIntent.getActivity(ctx, 1001, intent, flags);

        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26; creating one with an existing ID again leaves its
        // settings in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    "weekly_report_channel",
                    ctx.getString(R.string.NotificaResocontoCanale),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            nm.createNotificationChannel(ch);
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ctx, "weekly_report_channel")
                        .setContentTitle(ctx.getString(R.string.NotificaResocontoTitolo))
                        .setContentText(ctx.getString(R.string.NotificaResocontoTesto))
                        .setSmallIcon(R.drawable.widget_icon_b)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

        // The fixed ID 1001 makes each weekly notification replace the previous one instead of
        // stacking.
        nm.notify(1001, builder.build());
    }

    @NonNull
    @Override
    public Result doWork() {
        getApplicationContext()
                .getSharedPreferences("weekly_prefs", Context.MODE_PRIVATE);

        // The next run is enqueued only after the notification is posted, so an exception here
        // stops the weekly chain.
        showNotification();



        // Programma la prossima occorrenza (7 giorni dopo, alle 10:00)
        scheduleNext10AM_7g(getApplicationContext());

        return Result.success();
    }
}
