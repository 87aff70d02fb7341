/*
 * Shows a photo stamped with altitude and location text in a fragment, and lets the user save it
 * to the gallery or share it. When the view is created, the fragment wires its buttons and applies
 * the skin colours. It then hands the static immagine_foto bitmap to CaricaImmagine, which squares
 * it to the RatioWidth size (1000 when unset), shows it and starts a worker thread. That thread
 * waits for Uty.CaricamentoInCorso to clear and then posts to DisegnaHandler, whose DisegnaSuImg
 * draws a dark band, text labels and a full-size overlay drawable, and may auto-save. Every step
 * replaces the shared bitmap field, and the save, share and display code all read the current
 * value of that field.
 */
package com.jalranor.altimetro;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.facebook.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Objects;

public class instantfoto extends Fragment {

    private View view;
    public Context contesto;
    private Activity activity;
    public static float conversioneSchermo = 1.125f;

    /**
     * Input image taken as-is by CaricaImmagine(Bitmap) in onViewCreated; it becomes the working
     * bitmap before scaling.
     */
    public static Bitmap immagine_foto;
    public static final int SELECT_IMAGE_CODE = 123;
    private static final int TAKE_PHOTO_CODE = 1;
    /**
     * Working image: each scaling, drawing and rotating step assigns a new bitmap here, and the
     * ImageView, save and share code all use whichever one it holds.
     */
    private Bitmap bitmap;

    private Bitmap icon;
    /**
     * Overlay drawable converted to a bitmap and scaled to the same square as bitmap, so overlay()
     * can draw it at the origin over the whole image.
     */
    private Bitmap logoffz;
    /**
     * Display width divided by height, refreshed in every onViewCreated; static, so it is shared
     * by all instances.
     */
    public static float fattoreSchermo;
    private AdView adViewFB;
    private static boolean isDarkMode = false;

    /**
     * Content Uri that the no-argument image loader decodes.
     */
    public static Uri fotoUri;
    public static boolean avviaSubito = false;

    /**
     * Fallback altitude in metres for DisegnaSuImg, used when MainActivity.altitudine holds the -1
     * "no value" marker.
     */
    public static double altitudine = -1;

    public static instantfoto newInstance() {
        return new instantfoto();
    }

    public instantfoto()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contesto = requireContext();
        activity = requireActivity();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.instantfoto, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Cached for the later findViewById calls; the load, draw, save and skin methods all
        // dereference this field, so they need onViewCreated to have run first.
        this.view = requireView();
        contesto = requireContext();
        activity = requireActivity();

        fattoreSchermo = GetScreenFactorWH(requireContext());

        // Listeners and skin first, then the image load; the load starts the asynchronous drawing
        // that later replaces the picture in imageViewFoto.
        InizializzaEventi();
        RenderizzaGraficaInBaseASkin();

        CaricaImmagine(immagine_foto);

        // Il fragment deve riprendere il back come se fosse una Activity
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                setEnabled(false);
                requireActivity().onBackPressed();
                return;
            }
        };
        // Tied to the view lifecycle owner, so the callback is removed when this fragment's view
        // is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);

    }


    private void CaricaImmagine()
    {
        try {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }

            if (logoffz != null) {
                logoffz.recycle();
                logoffz = null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;                     //Disable Dithering mode
            options.inSampleSize = 2;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inTempStorage = new byte[16 * 1024];
            bitmap = BitmapFactory.decodeStream(requireContext().getContentResolver().openInputStream(fotoUri), null, options);



            EseguiOperazioniImmaginesuBitmap();

            AvviaThreadDisegno();

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Left, Top, Right, Bottom
            params.setMargins(0, 0, 0, 0);
            ImageView iv = view.findViewById(R.id.imageViewFoto);
            iv.setImageBitmap(bitmap);
            iv.setLayoutParams(params);
        }
        catch(Exception EccImm) {
            MainActivity.SalvaImpostazioni("eccezione", EccImm.toString());
        }

    }
    /**
     * Replaces the working image with fotoImmagine, squares it, shows it, and starts the thread
     * that later stamps it. Any exception, such as a null fotoImmagine failing in the scale step,
     * is stored as text under the "eccezione" setting rather than thrown.
     */
    private void CaricaImmagine(Bitmap fotoImmagine)
    {
        try {
            // The previous working bitmap and overlay are recycled before the new ones take their
            // place, which frees their pixel memory on reloads.
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }

            if (logoffz != null) {
                logoffz.recycle();
                logoffz = null;
            }



            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;                     //Disable Dithering mode
            options.inSampleSize = 2;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inTempStorage = new byte[16 * 1024];
            bitmap = fotoImmagine;



            EseguiOperazioniImmaginesuBitmap();

            // The message posted by this thread is handled after this method returns. The plain
            // squared image set just below shows first, and DisegnaSuImg later swaps in the
            // stamped one.
            AvviaThreadDisegno();

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Left, Top, Right, Bottom
            params.setMargins(0, 0, 0, 0);
            ImageView iv = view.findViewById(R.id.imageViewFoto);
            iv.setImageBitmap(bitmap);
            iv.setLayoutParams(params);
        }
        catch(Exception EccImm) {
            MainActivity.SalvaImpostazioni("eccezione", EccImm.toString());
        }

    }


    /**
     * Scales to a larghezza by larghezza square without keeping the aspect ratio: a 2000x1500
     * photo becomes 1000x1000, stretched vertically. RatioWidth is cast to int, so a stored 0 (or
     * any value below 1) gives 0 and falls back to 1000.
     */
    public void EseguiOperazioniImmaginesuBitmap()
    {
        // Ridimensioniamo l'immagine
        int larghezzaIm = (int) MainActivity.CaricaImpostazioniFloat("RatioWidth");
        // Se larghezza è 0 carichiamo il valore di default
        if (larghezzaIm == 0) larghezzaIm = 1000;

        int altezzaIm = larghezzaIm;

        // Filtering is off, so the resize uses nearest-neighbour sampling.
        bitmap = Bitmap.createScaledBitmap(bitmap, larghezzaIm, altezzaIm, false);

    }

    /**
     * Asks a camera app to write its photo into the temporary file, exposed through the
     * FileProvider authority packageName + ".fileprovider", under request code TAKE_PHOTO_CODE.
     * Any failure is stored under "eccezione" with an "AvviaFotocamera:" prefix.
     */
    public void AvviaFotocamera()
    {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".fileprovider", getTempFile(requireContext())));
            startActivityForResult(intent, TAKE_PHOTO_CODE);
        }
        catch (Exception ex) {
            MainActivity.SalvaImpostazioni("eccezione", "AvviaFotocamera:" + ex.toString());
        }
    }

    public void AvviaThreadDisegno()
    {
        // Runs on a worker thread so the wait for Uty.CaricamentoInCorso does not block the thread
        // that called it. Any exception during the wait or the post is dropped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked before the wait; the fragment can be detached while the loop spins, so
                // DisegnaHandler checks again before drawing.
                if (isAdded()) {
                    try {
                        // Attendiamo la fine del caricamento prima di disegnare
                        while (Uty.CaricamentoInCorso) {}
                        // obtainMessage makes DisegnaHandler the target, so DisegnaSuImg runs on
                        // the handler's looper thread rather than on this worker.
                        DisegnaHandler.sendMessage(DisegnaHandler.obtainMessage());
                    }
                    catch (Exception ex) {
                    }
                }
            }
        }).start();
    }

    /**
     * Saves the unstamped image as a JPEG at quality 95 in Pictures/Altimeter, then registers its
     * Uri with FotoPercorso. This happens only when RecordAbilita is "OK" and the API level is at
     * least 29, the level that provides RELATIVE_PATH. Null input returns at once, and every later
     * failure is swallowed.
     */
    private void SalvaFotoPulitaSeInRegistrazione(Bitmap fotoPulita)
    {
        if (fotoPulita == null) return;

        OutputStream fos = null;
        try {
            // Solo durante una registrazione e con MediaStore a percorso relativo
            if (!"OK".equals(MainActivity.CaricaImpostazioni("RecordAbilita")) || Build.VERSION.SDK_INT < 29) return;

            // Name fields are unpadded and MONTH is shifted to 1-based. For example, month 3, day
            // 1 and time 14:05:09 give the year followed by "31_1459-Percorso.jpg".
            Calendar c = Calendar.getInstance();
            String nomeFile = "" + c.get(Calendar.YEAR) + (c.get(Calendar.MONTH) + 1) + c.get(Calendar.DAY_OF_MONTH) + "_"
                    + c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) + c.get(Calendar.SECOND) + "-Percorso.jpg";

            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, nomeFile);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "Altimeter");
            Uri imageUri = requireContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (imageUri == null) return;

            fos = requireContext().getContentResolver().openOutputStream(imageUri);
            if (fos == null) return;

            fotoPulita.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            fos.flush();
            // Reached only after compress and flush succeed; the stream is closed in the finally
            // block.
            FotoPercorso.AggiungiSeInRegistrazione(imageUri);
        }
        catch (Exception ex) {
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (Exception ex) {
                }
            }
        }
    }

    public void DisegnaSuImg()
    {
        // Controllo Altitudine
        double altitudineAttuale = MainActivity.altitudine;
        // If the live altitude is missing, the fallback is used. When both are -1, the label reads
        // "-1 m".
        if (altitudineAttuale == -1) altitudineAttuale = altitudine;


        // Va fatto prima perchè ci serve sapere se sono disponibili o meno

        String localita = Uty.getLocationNameFromLatLong(contesto, MainActivity.latitudine, MainActivity.longitudine);
        String data = "";
        boolean fotoSenzagps = false;
        // fotoSenzagps chooses between two layouts. The no-GPS one shows only a large altitude;
        // the other shows place, time, altitude and a side label.
        if (localita == "NA")
        {
            fotoSenzagps = true;
        }
        else
        {
            data = Uty.getOraData();
        }


        // Same square size as EseguiOperazioniImmaginesuBitmap, so the drawing offsets and the
        // overlay line up with the image.
        int larghezzaIm = (int) MainActivity.CaricaImpostazioniFloat("RatioWidth");
        if (larghezzaIm == 0) larghezzaIm = 1000;
        int altezzaIm = larghezzaIm;


        // Saved before any stamping, so a recording keeps the bare photo.
        SalvaFotoPulitaSeInRegistrazione(bitmap);

        // The no-GPS layout uses a lower band (bottom 1/4.76 of the height), the large altitude
        // and sea-level labels, and overlay sovraimpress2, or its demo variant when
        // MainPage.isFree.
        if (fotoSenzagps)
        {
            bitmap = drawTendina(bitmap, true);

            // %.0f rounds to whole units: 1234.6 m prints "1235 m". In feet mode the value is
            // converted before rounding.
            if (MainActivity.CaricaImpostazioni("UnitaMisuraAltitudine").equals("ft")) {

                bitmap = drawTextToBitmap(requireContext(), bitmap, String.format("%.0f ft", Uty.ConvertiMetriInFeet((float)altitudineAttuale)), "altitudineBIG", larghezzaIm);
            } else {
                bitmap = drawTextToBitmap(requireContext(), bitmap, String.format("%.0f m", altitudineAttuale), "altitudineBIG", larghezzaIm);
            }
            bitmap = drawTextToBitmap(requireContext(), bitmap, getResources().getString(R.string.slm), "altitudineslmBIG", larghezzaIm);

            if (MainPage.isFree) {
                logoffz = Uty.ConvertDrawableToBitmap(getResources().getDrawable(R.drawable.sovraimpress2_demo));
            }
            else {
                logoffz = Uty.ConvertDrawableToBitmap(getResources().getDrawable(R.drawable.sovraimpress2));
            }
                // Scaled to the square so it matches bitmap pixel for pixel when overlaid.
                logoffz = Bitmap.createScaledBitmap(logoffz, larghezzaIm, altezzaIm, false);
        }
        else {
            // In the GPS layout the band covers the bottom 1/3.77 of the height. The image is
            // turned 90 degrees clockwise, the "mitrovo" text is drawn near the top-left, and the
            // image is turned back. The label therefore runs bottom to top along the left edge.
            // Rotating a square keeps its size.
            bitmap = drawTendina(bitmap, false);
            bitmap = RotateBitmap(bitmap, 90);
            bitmap = drawTextToBitmap(requireContext(), bitmap, getResources().getString(R.string.MiTrovoQui), "mitrovo", larghezzaIm);
            bitmap = RotateBitmap(bitmap, -90);

            // When the time string is the "non disponibile" marker, the place name fills the "via"
            // slot instead.
            if (!data.equals("non disponibile"))
                bitmap = drawTextToBitmap(requireContext(), bitmap, data, "via", larghezzaIm);
            else
                bitmap = drawTextToBitmap(requireContext(), bitmap, localita, "via", larghezzaIm);

            if (MainActivity.CaricaImpostazioni("UnitaMisuraAltitudine").equals("ft"))
                bitmap = drawTextToBitmap(requireContext(), bitmap, String.format("%.0f ft", Uty.ConvertiMetriInFeet((float)altitudineAttuale)), "altitudine", larghezzaIm);
            else
                bitmap = drawTextToBitmap(requireContext(), bitmap, String.format("%.0f m", altitudineAttuale), "altitudine", larghezzaIm);
            bitmap = drawTextToBitmap(requireContext(), bitmap, getResources().getString(R.string.slm), "altitudineslm", larghezzaIm);
            bitmap = drawTextToBitmap(requireContext(), bitmap, localita, "citta", larghezzaIm);

            // A row of underscores fitted to 90% of the width, which draws a rule across the
            // image.
            bitmap = drawTextToBitmap(requireContext(), bitmap, "________________________________________", "puntini", larghezzaIm);


            if (MainPage.isFree) {
                logoffz = Uty.ConvertDrawableToBitmap(getResources().getDrawable(R.drawable.sovraimpress1_demo));
            }
            else {
                logoffz = Uty.ConvertDrawableToBitmap(getResources().getDrawable(R.drawable.sovraimpress1));
            }
            // Same square scaling as the no-GPS branch, with overlay sovraimpress1 or its demo
            // variant.
            logoffz = Bitmap.createScaledBitmap(logoffz, larghezzaIm, altezzaIm, false);
        }


        // The overlay is drawn last, so it sits above the band and all the text.
        bitmap = overlay(bitmap, logoffz);

        ImageView iv = view.findViewById(R.id.imageViewFoto);
        iv.setImageBitmap(bitmap);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Left, Top, Right, Bottom
        params.setMargins(0, 0, 0, 0);
        iv.setLayoutParams(params);

        // Si deve salvare in automatico?
        if (MainActivity.isAutomaticSave) {
            // Auto-save uses the non-gallery path. Before API 29 that still shows the message box
            // through SaveImageToGallery(false); from API 29 it does not.
            try {
                SaveImageToGalleryNew(false);
            }
            catch(Exception eSaveIm)
            {

            }
        }

    }

    /**
     * Cuts the largest centred square. For 4000x3000 the x offset is 2000 - 1500 = 500 and the
     * result is 3000x3000; for 3000x4000 the y offset is 500.
     */
    public Bitmap Crop(Bitmap original) {

        if (original.getWidth() >= original.getHeight())
        {

            return Bitmap.createBitmap(
                    original,
                    original.getWidth() / 2 - original.getHeight() / 2,
                    0,
                    original.getHeight(),
                    original.getHeight()
            );

        }
        else
        {

            return Bitmap.createBitmap(
                    original,
                    0,
                    original.getHeight() / 2 - original.getWidth() / 2,
                    original.getWidth(),
                    original.getWidth()
            );
        }
    }

    /**
     * Builds a folder named after the package at the external storage root (one level, created if
     * absent) and returns imageAltimetro.tmp inside it. The mkdir result is not checked.
     */
    private File getTempFile(Context context) {
        File path = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
        if (!path.exists()) {
            path.mkdir();
        }
        return new File(path, "imageAltimetro.tmp");
    }


    /**
     * Returns a new bitmap with bmp1's size and config: bmp1 is drawn first, then bmp2 at the
     * origin. Any part of bmp2 beyond bmp1's bounds is clipped.
     */
    private Bitmap overlay(Bitmap bmp1, Bitmap bmp2)
    {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        return bmOverlay;
    }



    /**
     * Created with no explicit Looper, so it binds to the looper of the thread that constructs the
     * fragment. The isAdded check skips drawing if the fragment was detached after the message was
     * posted.
     */
    Handler DisegnaHandler = new Handler(){
        public void handleMessage(Message msg){
            if (isAdded()) DisegnaSuImg();
        }
    };

    /**
     * Draws one label on a mutable copy and returns the copy; original is never changed. nomeMenu
     * is compared with ==, which matches here because every caller passes a string literal and
     * equal literals are the same interned object. An unknown key keeps size 30, 100 px up from
     * the bottom, x 40.
     */
    public Bitmap drawTextToBitmap(Context gContext, Bitmap original, String gText, String nomeMenu, int larghezza) {
        gContext.getResources();

        Bitmap.Config bitmapConfig = original.getConfig();
        // set default bitmap config if none
        if(bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        original = original.copy(bitmapConfig, true);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Canvas canvas = new Canvas(original);

        // The typeface is loaded from the asset again on every call.
        paint.setTypeface(Typeface.createFromAsset(requireContext().getAssets(), "fonts/regular.ttf"));

        int sizetesto = 30;
        int altezzaScritta = 100;
        int posizionex = 40;

        // For larghezza 1000: "citta" fits 390 px, capped at 208, with the baseline at 1000 - 153
        // = 847 and x = 140.
        if (nomeMenu == "citta") {
            sizetesto = determineMaxTextSize(gText, 39*larghezza/100, 208);
            altezzaScritta = (int) (larghezza / 6.5f);
            posizionex = (int) (larghezza / 7.14f);
        }
        // Addresses with more than three comma-separated parts are cut to the first part, then
        // fitted to half the width, capped at larghezza/30 (33 for 1000).
        if (nomeMenu == "via") {
            String[] pezzi = null;
            pezzi = gText.split(",");
            if (pezzi.length > 3)
                gText = pezzi[0];
            sizetesto = determineMaxTextSize(gText, 50*larghezza/100, larghezza / 30);
            altezzaScritta = (int) (larghezza / 9.2f);
            posizionex = (int) (larghezza / 6.65f);
        }
        if (nomeMenu == "altitudine") {
            sizetesto = determineMaxTextSize(gText, 20*larghezza/100, larghezza / 25);
            altezzaScritta = (int) (larghezza / 22.22f);
            posizionex = (int) (larghezza / 7.14f);
        }
        if (nomeMenu == "altitudineBIG") {
            sizetesto = determineMaxTextSize(gText, 60*larghezza/100, 108);
            altezzaScritta = (int) (larghezza / 12.2f);
            posizionex = (int) (larghezza / 4.7f);
        }
        if (nomeMenu == "puntini") {
            sizetesto = determineMaxTextSize(gText, 90*larghezza/100, 208);
            altezzaScritta = (int) (larghezza / 6.9f);
            posizionex = (int) (larghezza / 6.65f);
        }
        // Meant for the rotated image: the baseline lands larghezza/25.64 from the top (39 for
        // 1000), and the text is grey instead of white.
        if (nomeMenu == "mitrovo") {
            sizetesto = determineMaxTextSize(gText, 14*larghezza/100, 208);
            altezzaScritta = larghezza - (int) (larghezza / 25.64f);
            posizionex = (int) (larghezza / 33.33f);
        }
        // A 5% width target (50 px for 1000) with a 900 cap, so the width limit is the only bound
        // in practice.
        if (nomeMenu == "altitudineslm") {
            sizetesto = determineMaxTextSize(gText, 5*larghezza/100, 900);
            altezzaScritta = (int) (larghezza / 25.64);
            posizionex = (int) (larghezza / 12.5f);
        }
        if (nomeMenu == "altitudineslmBIG") {
            sizetesto = determineMaxTextSize(gText, 9*larghezza/100, 900);
            altezzaScritta = (int) (larghezza / 15.5f);
            posizionex = (int) (larghezza / 11.36f);
        }

        paint.setColor(Color.rgb(255, 255, 255));
        if (nomeMenu == "mitrovo")
        paint.setColor(Color.rgb(136, 136, 136)); //grigio

        paint.setTextSize(sizetesto);
        paint.setShadowLayer(1f, 0f, 1f, Color.BLACK);


        Rect bounds = new Rect();

        if(gText != null) {
            paint.getTextBounds(gText, 0, gText.length(), bounds);
        }

        // Offsets are measured as the baseline distance up from the bottom edge. With a square
        // image of side larghezza, they scale with the image.
        int y = original.getHeight() - altezzaScritta;
        int x = posizionex;

        // A null text is simply not drawn, though the "via" case splits the text first.
        if(gText != null) {
            canvas.drawText(gText, x * 1f, y * 1f, paint);
        }

        return original;
    }

    /**
     * Wires the save, share, message-box OK and back controls; it must run after this.view is set.
     */
    public void InizializzaEventi()
    {
        ImageView iv = view.findViewById(R.id.buttGallery);
        iv.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                try {
                    // true means the message box is shown after an API 29+ save.
                    SaveImageToGalleryNew(true);
                }
                catch (Exception Ex)
                {
                    Ex.printStackTrace();
                }
            }
        });

        iv = view.findViewById(R.id.buttShare);

        iv.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                try {
                    Uri uri = null; // Uri salvataggio poi mandiamo la share
                    // From API 29 the image goes to MediaStore and that Uri is shared. If saving
                    // fails, the Uri is null and the chooser gets no stream.
                    if (Build.VERSION.SDK_INT >= 29) {
                        uri = SaveImageToGalleryNew(false);
                    } else {

                        if (icon != null) {
                            icon.recycle();
                            icon = null;
                        }

                        icon = bitmap;
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        icon.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                        //create a new file name "temporary_file.jpg" in sdcard folder.
                        String path = Environment.getExternalStorageDirectory() + File.separator + "temporary_file.jpg";
                        File f = new File(path);
                        //write the bytes in file
                        FileOutputStream fo = null;
                        try {
                            f.createNewFile();
                            fo = new FileOutputStream(f);
                            fo.write(bytes.toByteArray());
                            fo.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        uri = FileProvider.getUriForFile(contesto, contesto.getApplicationContext().getPackageName() + ".my.package.name.provider", f);
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/jpeg");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(shareIntent, "Share Image"));
                }
                catch (Exception ex)
                {
                }
                // Runs whether or not sharing succeeded, so the fragment closes as soon as the
                // chooser is started.
                chiudi();
            }
        });

        // Hides the confirmation box that the save paths show.
        TextView Tx = view.findViewById(R.id.MessBox_ButtOK);
        Tx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                LinearLayout LL = view.findViewById(R.id.LayoutMessBox);
                LL.setVisibility(LinearLayout.GONE);
            }
        });

        iv = view.findViewById(R.id.imgBack);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                chiudi();
            }
        });


    }

    /**
     * Rotates around the origin with filtering; createBitmap sizes the result to the rotated
     * bounds, so 90 degrees turns WxH into HxW.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
    /**
     * Draws a black rectangle at alpha 50 of 255 (about 20%) across the full width, down to the
     * bottom, on a mutable copy. For height 1000 it starts at 735 by default, or at 790 when
     * bottom is true.
     */
    public Bitmap drawTendina(Bitmap bitmap, boolean bottom){

        Bitmap bitmapn;
        android.graphics.Bitmap.Config bitmapConfig = bitmap.getConfig();
// set default bitmap config if none
        if(bitmapConfig == null) {
            bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
        }
// resource bitmaps are imutable,
// so we need to convert it to mutable one
        bitmapn = bitmap.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(bitmapn);
        // new antialised Paint
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setARGB(50, 0, 0, 0);

        int altezza = bitmapn.getHeight() - (int) (bitmapn.getHeight() / 3.77f);
        if (bottom)
            altezza = bitmapn.getHeight() - (int) (bitmapn.getHeight() / 4.76f);
        canvas.drawRect(0, altezza, bitmapn.getWidth(), bitmapn.getHeight(), paint2);



 return bitmapn;
    }

    /**
     * Returns the ORIENTATION column of the first row for photoUri, or -1 when the query returns
     * no row; the cursor is closed in every case.
     */
    public static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            } else {
                return -1;
            }
        } finally {
            cursor.close();
        }
    }
    /**
     * Maps the EXIF orientation tag to clockwise degrees 90, 180 or 270. Normal, flipped and
     * unknown values all give 0. notifyChange is sent for imageUri before reading.
     */
    public static int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath) {
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imagePath);

            ExifInterface exif = null;
            // EXIF is read from imagePath. Any failure returns 0.
            exif = new ExifInterface(imagePath);

            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }
    /**
     * Grows the size one point at a time until the text measures at least maxWidth, then caps it
     * at dimensioneMassima. It returns 18 if measuring throws, for example on a null string. Text
     * that is empty, or a maxWidth of 0 or less, stops at size 1.
     */
    private int determineMaxTextSize(String str, float maxWidth, int dimensioneMassima) {
        try {
            int size = 0;
            Paint paint = new Paint();

            // The loop stops at the first size whose width reaches maxWidth. For example, if size
            // 17 measures 98 px and size 18 measures 104 px against a maxWidth of 100, it returns
            // 18, slightly wider than the target.
            do
            {
                paint.setTextSize(++size);
            } while(paint.measureText(str) < maxWidth);

            if (size > dimensioneMassima) size = dimensioneMassima;
            return size;
        }
        catch (Exception ex)
        {
            return 18;
        }

    }

    /**
     * Returns the MediaStore Uri of the saved JPEG from API 29, or null from the legacy path or on
     * failure. Any exception shows the "Immagine NON salvata" toast instead of propagating.
     */
    public Uri SaveImageToGalleryNew(boolean isGalleria) {
        try {
            Calendar c = Calendar.getInstance();
            int minuti = c.get(Calendar.MINUTE);
            // MONTH is 0-based and there is no padding. For example, 1 March at 14:05 gives
            // "...21_145".
            int ore = c.get(Calendar.HOUR_OF_DAY);
            // The name has no seconds, so two saves in the same minute get the same display name.
            int giorno = c.get(Calendar.DAY_OF_MONTH);
            int anno = c.get(Calendar.YEAR);
            int mese = c.get(Calendar.MONTH);

            String nomeFile = "" + anno + mese + giorno + "_" + ore + minuti;

            String strImageName = nomeFile + "-Altimetro.jpg";

            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver resolver = requireContext().getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, strImageName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "Altimeter");
                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                // The stream is closed before the Uri is returned, so the JPEG is fully written.
                FileOutputStream fos = (FileOutputStream) resolver.openOutputStream(Objects.requireNonNull(imageUri));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                Objects.requireNonNull(fos);
                fos.close();

                // On this path the box appears only for the gallery button; auto-save and share
                // stay silent.
                if (isGalleria) {
                    LinearLayout LL = view.findViewById(R.id.LayoutMessBox);
                    LL.setVisibility(LinearLayout.VISIBLE);
                }
                return imageUri;
            }

            // Before API 29 the legacy writer always runs with false, which shows the message box
            // for both the gallery button and auto-save.
            SaveImageToGallery(false);
            return null;
        }
        catch (Exception ex) {
            Toast.makeText(requireContext(), "Immagine NON salvata", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Writes the current bitmap as a JPEG at quality 90 to AltimetroPhoto at the external storage
     * root, creating the folders when needed. It then inserts a MediaStore row whose "_data"
     * column points at that file. A null or recycled bitmap returns without writing. IOExceptions
     * reach the caller.
     */
    public void SaveImageToGallery(boolean isGalleria) throws IOException {

        Calendar c = Calendar.getInstance();
        int minuti = c.get(Calendar.MINUTE);
        int ore = c.get(Calendar.HOUR_OF_DAY);
        int giorno = c.get(Calendar.DAY_OF_MONTH);
        int anno = c.get(Calendar.YEAR);
        int mese = c.get(Calendar.MONTH);

        String nomeFile = "" + anno + mese + giorno + "_" + ore + minuti;

        String strImageName = nomeFile + "-Altimetro";

        if (bitmap == null || bitmap.isRecycled() ) return;

        OutputStream fout = null;

        String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AltimetroPhoto/";
        File file = new File(imagePath);

        if (!file.exists()) {
            file.mkdirs();
        }

        String imageName2 = String.format("%s.jpg", strImageName);
        // Same minute means same name, and FileOutputStream truncates an existing file, so a
        // second save in that minute replaces the first.
        File imageFile2 = new File(file, imageName2);

        try {
            fout = new FileOutputStream(imageFile2);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
        } finally {
            if (fout != null) {
                fout.flush();
                fout.close();
            }
        }

        ContentValues image = new ContentValues(3);
        image.put(MediaStore.Images.Media.TITLE, strImageName);
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        image.put("_data", imageFile2.getAbsolutePath());

        ContentResolver res = requireContext().getContentResolver();
        res.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);

        // Inverted relative to SaveImageToGalleryNew: here false is the value that shows the box.
        if (!isGalleria) {
            LinearLayout LL = view.findViewById(R.id.LayoutMessBox);
            LL.setVisibility(LinearLayout.VISIBLE);
        }

    }

    /**
     * Applies the light or dark skin: "OK" in SkinSport gives the dark background, a translucent
     * black bar and white icons and title; anything else, including null, gives the light set.
     * isDarkMode is static, so the last skin applied is shared by all instances.
     */
    private void RenderizzaGraficaInBaseASkin() {
        // Paint Logo Foto in base al colore skin

        RelativeLayout LLSfondo = view.findViewById(R.id.LLTotaleScreen);

        // barra layout
        LinearLayout LL = view.findViewById(R.id.LLBarraTop);

        String darkMode = MainActivity.CaricaImpostazioni("SkinSport");

        ImageView iv = view.findViewById(R.id.imgBack);
        if (darkMode != null && darkMode.equals("OK")) {
            LLSfondo.setBackgroundResource(R.drawable.sfondo4);
            LL.setBackgroundColor(Color.parseColor("#88000000"));
            iv.setImageResource(R.drawable.back_w);

            TextView textView = view.findViewById(R.id.textView3);
            textView.setTextColor(Color.parseColor("#FFFFFF"));

            iv = view.findViewById(R.id.buttGallery);
            iv.setImageResource(R.drawable.gallery_w);
            iv = view.findViewById(R.id.buttShare);
            iv.setImageResource(R.drawable.share_w);
            isDarkMode = true;
        }
        else {
            isDarkMode = false;
            LLSfondo.setBackgroundResource(R.drawable.sfondo3);
            LL.setBackgroundColor(Color.parseColor("#88FFFFFF"));
            iv.setImageResource(R.drawable.back);

            TextView textView = view.findViewById(R.id.textView3);
            textView.setTextColor(Color.parseColor("#333333"));

            iv = view.findViewById(R.id.buttGallery);
            iv.setImageResource(R.drawable.gallery);
            iv = view.findViewById(R.id.buttShare);
            iv.setImageResource(R.drawable.share);
        }
    }

    /**
     * Width over height of the default display. For example, 1080x2340 gives about 0.46, so
     * portrait screens give values below 1. This is float division, so a zero height yields
     * Infinity or NaN rather than an exception.
     */
    public static float GetScreenFactorWH(final Context context) {
        float dRatio = 0;
        final WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);

        dRatio = (float) displayMetrics.widthPixels
                / (float) displayMetrics.heightPixels;

        return dRatio;
    }

    /**
     * Pops the most recent entry of the manager that holds this fragment; FragmentManager runs the
     * pop asynchronously.
     */
    private void chiudi() {
        getParentFragmentManager().popBackStack();
    }

}
