package com.jalranor.altimetro;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.robolectric.RuntimeEnvironment;

import servizi.ServerServizi;

/**
 * Ambiente comune di test e del lanciatore: WorkManager di prova, server dei servizi web
 * (stand-in di stubs/) su 127.0.0.1 con l'indirizzo salvato nell'impostazione che Uty legge.
 */
public class Ambiente {

    public static ServerServizi server;

    public static Context Avvia() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        MainActivity.contesto = ctx;
        // SynchronousExecutor runs enqueued work right away on the calling thread, so tests can
        // check its effects without waiting.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        server = ServerServizi.start(0);
        MainActivity.SalvaImpostazioni("IndirizzoServizi", server.getIndirizzo());
        return ctx;
    }

    public static void Chiudi() {
        if (server != null) server.stop();
        // Nulled so a repeated Chiudi does not stop the same server twice.
        server = null;
        // Closes the test WorkManager database so the next test can initialise a fresh one.
        WorkManagerTestInitHelper.closeWorkDatabase();
    }
}
