/*
 * Walks the first-run wizard shown by MainPage: slide changes from swipes delivered through the
 * window, the location-permission slide, back presses at several points, recreation midway, and
 * the consent form that should follow once. Every test launches through Avvia, which keeps the
 * ActivityController in avvio so Rispondi can pause and resume it around a permission answer.
 * Progress is read from which dot image was inflated from the lit drawable and from the slide
 * text. Consent forms are counted by comparing UserMessagingPlatform.formMostrati before and
 * after. prepara resets tutorial.passo, a static that would otherwise survive into the next test.
 */
package com.jalranor.altimetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.ump.UserMessagingPlatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** Wizard del primo avvio (tutorial) e form di consenso che lo segue. */
@RunWith(RobolectricTestRunner.class)
public class WizardPrimoAvvioTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String SEMPRE = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
    /**
     * The dots are listed in slide order, so index i + 1 is the slide number Puntino reports.
     */
    private static final int[] PUNTINI = {R.id.img_step1, R.id.img_step2, R.id.img_step3, R.id.img_step4,
            R.id.img_step5, R.id.img_step6, R.id.img_step7, R.id.img_step8, R.id.img_step9};

    private ActivityController<MainPage> avvio;

    @Before public void prepara() throws Exception {
        Ambiente.Avvia();
        // Static, so it is reset here and again before the second launch in
        // slideDeiPermessiNegatiOGiaConcessi.
        tutorial.passo = 0;
    }

    @After public void chiudi() { Ambiente.Chiudi(); }

    private MainPage Avvia() {
        avvio = Robolectric.buildActivity(MainPage.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return avvio.get();
    }

    private static tutorial Wizard(MainPage p) {
        return (tutorial) p.getSupportFragmentManager().findFragmentByTag("TUTORIAL");
    }

    // un vero fling sul pannello delle slide, dato alla finestra: DOWN, MOVE, UP spostati di (dx, dy) in 40 ms
    private static void Scorri(tutorial t, float dx, float dy) {
        // Every swipe goes to the slide panel with a 40 ms duration. The permission-slide test
        // also drags the same panel over 400 ms by calling Gesto directly.
        Gesto(t.requireView().findViewById(R.id.LLayout), dx, dy, 40);
    }

    // il dito sulla finestra al centro della parte visibile di v; false se v non si vede
    private static boolean Gesto(View v, float dx, float dy, int ms) {
        Rect r = new Rect();
        // getGlobalVisibleRect returns false when no part of v is on screen, so a hidden or
        // scrolled-out view reports failure instead of receiving a touch.
        if (!v.getGlobalVisibleRect(r)) return false;
        // Events are sent to the root view, not to v, so they reach v only if v is the view hit at
        // that point, as with a real finger.
        View finestra = v.getRootView();
        long t0 = SystemClock.uptimeMillis();
        float x = r.exactCenterX(), y = r.exactCenterY();
        finestra.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The four MOVE events sit at equal fractions of the offset and of the time. For dx = -400
        // and ms = 40 they land at -100, -200 and -300 px after 10, 20 and 30 ms, then UP comes at
        // -400 after 40 ms. With dx = dy = 0 the gesture is a tap.
        for (int i = 1; i <= 4; i++)
            finestra.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + ms * i / 4, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        finestra.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + ms, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Drained so any slide change or click handler posted by the gesture has run before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    // numero (1-9) del puntino acceso, 0 se nessuno
    private static int Puntino(tutorial t) {
        for (int i = 0; i < PUNTINI.length; i++) {
            ImageView img = t.requireView().findViewById(PUNTINI[i]);
            // Compares the resource each drawable was created from; the first lit dot found is
            // returned.
            if (shadowOf(img.getDrawable()).getCreatedFromResId() == R.drawable.punto_acceso) return i + 1;
        }
        return 0;
    }

    private static int Icona(tutorial t, int id) {
        return shadowOf(((ImageView) t.requireView().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String Testo(tutorial t) {
        return ((TextView) t.requireView().findViewById(R.id.TWTesto)).getText().toString();
    }

    // l'utente risponde alla richiesta di permessi: la finestra di sistema mette in pausa la pagina
    private void Rispondi(ShadowActivity.PermissionsRequest richiesta, boolean concede, String... concessi) {
        // Pausing and resuming around the answer mirrors the system dialog covering the page, so
        // any resume-time refresh runs after the result has been delivered.
        avvio.pause();
        // The shadow grants only when concede is true, so later permission checks agree. Every
        // requested permission gets the same result.
        if (concede) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(concessi);
        int[] esiti = new int[richiesta.requestedPermissions.length];
        Arrays.fill(esiti, concede ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        avvio.get().onRequestPermissionsResult(richiesta.requestCode, richiesta.requestedPermissions, esiti);
        avvio.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wizardAlPrimoAvvio() {
        int formPrima = UserMessagingPlatform.formMostrati;
        MainPage p = Avvia();
        tutorial t = Wizard(p);
        assertTrue(t.isVisible());
        assertTrue(p.getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT").isHidden());
        assertEquals(1, Puntino(t));
        // Slide texts lag the dot number by one: dot 1 shows the welcome text, dot 2 shows Passo1,
        // and dot 4 shows Passo3.
        assertEquals(p.getString(R.string.BenvenutoDesc), Testo(t));

        Scorri(t, -400, 0);
        assertEquals(2, Puntino(t));
        assertEquals(p.getString(R.string.Passo1), Testo(t));
        Scorri(t, -400, 0);
        Scorri(t, -400, 0);
        assertEquals(4, Puntino(t));
        assertEquals(p.getString(R.string.Passo3), Testo(t));

        // slide dei permessi: chiede la posizione, poi mostra lo stato concesso
        Button concedi = t.requireView().findViewById(R.id.ButtConcediPermessi);
        assertEquals(View.VISIBLE, concedi.getVisibility());
        assertEquals(R.drawable.ico_error, Icona(t, R.id.imgStatoPosizione));
        // il bottone ha una misura e, trascinata la slide in su, si tocca
        assertTrue(concedi.getWidth() > 0 && concedi.getHeight() > 0);
        // A slower 400 ms vertical drag moves the slide content without changing slide. The tap
        // that follows succeeds only if the button is then on screen.
        Gesto(t.requireView().findViewById(R.id.LLayout), 0, -400, 400);
        assertEquals(4, Puntino(t));
        // With dx = dy = 0, Gesto is a tap at the centre of the button's visible part.
        assertTrue(Gesto(concedi, 0, 0, 100));
        ShadowActivity.PermissionsRequest richiesta = shadowOf(p).getLastRequestedPermission();
        assertArrayEquals(new String[]{FINE, COARSE}, richiesta.requestedPermissions);
        Rispondi(richiesta, true, FINE, COARSE);
        assertEquals(R.drawable.ico_ok, Icona(t, R.id.imgStatoPosizione));
        assertEquals(R.drawable.ico_error, Icona(t, R.id.imgStatoPosizioneSempre));
        // Once foreground location is granted, the wizard requests background location by itself
        // as a second request.
        assertArrayEquals(new String[]{SEMPRE}, shadowOf(p).getLastRequestedPermission().requestedPermissions);
        Rispondi(shadowOf(p).getLastRequestedPermission(), true, SEMPRE);
        assertEquals(R.drawable.ico_ok, Icona(t, R.id.imgStatoPosizioneSempre));
        assertEquals(View.GONE, concedi.getVisibility());

        for (int slide = 5; slide <= 9; slide++) {
            Scorri(t, -400, 0);
            assertEquals(slide, Puntino(t));
        }
        // Reaching dot 9 still shows no consent form; the swipe past the last slide is what brings
        // it.
        assertEquals(UserMessagingPlatform.formMostrati, formPrima);
        Scorri(t, -400, 0);

        assertNull(Wizard(p));
        assertTrue(p.getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT").isVisible());
        assertEquals("OK", MainActivity.CaricaImpostazioni("Tutorial"));
        assertEquals(formPrima + 1, UserMessagingPlatform.formMostrati);
    }

    @Test
    public void consensoSoloDopoIlWizardEUnaVolta() {
        int formPrima = UserMessagingPlatform.formMostrati;
        MainPage p = Avvia();
        // No consent form appears while the wizard is up.
        assertEquals(formPrima, UserMessagingPlatform.formMostrati);

        p.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Wizard(p));
        assertEquals("OK", MainActivity.CaricaImpostazioni("Tutorial"));
        assertEquals(formPrima + 1, UserMessagingPlatform.formMostrati);
        // Full teardown, so the next Avvia builds a new activity that reads the saved settings.
        avvio.pause().stop().destroy();

        // secondo avvio: niente wizard, il consenso e' ricordato
        p = Avvia();
        assertNull(Wizard(p));
        assertTrue(p.getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT").isVisible());
        assertEquals(formPrima + 1, UserMessagingPlatform.formMostrati);
    }

    @Test
    public void scorrereADestraTornaIndietroEInVerticaleNonSposta() {
        tutorial t = Wizard(Avvia());
        Scorri(t, 400, 0);
        assertEquals(1, Puntino(t));
        Scorri(t, -400, 0);
        Scorri(t, -400, 0);
        assertEquals(3, Puntino(t));
        // A vertical swipe and a mostly vertical one (30 px across, 400 down) both leave the slide
        // unchanged.
        Scorri(t, 0, -400);
        Scorri(t, 30, 400);
        assertEquals(3, Puntino(t));
        Scorri(t, 400, 0);
        assertEquals(2, Puntino(t));
        // Moving back and forth does not store the completion flag.
        assertEquals("", MainActivity.CaricaImpostazioni("Tutorial"));
    }

    @Test
    public void slideDeiPermessiNegatiOGiaConcessi() {
        // senza aver chiesto non si esce dalla slide 3; negato: stato in errore, ma si prosegue
        tutorial t = Wizard(Avvia());
        // Four swipes are made but the page stops at dot 4; the fourth swipe has no effect.
        for (int i = 0; i < 4; i++) Scorri(t, -400, 0);
        assertEquals(4, Puntino(t));
        ((Button) t.requireView().findViewById(R.id.ButtConcediPermessi)).performClick();
        // The denial is delivered without granting anything in the shadow.
        Rispondi(shadowOf(avvio.get()).getLastRequestedPermission(), false);
        assertEquals(R.drawable.ico_error, Icona(t, R.id.imgStatoPosizione));
        assertEquals("NO", MainActivity.CaricaImpostazioni("PermessiGPS_foreground"));
        Scorri(t, -400, 0);
        assertEquals(5, Puntino(t));
        avvio.pause().stop().destroy();

        // posizione gia' concessa: il bottone non c'e' e la slide 3 si lascia comunque
        MainActivity.SalvaImpostazioni("Tutorial", "");
        tutorial.passo = 0;
        // Granted before launch, so the permission slide shows the ok state without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE, COARSE, SEMPRE);
        t = Wizard(Avvia());
        for (int i = 0; i < 3; i++) Scorri(t, -400, 0);
        assertEquals(View.GONE, t.requireView().findViewById(R.id.ButtConcediPermessi).getVisibility());
        assertEquals(R.drawable.ico_ok, Icona(t, R.id.imgStatoPosizione));
        Scorri(t, -400, 0);
        assertEquals(5, Puntino(t));
    }

    @Test
    public void indietroAMetaDaAbbonatoChiudeSenzaConsenso() {
        int formPrima = UserMessagingPlatform.formMostrati;
        // The subscription setting is saved before launch. The checks below expect MainPage.isFree
        // to be false and no consent form.
        MainActivity.SalvaImpostazioni("Abbonamento", "OK");
        MainPage p = Avvia();
        tutorial t = Wizard(p);
        Scorri(t, -400, 0);
        Scorri(t, -400, 0);
        // Back on dot 3 ends the wizard outright: no exit screen, an empty back stack, and
        // Tutorial and UsaAltitudineAuto both saved as OK.
        p.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(Wizard(p));
        FragmentManager fm = p.getSupportFragmentManager();
        assertEquals(0, fm.getBackStackEntryCount());
        assertNull(fm.findFragmentByTag("EXIT"));
        assertEquals("OK", MainActivity.CaricaImpostazioni("Tutorial"));
        assertEquals("OK", MainActivity.CaricaImpostazioni("UsaAltitudineAuto"));
        assertFalse(MainPage.isFree);
        assertEquals(formPrima, UserMessagingPlatform.formMostrati);
    }

    @Test
    public void ricreataAMetaRiprendeLaSlideEPoiIlConsenso() {
        int formPrima = UserMessagingPlatform.formMostrati;
        Avvia();
        Scorri(Wizard(avvio.get()), -400, 0);
        Scorri(Wizard(avvio.get()), -400, 0);
        // recreate destroys and rebuilds the activity. The wizard must come back on dot 3 with the
        // Passo2 text.
        avvio.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainPage p = avvio.get();
        tutorial t = Wizard(p);
        assertEquals(3, Puntino(t));
        assertEquals(p.getString(R.string.Passo2), Testo(t));

        // Back after recreation still closes the wizard and shows the consent form exactly once.
        p.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Wizard(p));
        assertEquals(formPrima + 1, UserMessagingPlatform.formMostrati);
    }
}
