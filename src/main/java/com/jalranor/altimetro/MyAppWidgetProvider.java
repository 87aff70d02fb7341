package com.jalranor.altimetro;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Widget dell'altimetro: l'aggiornamento lo fa WorkerBackground (al massimo una volta ogni 15 minuti).
 */
public class MyAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The refresh runs through WorkManager instead of inside the broadcast. appWidgetIds is
        // not passed, so each run is independent of which widgets triggered it.
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(WorkerBackground.class).build());
    }
}
