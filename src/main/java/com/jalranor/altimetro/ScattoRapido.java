/*
 * Runs a one-shot camera screen: once the camera permission is granted, CameraX binds a
 * back-camera preview and a low-latency capture use case, and the resulting Camera drives zoom,
 * tap focus and the torch. Pinch and tap on the preview, the zoom label and the flash button all
 * act on that shared Camera, so each does nothing until binding has finished. A shot is saved to
 * the shared Pictures collection and handed to FotoPercorso. It is then shown as an animated
 * confirmation before the activity closes itself. Failures while starting the camera or taking the
 * picture end in a short error toast and finish.
 */
package com.jalranor.altimetro;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

// Fotocamera per scattare una foto al volo con zoom, torcia e messa a fuoco.
// Le foto si salvano nella galleria e si aggiungono al percorso se in registrazione.

public class ScattoRapido extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code are
     * ignored there.
     */
    private static final int CODICE_PERMESSO_FOTOCAMERA = 4711;
    /**
     * Delay in milliseconds before the veil, check mark and label of the confirmation start
     * animating.
     */
    private static final long ATTESA_SPUNTA_MS = 1000;
    /**
     * Time from the start of the confirmation until the activity finishes itself, so the result
     * stays visible about one second after the check mark begins.
     */
    private static final long DURATA_CONFERMA_MS = 2000;

    private PreviewView anteprima;
    /**
     * Capture use case; null until the provider callback builds it, which is why Scatta and the
     * rotation listener check it first.
     */
    private ImageCapture scatto;
    /**
     * Bound camera; stays null until binding succeeds, and every zoom, focus and torch action
     * returns early while it is null.
     */
    private Camera fotocamera;
    private ScaleGestureDetector pizzico;
    private OrientationEventListener sensoreRotazione;
    /**
     * Torch state as last requested; it is flipped before enableTorch is called and also sets the
     * flash button's opacity.
     */
    private boolean torciaAccesa = false;
    /**
     * Set when a capture starts so further shutter taps start no second capture; it is not
     * cleared, because both outcomes of a capture end the activity.
     */
    private boolean staScattando = false;

    private View buttScatta;
    private TextView labZoom;
    private ImageView buttFlash;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        try {

            // Copertura di emergenza se l'app parte a freddo da qui
            if (MainActivity.contesto==null) {
                // Only fills MainActivity's static context when it is still null, so a value set
                // elsewhere is kept.
                MainActivity.contesto=getApplicationContext();
            }

            // Durante lo scatto meglio non far spegnere lo schermo
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.scattorapido);

            anteprima=findViewById(R.id.anteprima);
            buttScatta=findViewById(R.id.buttScatta);
            labZoom=findViewById(R.id.labZoom);
            buttFlash=findViewById(R.id.buttFlash);

            buttScatta.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { Scatta(); }
            });
            findViewById(R.id.buttChiudi).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { finish(); }
            });
            labZoom.setOnClickListener(new View.OnClickListener() {
                // Tapping the zoom label asks for 1x, which ImpostaZoom still clamps into the
                // camera's range.
                @Override public void onClick(View v) { ImpostaZoom(1f); }
            });
            buttFlash.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { CambiaTorcia(); }
            });

            // Gestures are wired before the camera exists; their handlers check fotocamera, so
            // touches before binding do nothing.
            PreparaGesti();

            // Without the permission the camera is started later from onRequestPermissionsResult,
            // and only if the user grants it.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CODICE_PERMESSO_FOTOCAMERA);
            }
            else { AccendiFotocamera(); }

        }
        catch (Exception ignored) {Fallito();}

    }

    // Accende la fotocamera posteriore con la modalita a bassa latenza.
    private void AccendiFotocamera() {
        try {
            // getInstance returns a future; the listener runs on the main executor, so views and
            // the lifecycle binding are touched on the UI thread.
            final ListenableFuture<ProcessCameraProvider> futuro=ProcessCameraProvider.getInstance(this);
            futuro.addListener(new Runnable() {
                @Override
                public void run() {
                    try {
                        ProcessCameraProvider provider=futuro.get();
                        Preview preview=new Preview.Builder().build();
                        preview.setSurfaceProvider(anteprima.getSurfaceProvider());
                        scatto=new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build();
                        // Clears any use cases bound earlier on this provider before the new
                        // preview and capture pair is bound.
                        provider.unbindAll();
                        // The binding follows this activity's lifecycle, so CameraX opens and
                        // closes the camera as the activity starts and stops.
                        fotocamera=provider.bindToLifecycle(ScattoRapido.this, CameraSelector.DEFAULT_BACK_CAMERA, preview, scatto);

                        // Aggiorna l'etichetta dello zoom quando cambia
                        fotocamera.getCameraInfo().getZoomState().observe(ScattoRapido.this, new Observer<ZoomState>() {
                            @Override
                            public void onChanged(ZoomState zoom) {
                                if (zoom==null) return;
                                // Locale.US fixes the decimal point, so a ratio of 2 reads 2.0x
                                // whatever the device language.
                                labZoom.setText(String.format(Locale.US, "%.1fx", zoom.getZoomRatio()));
                            }
                        });

                        // Mostra il flash solo se c'è
                        buttFlash.setVisibility(fotocamera.getCameraInfo().hasFlashUnit() ? View.VISIBLE : View.GONE);

                        // Rotation tracking starts only after scatto exists; before that the
                        // listener would drop every reading.
                        SeguiOrientamento();

                    }
                    catch (Exception ex) {
                        Log.e("ScattoRapido", "fotocamera non disponibile", ex);
                        // Also reached when the provider future fails or the back camera cannot be
                        // bound.
                        Fallito();
                    }
                }
            }, ContextCompat.getMainExecutor(this));
        }
        catch (Exception ignored) {Fallito();}
    }

    // Il sensore di rotazione sceglie il verso giusto della foto
    // man mano che si inclina il telefono

    private void SeguiOrientamento()
    {
        try {
            // Created at most once, so repeated calls do not stack listeners; onDestroy disables
            // it.
            if (sensoreRotazione==null) {
                sensoreRotazione=new OrientationEventListener(this)
                {
                    @Override
                    public void onOrientationChanged(int gradi)
                    {
                        try {
                            if (gradi==OrientationEventListener.ORIENTATION_UNKNOWN
                            || scatto==null) return;
                            final int rotazione;
                            // Device degrees map to the opposite Surface rotation: 90 degrees
                            // gives ROTATION_270, 180 gives ROTATION_180, while 0 to 44 and 315 to
                            // 359 both give ROTATION_0.
                            if (gradi >= 45 && gradi < 135)       rotazione=Surface.ROTATION_270;
                            else if (gradi >= 135 && gradi < 225) rotazione=Surface.ROTATION_180;
                            else if (gradi >= 225 && gradi < 315) rotazione=Surface.ROTATION_90;
                            else                                  rotazione=Surface.ROTATION_0;
                            // Only the capture's target rotation changes; the preview is left as
                            // it is.
                            scatto.setTargetRotation(rotazione);
                        }
                        catch (Exception ex) {}
                    }
                };
                // On devices without a usable sensor the listener is never enabled and captures
                // keep the rotation set when the use case was built.
                if (sensoreRotazione.canDetectOrientation()) sensoreRotazione.enable();
            }
        }
        catch (Exception ex) {}
    }

    // --- Zoom e messa a fuoco ---

    // Pizzico a due dita sull'anteprima per lo zoom, tocco semplice per la messa a fuoco

    private void PreparaGesti() {
        // The pinch detector is fed from the preview touch listener below rather than being
        // attached to a view on its own.
        pizzico=new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(@NonNull ScaleGestureDetector rilevatore)
            {
                try {
                    ZoomState zoom=(fotocamera==null) ? null : fotocamera.getCameraInfo().getZoomState().getValue();
                    // The new ratio is the current one times the gesture's scale step, for example
                    // 2.0 times 1.1 asks for 2.2, and ImpostaZoom clamps it.
                    if (zoom!=null) ImpostaZoom(zoom.getZoomRatio() * rilevatore.getScaleFactor());
                }
                catch (Exception ex) {}
                // Returning true consumes the step, so the next scale factor is measured from this
                // event.
                return true;
            }
        });
        anteprima.setOnTouchListener(new View.OnTouchListener() {
            // true once the gesture has had a second finger, until the next first touch
            boolean conPiuDita = false;
            @Override
            public boolean onTouch(View v, MotionEvent evento) {
                // Every event reaches the pinch detector first, so isInProgress is current when
                // ACTION_UP is checked below.
                pizzico.onTouchEvent(evento);
                if (evento.getActionMasked()==MotionEvent.ACTION_DOWN) conPiuDita = false;
                if (evento.getPointerCount() > 1) conPiuDita = true;
                if (evento.getActionMasked()==MotionEvent.ACTION_UP
                        && !conPiuDita
                        && !pizzico.isInProgress()) {          // solo tocco semplice
                    // A lift after a single-finger touch focuses at that point in view
                    // coordinates, which the preview's metering factory converts.
                    MettiAFuoco(evento.getX(), evento.getY());
                }
                // Returning true claims the whole gesture, which is needed to receive the later
                // move and up events.
                return true;
            }
        });
    }

    /**
     * Clamps the requested ratio into the camera's current range and sends it to CameraControl:
     * with a range of 1 to 8, a request of 10 becomes 8 and 0.5 becomes 1. Nothing happens before
     * binding or while the zoom state has no value.
     */
    private void ImpostaZoom(float fattore) {
        try {

            if (fotocamera==null) return;

            ZoomState zoom=fotocamera.getCameraInfo().getZoomState().getValue();
            if (zoom==null) return;

            float limitato=Math.max(zoom.getMinZoomRatio(), Math.min(zoom.getMaxZoomRatio(), fattore));
            fotocamera.getCameraControl().setZoomRatio(limitato);

        }
        catch (Exception ex) {}

    }

    /**
     * Starts focus and metering at one preview point with the builder's default modes; the
     * returned future is not read, so the outcome is never checked.
     */
    private void MettiAFuoco(float x, float y) {
        try {

            if (fotocamera==null) return;
            MeteringPoint punto=anteprima.getMeteringPointFactory().createPoint(x, y);
            FocusMeteringAction azione=new FocusMeteringAction.Builder(punto).build();
            fotocamera.getCameraControl().startFocusAndMetering(azione);

        }
        catch (Exception ex) {}
    }

    /**
     * Toggles the torch only on a bound camera with a flash unit; the button is hidden otherwise,
     * and this guard also covers taps made before binding.
     */
    private void CambiaTorcia() {
        try {
            if (fotocamera==null || !fotocamera.getCameraInfo().hasFlashUnit()) return;
            torciaAccesa=!torciaAccesa;
            fotocamera.getCameraControl().enableTorch(torciaAccesa);
            buttFlash.setAlpha(torciaAccesa ? 1f : 0.45f);
        }
        catch (Exception ex) {}
    }

    // --- Scatto ---

    private void Scatta() {
        try {
            // Ignored until the capture use case exists and while a capture is already running.
            if (scatto==null || staScattando) return;
            staScattando=true;
            // The disabled shutter also blocks taps in the UI until the activity closes.
            buttScatta.setEnabled(false);

            Calendar cal=Calendar.getInstance();
            // Date and time fields are joined with no separators or zero padding, so single-digit
            // values take one character each; month 3 followed by day 7 gives 37.
            final String nome=""+cal.get(Calendar.YEAR)+ (cal.get(Calendar.MONTH)+1) + cal.get(Calendar.DAY_OF_MONTH)+ "_"
                    + cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND)+ "-" + "Percorso.jpg";

            ContentValues valori=new ContentValues();
            valori.put(MediaStore.Images.Media.DISPLAY_NAME, nome);
            valori.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // From Android 10 the image goes into a subfolder of Pictures; older versions set no
            // relative path and MediaStore picks the location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) valori.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "Altimeter");

            // Writing through the ContentResolver gives the saved image a content Uri, which the
            // success callback passes on.
            ImageCapture.OutputFileOptions destinazione=new ImageCapture.OutputFileOptions.Builder(getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valori).build();

            scatto.takePicture(destinazione, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback()
            {
                @Override
                public void onImageSaved(@NonNull ImageCapture.OutputFileResults risultato)
                {
                    try {
                        // A failure in FotoPercorso is ignored so the confirmation still appears.
                        FotoPercorso.AggiungiSeInRegistrazione(risultato.getSavedUri());
                    }
                    catch (Exception ignored) {}
                    // Conferma receives the Uri even when it is null; Anteprima then returns no
                    // thumbnail.
                    Conferma(risultato.getSavedUri());
                }
                @Override
                public void onError(@NonNull ImageCaptureException errore) {
                    Log.e("ScattoRapido", "scatto fallito", errore);
                    // A capture error shows the error toast and closes the activity.
                    Fallito();
                }
            });
        }
        catch (Exception ignored) {Fallito();}
    }

    // Conferma visiva dello scatto: miniatura, velo e spunta
    // verde in dissolvenza, poi chiude automaticamente.

    private void Conferma(Uri uri) {
        try {
            final View layConferma=findViewById(R.id.layConferma);
            final ImageView imgConferma=findViewById(R.id.imgConferma);
            final View velo=findViewById(R.id.velo);
            final View segnoVerde=findViewById(R.id.imgSegnoVerde);
            final View labConferma=findViewById(R.id.labConferma);

            // A null thumbnail leaves the image view with whatever the layout gave it.
            Bitmap piccola=Anteprima(uri);
            if (piccola !=null) imgConferma.setImageBitmap(piccola);

            // Timeline from here: the overlay fades in over 180 ms; at 1000 ms the veil fades in
            // over 220 ms and the check mark grows from 0.3 to full size over 400 ms; at 1120 ms
            // the label rises 30 px while fading in, ending at 1380 ms; the activity closes at
            // 2000 ms.
            layConferma.setVisibility(View.VISIBLE);
            layConferma.setAlpha(0f);
            layConferma.animate().alpha(1f).setDuration(180).start();

            // Velo in dissolvenza dopo l'attesa
            velo.setAlpha(0f);
            velo.animate().alpha(1f).setStartDelay(ATTESA_SPUNTA_MS).setDuration(220).start();

            // Spunta verde che appare con un piccolo rimbalzo
            segnoVerde.setScaleX(0.3f); segnoVerde.setScaleY(0.3f); segnoVerde.setAlpha(0f);
            segnoVerde.animate().scaleX(1f).scaleY(1f).alpha(1f)
                    .setStartDelay(ATTESA_SPUNTA_MS).setDuration(400)
                    .setInterpolator(new OvershootInterpolator()).start();

            labConferma.setAlpha(0f); labConferma.setTranslationY(30f);
            labConferma.animate().alpha(1f).translationY(0f)
                    .setStartDelay(ATTESA_SPUNTA_MS + 120).setDuration(260).start();

            // A tap on the overlay closes at once instead of waiting for the delayed close.
            layConferma.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { finish(); }
            });
            // Posted on the overlay view, so the close runs on the main thread once
            // DURATA_CONFERMA_MS has passed.
            layConferma.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try { finish(); }
                    catch (Exception ignored) { }
                }
            }, DURATA_CONFERMA_MS);
        }
        catch (Exception ignored) { finish(); }
    }

    /**
     * Decodes a downsampled copy of the saved image in two passes: the first reads only the
     * bounds, the second decodes with a power-of-two sample size. A null uri, decoding errors and
     * running out of memory all give null.
     */
    private Bitmap Anteprima(Uri uri) {
        if (uri==null) return null;
        InputStream flusso=null;
        try {
            BitmapFactory.Options opzioni=new BitmapFactory.Options();
            opzioni.inJustDecodeBounds=true;
            flusso=getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(flusso, null, opzioni);
            // The bounds pass consumes the stream, so it is closed here and the Uri is opened
            // again for the real decode.
            try { flusso.close(); } catch (Exception ignored) {}

            // Target width is the screen width, but never below 480 pixels.
            int larga=Math.max(480, getResources().getDisplayMetrics().widthPixels);
            // The sample size doubles while one more halving would still be at least the target
            // width: a 4000 px wide image on a 1080 px screen stops at 2 and decodes about 2000 px
            // wide.
            int fattore=1;
            while (opzioni.outWidth / (fattore * 2) >= larga) fattore*=2;

            opzioni=new BitmapFactory.Options();
            opzioni.inSampleSize=fattore;
            flusso=getContentResolver().openInputStream(uri);
            Bitmap b=BitmapFactory.decodeStream(flusso, null, opzioni);
            b=Uty.RaddrizzaSecondoExif(this, uri, b);
            return b;
        }
        catch (Exception ex) { return null; }
        catch (OutOfMemoryError ex) { return null; }
        finally { if (flusso !=null) try { flusso.close(); } catch (Exception ignored) {} }
    }

    private void Avvisa(String testo) {
        try { Toast.makeText(getApplicationContext(), testo, Toast.LENGTH_SHORT).show(); }
        catch (Exception ignored) {}
    }

    /**
     * Shows the error text and then closes the activity; the two steps are guarded separately, so
     * a failed toast still leads to finish.
     */
    private void Fallito() {
        try { Avvisa(getString(R.string.ScattoRapidoErrore)); } catch (Exception ignored) {}
        try { finish(); } catch (Exception ignored) {}
    }

    @Override
    public void onRequestPermissionsResult(int codice, String[] permessi, int[] esiti) {
        super.onRequestPermissionsResult(codice, permessi, esiti);
        if (codice!= CODICE_PERMESSO_FOTOCAMERA) return;
        // An empty result array, as when the request is cancelled, counts as a refusal and closes
        // the activity.
        if (esiti.length>0 && esiti[0]==PackageManager.PERMISSION_GRANTED) AccendiFotocamera();
        else Fallito();
    }

    @Override
    protected void onDestroy() {
        try {
            // Stops orientation readings so the listener no longer calls into the capture use case
            // after the activity is gone.
            if (sensoreRotazione !=null) sensoreRotazione.disable();
        } catch (Exception ignored) {}
        super.onDestroy();
    }
}
