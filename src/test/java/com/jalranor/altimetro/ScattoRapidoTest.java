/*
 * Drives the quick-shot activity the way the recording notification launches it, then checks both
 * ways it ends with an error toast: camera permission granted on a host with no usable camera, and
 * permission denied. Each test calls Avvia first, reads the camera request the activity made on
 * startup, and answers it by calling onRequestPermissionsResult directly, since no system dialog
 * exists here.
 */
package com.jalranor.altimetro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Lo scatto rapido aperto dal pulsante della notifica di registrazione, su un dispositivo senza fotocamera. */
@RunWith(RobolectricTestRunner.class)
public class ScattoRapidoTest {

    private Context ctx;

    @Before public void prepara() throws Exception { ctx = Ambiente.Avvia(); }
    @After public void chiudi() { Ambiente.Chiudi(); }

    /** Come l'azione "Scatto rapido" di ServiceBackground: processo avviato da qui, MainActivity.contesto ancora nullo. */
    private ScattoRapido Avvia() {
        // Cleared so the assertion below proves the activity sets the shared context itself when
        // nothing else in the process has done so.
        MainActivity.contesto = null;
        // Starting an activity from a service context needs NEW_TASK, so the launch carries the
        // same flags a start from outside an activity would.
        Intent i = new Intent(ctx, ScattoRapido.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ScattoRapido a = Robolectric.buildActivity(ScattoRapido.class, i).setup().get();
        assertNotNull(MainActivity.contesto);
        return a;
    }

    @Test
    public void senzaFotocamera_chiedePermessoEChiudeConErrore() throws Exception {
        ScattoRapido a = Avvia();
        ShadowActivity.PermissionsRequest richiesta = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, richiesta.requestedPermissions);
        // The activity must stay open while the permission answer is pending.
        assertFalse(a.isFinishing());

        // The shadow grant comes before the result callback, so any later permission check agrees
        // with the granted result passed in.
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(richiesta.requestCode, richiesta.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Camera binding finishes asynchronously. The loop sleeps and drains the main looper up to
        // 1000 times, about 10 seconds at most, and stops as soon as the activity is finishing.
        for (int i = 0; i < 1000 && !a.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.isFinishing());
        assertEquals(ctx.getString(R.string.ScattoRapidoErrore), ShadowToast.getTextOfLatestToast());
        // CameraX configurato (MetadataHolderService): fallisce il collegamento, non la configurazione
        ShadowLog.LogItem errore = ShadowLog.getLogsForTag("ScattoRapido").get(0);
        assertEquals("fotocamera non disponibile", errore.msg);
        assertTrue(errore.throwable instanceof IllegalArgumentException);
    }

    @Test
    public void permessoNegato_chiudeConErrore() {
        ScattoRapido a = Avvia();
        ShadowActivity.PermissionsRequest richiesta = shadowOf(a).getLastRequestedPermission();
        // A denial finishes the activity at once, so no looper draining is needed before the
        // checks.
        a.onRequestPermissionsResult(richiesta.requestCode, richiesta.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
        assertEquals(ctx.getString(R.string.ScattoRapidoErrore), ShadowToast.getTextOfLatestToast());
    }
}
