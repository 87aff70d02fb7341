/*
 * Shows a countdown screen that sends the current GPS position by SMS when it reaches zero, unless
 * the user cancels first. A Timer ticks once a second on its own thread and posts each tick to the
 * main thread. There the shared counter goes down, the GPS status label is refreshed and, at zero,
 * the message goes out through SmsAlert. Cancel and the back image stop the timer and pop the
 * fragment, and onDestroyView stops it whenever the view goes away.
 */
package com.jalranor.altimetro;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

public class SmsSend extends Fragment {

    /**
     * Created by AvviaTimer; cancelled at zero, on cancel or back, and in onDestroyView.
     */
    Timer timer;
    /**
     * Static, so the countdown value is shared by every instance; each new view starts it again
     * from 10.
     */
    private static int contatore=10;
    private View view;
    private Context contesto;
    private Activity activity;

    /**
     * Set to true once a message has been handed to SmsAlert; nothing in this class sets it back.
     */
    public static boolean SMSInviato;

    private void chiudi() {
        getParentFragmentManager().popBackStack();
    }

    class RemindTask extends TimerTask {
        @Override
        public void run() {
            // Timer runs on a background thread, so the view work is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // A tick that arrives after the fragment is detached does nothing.
                    if (!isAdded()) return;

                    // The first tick fires at once, so the counter goes from 10 to 9 immediately
                    // and reaches 0 on the tenth tick, about nine seconds after the start.
                    if (contatore>0) contatore--;

                    TextView label=view.findViewById(R.id.TWCounter);
                    label.setText(""+contatore);

                    TextView labelGPS=view.findViewById(R.id.TWGpsTesto);
                    // Both coordinates equal to -1 select the acquiring text; any other pair
                    // selects the OK text.
                    if ((MainActivity.latitudine==-1)&&(MainActivity.longitudine==-1)) labelGPS.setText(""+getResources().getText(R.string.PosGpsInAcquisizione));
                    else labelGPS.setText(""+getResources().getText(R.string.PosGpsOK));

                    if (contatore==0)
                    {

                        String NumeroCell=MainActivity.CaricaImpostazioni("NumeroTelefonoSMS");

                        //Verifica se posizione disponibile, altrimenti esce
                        if ( (MainActivity.latitudine==-1)&&(MainActivity.longitudine==-1))
                        {
                            // With no position at zero the countdown restarts from 10 and the
                            // timer keeps running, so sending waits for a position in ten-tick
                            // cycles.
                            contatore=10;
                            return;
                        }
                        // Numbers shorter than 5 characters, which the settings screen refuses, are
                        // not sent to. The timer is still cancelled, so there is no retry.
                        if (NumeroCell!="" && NumeroCell.length()>=5) {
                            String MsgSMS = "" + getResources().getText(R.string.EccolamiaPosizioneGPS) + " https://maps.google.com/maps?q=" + MainActivity.latitudine + "," + MainActivity.longitudine;
                            // SmsAlert sends only when SEND_SMS is granted and otherwise just
                            // requests it; the beep, label, hidden button and flag below follow in
                            // both cases.
                            SmsAlert.sendSmsMsgFnc(MainActivity.contesto, NumeroCell,MsgSMS);
                            EseguiBeep();
                            label.setText(""+getResources().getText(R.string.SmsInviato));
                            Button buttAnnulla=view.findViewById(R.id.buttonAnnullaInvio);
                            buttAnnulla.setVisibility(View.INVISIBLE);
                            SMSInviato=true;
                        }
                        timer.cancel();
                    }
                }
            });
        }
    }


    public void EseguiBeep() {
        ToneGenerator toneGen1 = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        // Tone 93 played for 200 ms on the alarm stream, at full volume. The generator is released
        // once the tone has ended.
        toneGen1.startTone(93, 200);
        new Handler(Looper.getMainLooper()).postDelayed(toneGen1::release, 300);
    }

    /**
     * Fires the first tick at once and then every secondi seconds; onViewCreated calls it with 1.
     */
    public void AvviaTimer(int secondi){
        timer = new Timer();
        timer.schedule(new RemindTask(), 0, secondi*1000);
    }

    /**
     * Cancel and the back image run the same reset: clear the counter text, set the counter to 10,
     * show cancel again, stop the timer and pop this fragment. It reads buttons from view, so view
     * must be set first.
     */
    public void InizializzaEventi(){
        //Evento button su annulla
        Button buttAnnulla = view.findViewById(R.id.buttonAnnullaInvio);
        buttAnnulla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView TW = SmsSend.this.view.findViewById(R.id.TWCounter);
                TW.setText("");
                contatore=10;
                Button buttAnnulla = SmsSend.this.view.findViewById(R.id.buttonAnnullaInvio);
                buttAnnulla.setVisibility(View.VISIBLE);
                timer.cancel();
                chiudi();
            }
        });
        //Evento button su back
        ImageView imgchiudi = view.findViewById(R.id.imgBack);
        imgchiudi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView TW = SmsSend.this.view.findViewById(R.id.TWCounter);
                TW.setText("");
                contatore=10;
                Button buttAnnulla = SmsSend.this.view.findViewById(R.id.buttonAnnullaInvio);
                buttAnnulla.setVisibility(View.VISIBLE);
                timer.cancel();
                chiudi();
            }
        });
    }

    public static SmsSend newInstance() {
        return new SmsSend();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contesto = requireContext();
        activity = requireActivity();}

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.smssend, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        contatore=10;
        // requireView returns the root just created; it is stored before InizializzaEventi and the
        // timer, which both read it.
        this.view=requireView();

        //Eventi su button e back
        InizializzaEventi();

        //Visualizza dati già inseriti
        String NumeroCell=MainActivity.CaricaImpostazioni("NumeroTelefonoSMS");
        TextView TV = this.view.findViewById(R.id.TWNumTelefonoCell);
        TV.setText(""+ NumeroCell);

        //Avvia Timer
        AvviaTimer(1);

        //Gestione back button
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),
                new OnBackPressedCallback(true)
                {
                    @Override
                    public void handleOnBackPressed() {
                        // Disabling this callback first makes onBackPressed fall through to the
                        // next handler instead of coming back here; the timer is then stopped by
                        // onDestroyView if the view is destroyed.
                        setEnabled(false);
                        requireActivity().onBackPressed();
                    } } );
    }

    @Override
    public void onDestroyView() {
        try
        {
            // Stops ticks from touching a view that no longer exists; the null marks that no timer
            // is active.
            if (timer!=null) {
                timer.cancel();
                timer=null;
            }
        } catch (Exception ignored) {}
        super.onDestroyView();
    }

}
