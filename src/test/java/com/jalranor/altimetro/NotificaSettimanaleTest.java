package com.jalranor.altimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * La notifica settimanale: programmata all'avvio, apre la lista dei percorsi. Grafica NATIVE: il
 * servizio ruota le lancette del widget, che la grafica LEGACY ritaglia male (eccezione).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificaSettimanaleTest {

    private Context ctx;

    @Before
    public void prepara() throws Exception {
        ctx = Ambiente.Avvia();
        MainActivity.SalvaImpostazioni("Tutorial", "OK");
        // POST_NOTIFICATIONS is needed for the worker's notification to be posted; the location
        // permissions are needed for the recording service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void chiudi() {
        Ambiente.Chiudi();
    }

    @Test
    public void notificaSettimanaleApreLaListaPercorsi() throws Exception {
        // due avvii dell'app: una sola notifica settimanale in attesa
        Robolectric.buildActivity(MainPage.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(MainPage.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        List<WorkInfo> lavori = Settimanali();
        // The second launch must not add a second pending weekly job.
        assertEquals(1, lavori.size());

        // arriva l'ora: il worker posta la notifica e programma la settimana dopo
        WorkManagerTestInitHelper.getTestDriver(ctx).setInitialDelayMet(lavori.get(0).getId());
        Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
        assertEquals("weekly_report_channel", n.getChannelId());
        assertEquals(ctx.getString(R.string.NotificaResocontoTitolo), shadowOf(n).getContentTitle());

        // intanto una registrazione aggiorna ogni secondo la notifica del servizio, che apre anch'essa MainPage
        ServiceController<ServiceBackground> servizio = Robolectric.buildService(ServiceBackground.class,
                new Intent(ctx, ServiceBackground.class).setAction("START")).create().startCommand(0, 1);
        // con un PendingIntent condiviso il sistema (non Robolectric) sostituirebbe gli extra con quelli del servizio
        assertNotSame(n.contentIntent, shadowOf(servizio.get()).getLastForegroundNotification().contentIntent);

        // il tocco sulla notifica settimanale apre MainPage e sopra la lista dei percorsi
        Intent tocco = shadowOf(n.contentIntent).getSavedIntent();
        // This is a third MainPage launch, which must not queue another weekly job.
        MainPage pagina = Robolectric.buildActivity(MainPage.class, tocco).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pagina.getSupportFragmentManager().findFragmentByTag("LISTA_PERCORSI").isVisible());
        // eseguita quella della settimana, in attesa c'e' solo la successiva, anche dopo questo avvio
        lavori = Settimanali();
        assertEquals(2, lavori.size());
        // Finished jobs stay in the list, so the count is 2, with only the next week's job
        // enqueued.
        assertEquals(1, lavori.stream().filter(w -> w.getState() == WorkInfo.State.ENQUEUED).count());
        // The service is destroyed so its one-second updates stop before the environment is
        // closed.
        servizio.destroy();
    }

    private List<WorkInfo> Settimanali() throws Exception {
        // WorkManager tags each request with its worker class name, so this finds weekly jobs in
        // any state.
        return WorkManager.getInstance(ctx).getWorkInfosByTag(WeeklyNotificationWorker.class.getName()).get();
    }
}
