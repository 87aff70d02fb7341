/*
 * Tests the SMS alarm reached from MainPage. SmsSetting checks and saves the phone number under
 * NumeroTelefonoSMS and shares the position through a chooser. SmsSend counts down from 10 and
 * sends one text with a position link once the count reaches zero with a GPS fix. Helpers build
 * the page, open a screen by clicking its button and fetching the fragment by tag, and inject a
 * GPS location. Attendi polls with a wall-clock bound, because the countdown ticks in real time
 * outside the paused main looper. Each test starts with the static coordinates at -1 and no
 * recorded SMS.
 */
package com.jalranor.altimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Allarme SMS: numero (SmsSetting), conto alla rovescia e invio (SmsSend), aperti dalla schermata principale. */
@RunWith(RobolectricTestRunner.class)
public class AllarmeSmsTest {

    /**
     * Ten digits, which SmsSetting accepts, unlike the four-digit "3331" tried first in the
     * validation test.
     */
    private static final String NUMERO = "3331234567";
    private Context ctx;
    /**
     * Kept as a field so chiudi can tear the activity down and the rotation test can recreate it.
     */
    private ActivityController<MainPage> controller;
    private MainPage pagina;
    private ShadowSmsManager sms;

    @Before
    public void prepara() throws Exception {
        ctx = Ambiente.Avvia();
        MainActivity.SalvaImpostazioni("Tutorial", "OK");
        // Only the location permissions are granted here. SEND_SMS is granted per test in
        // ApriInvio, so the permission test can see the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Static coordinates are reset so a test without Fix starts with no position.
        MainActivity.latitudine = -1;
        MainActivity.longitudine = -1;
        sms = shadowOf(SmsManager.getDefault());
        // Clears the last sent message, so a null afterwards means this test sent nothing.
        sms.clearLastSentTextMessageParams();
    }

    @After
    public void chiudi() {
        // Only tests that called Avvia have a controller. The teardown runs pause, stop and
        // destroy before the environment closes.
        if (controller != null) controller.pause().stop().destroy();
        Ambiente.Chiudi();
    }

    private void Avvia() {
        controller = Robolectric.buildActivity(MainPage.class).setup();
        pagina = controller.get();
        Idle();
    }

    private void Idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Il Timer di SmsSend batte in tempo reale su un suo thread: attesa limitata di una condizione. */
    private void Attendi(long ms, BooleanSupplier condizione) throws InterruptedException {
        // The deadline uses the wall clock because the countdown runs in real time. On timeout the
        // method just returns, and the caller's assertions report the failure. For example,
        // Attendi(1500, ...) gives a one-second tick half a second of margin.
        long fine = System.currentTimeMillis() + ms;
        Idle();
        while (!condizione.getAsBoolean() && System.currentTimeMillis() < fine) {
            // Sleeping lets the timer thread advance, and the idle that follows runs any UI
            // updates it posted to the main looper.
            Thread.sleep(20);
            Idle();
        }
    }

    private void Fix() {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(45.1234);
        l.setLongitude(9.5678);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // Both timestamps are set to now, on the wall clock and the elapsed-realtime clock, before
        // simulateLocation delivers the fix to the registered listeners.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        Idle();
    }

    private Fragment Schermata(String tag) {
        return pagina.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private View Apri(int bottone, String tag) {
        pagina.findViewById(bottone).performClick();
        Idle();
        // If no fragment has this tag, Schermata returns null and requireView fails at once, so a
        // screen that did not open stops the test here.
        return Schermata(tag).requireView();
    }

    /** Apre SmsSend col permesso SEND_SMS e il numero salvato. */
    private View ApriInvio() {
        // Granted before the click, because without it the button only requests the permission and
        // SMS_SEND never opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        return Apri(R.id.buttSmsSend, "SMS_SEND");
    }

    private void Indietro() {
        // Back goes through the dispatcher, so any back callbacks the fragments registered run as
        // they would on a device.
        pagina.getOnBackPressedDispatcher().onBackPressed();
        Idle();
    }

    private static String Testo(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void numeroCortoRifiutatoNumeroValidoSalvatoERimostrato() {
        Avvia();
        View v = Apri(R.id.buttSmsSetting, "SMS_SETTING");
        EditText et = v.findViewById(R.id.ETNumero);

        // A four-digit number turns the field red and saves nothing; the unset setting reads back
        // as an empty string.
        et.setText("3331");
        v.findViewById(R.id.ButtSalva).performClick();
        assertEquals(Color.RED, ((ColorDrawable) et.getBackground()).getColor());
        assertEquals("", MainActivity.CaricaImpostazioni("NumeroTelefonoSMS"));

        et.setText(NUMERO);
        v.findViewById(R.id.ButtSalva).performClick();
        assertEquals(Color.WHITE, ((ColorDrawable) et.getBackground()).getColor());
        assertEquals(NUMERO, MainActivity.CaricaImpostazioni("NumeroTelefonoSMS"));
        assertEquals("Impostazioni salvate", ShadowToast.getTextOfLatestToast());

        // After back removes SMS_SETTING, reopening it shows the number loaded from the saved
        // setting.
        Indietro();
        assertNull(Schermata("SMS_SETTING"));
        v = Apri(R.id.buttSmsSetting, "SMS_SETTING");
        assertEquals(NUMERO, ((EditText) v.findViewById(R.id.ETNumero)).getText().toString());
    }

    @Test
    public void provaCondivideLaPosizioneColSelettore() {
        Avvia();
        Fix();
        View v = Apri(R.id.buttSmsSetting, "SMS_SETTING");

        // The test button shares a text through the chooser; the coordinates in the link are those
        // given by Fix.
        v.findViewById(R.id.buttInviaSmsTest).performClick();
        Intent scelta = shadowOf(pagina).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
        // The typed getParcelableExtra overload needs API 33 or later.
        Intent condivisione = scelta.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, condivisione.getAction());
        assertEquals("Ecco la mia posizione GPS: https://maps.google.com/maps?q=45.1234,9.5678",
                condivisione.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void conFixIlContoArrivaAZeroEInviaUnSoloSms() throws Exception {
        MainActivity.SalvaImpostazioni("NumeroTelefonoSMS", NUMERO);
        Avvia();
        Fix();
        View v = ApriInvio();
        assertEquals(NUMERO, Testo(v, R.id.TWNumTelefonoCell));

        // The 20 s bound covers ten ticks of about one second each, the pace the 1.5 s and 2.5 s
        // waits in other tests rely on, plus margin.
        Attendi(20000, () -> sms.getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams inviato = sms.getLastSentTextMessageParams();
        assertEquals(NUMERO, inviato.getDestinationAddress());
        assertEquals("Ecco la mia posizione GPS: https://maps.google.com/maps?q=45.1234,9.5678", inviato.getText());
        assertEquals("SMS inviato", Testo(v, R.id.TWCounter));
        assertEquals("Posizione GPS OK", Testo(v, R.id.TWGpsTesto));
        // Once the text is sent, the cancel button becomes invisible.
        assertEquals(View.INVISIBLE, v.findViewById(R.id.buttonAnnullaInvio).getVisibility());
        assertEquals("Message Sent", ShadowToast.getTextOfLatestToast());

        // riaperta dopo l'invio: nuovo conto da 10, nessun secondo SMS
        sms.clearLastSentTextMessageParams();
        Indietro();
        View riaperta = Apri(R.id.buttSmsSend, "SMS_SEND");
        // Waiting until the counter leaves "10" and then finding "9" proves a new countdown
        // started, instead of the screen showing the finished state.
        Attendi(1500, () -> !Testo(riaperta, R.id.TWCounter).equals("10"));
        assertEquals("9", Testo(riaperta, R.id.TWCounter));
        assertNull(sms.getLastSentTextMessageParams());
    }

    @Test
    public void senzaFixIlContoRipartePoiIlFixArriva() throws Exception {
        MainActivity.SalvaImpostazioni("NumeroTelefonoSMS", NUMERO);
        Avvia();
        View v = ApriInvio();

        List<String> visti = new ArrayList<>();
        // visti records each new counter value once. The wait ends when "0" has been seen and the
        // counter reads "9", which proves that without a fix the count started over instead of
        // sending.
        Attendi(20000, () -> {
            String t = Testo(v, R.id.TWCounter);
            if (visti.isEmpty() || !visti.get(visti.size() - 1).equals(t)) visti.add(t);
            return visti.contains("0") && t.equals("9");
        });
        assertEquals("9", visti.get(visti.size() - 1));
        assertTrue(visti.contains("0"));
        assertEquals("Posizione GPS in acquisizione…", Testo(v, R.id.TWGpsTesto));
        assertNull(sms.getLastSentTextMessageParams());

        // The fix arrives mid-count: the next tick moves 9 to 8 and the GPS status turns OK.
        Fix();
        Attendi(1500, () -> !Testo(v, R.id.TWCounter).equals("9"));
        assertEquals("8", Testo(v, R.id.TWCounter));
        assertEquals("Posizione GPS OK", Testo(v, R.id.TWGpsTesto));
    }

    @Test
    public void annullaChiudeEFermaIlConto() throws Exception {
        MainActivity.SalvaImpostazioni("NumeroTelefonoSMS", NUMERO);
        Avvia();
        Fix();
        View v = ApriInvio();
        // Waits for the first tick, so cancel hits a running countdown.
        Attendi(1500, () -> Testo(v, R.id.TWCounter).equals("9"));

        // Cancel removes SMS_SEND, shows the main fragment again and adds no EXIT fragment.
        v.findViewById(R.id.buttonAnnullaInvio).performClick();
        Idle();
        assertNull(Schermata("SMS_SEND"));
        assertTrue(Schermata("MAIN_FRAGMENT").isVisible());
        assertNull(Schermata("EXIT"));
        // The 11 s wait is longer than a full count from 10, so a null message proves the
        // countdown really stopped.
        Attendi(11000, () -> sms.getLastSentTextMessageParams() != null);
        assertNull(sms.getLastSentTextMessageParams());
    }

    @Test
    public void riapertaDopoIndietroRiparteDaDieci() throws Exception {
        MainActivity.SalvaImpostazioni("NumeroTelefonoSMS", NUMERO);
        Avvia();
        View v = ApriInvio();
        // Two ticks have passed when back is pressed, so the reopened screen must show a reset
        // count.
        Attendi(2500, () -> Testo(v, R.id.TWCounter).equals("8"));

        Indietro();
        assertNull(Schermata("SMS_SEND"));
        assertNull(Schermata("EXIT"));
        View riaperta = Apri(R.id.buttSmsSend, "SMS_SEND");
        Attendi(1500, () -> !Testo(riaperta, R.id.TWCounter).equals("10"));
        assertEquals("9", Testo(riaperta, R.id.TWCounter));
    }

    @Test
    public void senzaPermessoIlBottoneLoChiedeENonApre() {
        Avvia();
        // Without SEND_SMS the click only requests it, with request code 994, and the main
        // fragment stays shown.
        pagina.findViewById(R.id.buttSmsSend).performClick();
        Idle();

        ShadowActivity.PermissionsRequest richiesta = shadowOf(pagina).getLastRequestedPermission();
        assertEquals(Manifest.permission.SEND_SMS, richiesta.requestedPermissions[0]);
        assertEquals(994, richiesta.requestCode);
        assertNull(Schermata("SMS_SEND"));
        assertFalse(Schermata("MAIN_FRAGMENT").isHidden());

        // After the grant the same button opens SMS_SEND.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        pagina.findViewById(R.id.buttSmsSend).performClick();
        Idle();
        assertTrue(Schermata("SMS_SEND").isVisible());
    }

    @Test
    public void rotazioneDuranteIlContoUnSoloSmsEIndietroTornaAllaPrincipale() throws Exception {
        MainActivity.SalvaImpostazioni("NumeroTelefonoSMS", NUMERO);
        Avvia();
        Fix();
        View v = ApriInvio();
        Attendi(2500, () -> Testo(v, R.id.TWCounter).equals("8"));

        // recreate rebuilds the activity, so pagina must be fetched again. The SMS_SEND fragment
        // is restored by tag, with the main fragment still hidden.
        controller.recreate();
        pagina = controller.get();
        Idle();
        View ruotata = Schermata("SMS_SEND").requireView();
        assertTrue(Schermata("MAIN_FRAGMENT").isHidden());
        Attendi(20000, () -> sms.getLastSentTextMessageParams() != null);
        assertEquals(NUMERO, sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("SMS inviato", Testo(ruotata, R.id.TWCounter));
        // One toast in total means only one countdown sent across the recreation.
        assertEquals(1, ShadowToast.shownToastCount());

        // Back from the restored screen still returns to the main fragment without showing EXIT.
        Indietro();
        assertNull(Schermata("SMS_SEND"));
        assertNull(Schermata("EXIT"));
        assertTrue(Schermata("MAIN_FRAGMENT").isVisible());
    }
}
