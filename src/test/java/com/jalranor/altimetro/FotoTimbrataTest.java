/*
 * Tests photo stamping from MainPage. A picked or captured image opens the INSTANTFOTO fragment,
 * which stamps the altitude and, when a locality is known, the place name, then saves the result
 * through MediaStore and shares it. Setup sends MediaStore inserts with ids 1 to 4 to files in a
 * cache folder, so saved images can be decoded. A shadow Geocoder returns one shared address list.
 * Fix injects a location and a GGA sentence, then advances the main looper by one second. Stamps
 * are checked by pixel sampling, with Presenza comparing the photo against text redrawn by the
 * fragment's own drawTextToBitmap.
 */
package com.jalranor.altimetro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.location.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

/** Foto scattata o scelta dalla schermata principale, timbrata da instantfoto con quota e luogo, salvata e condivisa. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FotoTimbrataTest.GeocoderDiProva.class)
public class FotoTimbrataTest {

    /** Una risposta per tutte le istanze: ShadowGeocoder la tiene per istanza e Uty ne crea una per chiamata. */
    @Implements(Geocoder.class)
    public static class GeocoderDiProva {
        /**
         * Static so every Geocoder instance sees the same answer; prepara resets it to an empty
         * list, so by default no locality is found.
         */
        static List<Address> indirizzi = new ArrayList<>();
        /**
         * The arguments are ignored: the whole list comes back whatever the position or max.
         */
        @Implementation protected List<Address> getFromLocation(double lat, double lon, int max) { return indirizzi; }
    }

    /**
     * A dark solid color: Luce gives 32 + 48 + 64 = 144, so white text stands out above it and a
     * darker band shows below it.
     */
    private static final int FOTO = Color.rgb(32, 48, 64);
    private Context ctx;
    private MainPage pagina;
    private File cartella;

    /** FileProvider tiene in una cache statica le cartelle del primo test; ogni test Robolectric ha le sue. */
    static void SvuotaCacheFileProvider() throws Exception {
        // sCache is private, so reflection opens it. Clearing it before every test makes
        // FileProvider read the current test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static Bitmap Tinta(int colore, int larga, int alta) {
        Bitmap b = Bitmap.createBitmap(larga, alta, Bitmap.Config.ARGB_8888);
        b.eraseColor(colore);
        return b;
    }

    static byte[] Comprimi(Bitmap b, Bitmap.CompressFormat formato) {
        ByteArrayOutputStream dati = new ByteArrayOutputStream();
        // Quality 95 applies to JPEG; PNG ignores it.
        b.compress(formato, 95, dati);
        return dati.toByteArray();
    }

    @Before public void prepara() throws Exception {
        ctx = Ambiente.Avvia();
        SvuotaCacheFileProvider();
        MainActivity.SalvaImpostazioni("Tutorial", "OK");
        GeocoderDiProva.indirizzi = new ArrayList<>();
        // Runs before the page is built, so MainPage starts without a position.
        SenzaPosizione();
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // MediaStore: l'immagine inserita n. id si scrive nel file <id>.jpg, con un FileOutputStream come sul dispositivo
        // (instantfoto:853 lo converte)
        cartella = new File(ctx.getCacheDir(), "mediastore");
        cartella.mkdirs();
        // The tests expect the first insert to get id 1 and the second id 2. Each supplier opens a
        // new FileOutputStream, so the file holds only the last write.
        for (int id = 1; id <= 4; id++) {
            File f = new File(cartella, id + ".jpg");
            shadowOf(ctx.getContentResolver()).registerOutputStreamSupplier(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id), () -> {
                try { return new FileOutputStream(f); } catch (Exception e) { throw new RuntimeException(e); }
            });
        }
        // The page is built only after the suppliers and permissions are in place, so its first
        // start already sees them.
        pagina = Robolectric.buildActivity(MainPage.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After public void chiudi() {
        SenzaPosizione();
        Ambiente.Chiudi();
    }

    private static void SenzaPosizione() {
        // Clears every static position and altitude holder, before a test and again after it, so a
        // fix from one test cannot carry into the next.
        MainActivity.latitudine = -1; MainActivity.longitudine = -1; MainActivity.altitudine = -1;
        instantfoto.altitudine = -1;
        ServiceBackground.latitudine = -10000; ServiceBackground.longitudine = -10000;
        DatiAltitudine.setAltitudineGpsGeoide(-10000, 0, 0);
        DatiAltitudine.setAltitudineGpsEllissoide(-10000, 0);
        DatiAltitudine.isGeoidGiaCorretto = false;
    }

    private Bitmap Salvata(int id) throws Exception {
        // Reads back the bytes written for insert id, so tests can sample pixels of exactly what
        // was saved.
        byte[] b = Files.readAllBytes(new File(cartella, id + ".jpg").toPath());
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /** Posizione 46.54/12.13 (se richiesta) e frase GGA con la quota s.l.m., poi un giro del timer della schermata principale. */
    private void Fix(boolean posizione, String quota) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (posizione) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(46.54); l.setLongitude(12.13); l.setAccuracy(5); l.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(l);
        }
        // quota fills the altitude field of the sentence in metres; "1224.0" is what the stamp
        // later shows as "1224 m".
        shadowOf(lm).simulateNmeaMessage("$GPGGA,101010,4632.4,N,01207.8,E,1,08,0.9," + quota + ",M,46.9,M,,*47", 0);
        // idleFor moves the looper clock ahead by one second, enough for the main screen's timer
        // to run once and take in the fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Tocca "scegli foto", risponde al selettore con l'immagine data e aspetta il timbro. */
    private Bitmap ScegliFoto(byte[] dati) throws Exception {
        Scegli(dati);
        ImageView iv = pagina.findViewById(R.id.imageViewFoto);
        // il timbro arriva dal thread di disegno: la fascia scura in basso copre (870,880)
        for (int i = 0; i < 1000 && Mostrata(iv).getPixel(870, 880) == Mostrata(iv).getPixel(870, 500); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return Mostrata(iv);
    }

    /** Tocca "scegli foto" e risponde al selettore con l'immagine data: instantfoto si apre. */
    private void Scegli(byte[] dati) {
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A5");
        // The picker result points at this fixed URI, and the resolver serves the given bytes for
        // it.
        shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(dati));
        pagina.findViewById(R.id.buttScegliFoto).performClick();
        ShadowActivity.IntentForResult richiesta = shadowOf(pagina).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, richiesta.intent.getAction());
        assertEquals("image/*", richiesta.intent.getType());
        // receiveResult delivers the picker's answer to the page as if the system had returned it.
        shadowOf(pagina).receiveResult(richiesta.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pagina.getSupportFragmentManager().findFragmentByTag("INSTANTFOTO").isVisible());
    }

    private static Bitmap Mostrata(ImageView iv) { return ((BitmapDrawable) iv.getDrawable()).getBitmap(); }

    private static int Luce(int c) { return Color.red(c) + Color.green(c) + Color.blue(c); }

    /** Frazione dei pixel pieni di `testo` (come instantfoto lo scrive in `posto`) che nella foto sono piu' chiari del fondo in (fx,fy). */
    private double Presenza(Bitmap foto, String testo, String posto, int fx, int fy) {
        instantfoto f = (instantfoto) pagina.getSupportFragmentManager().findFragmentByTag("INSTANTFOTO");
        // The fragment draws the reference text on a blank 1000x1000 bitmap with layout posto.
        // Only its pure white pixels count as text, and the photo is read at the same size, so it
        // must be 1000 wide.
        Bitmap rif = f.drawTextToBitmap(ctx, Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888), testo, posto, 1000);
        int[] r = new int[1000 * 1000], p = new int[1000 * 1000];
        rif.getPixels(r, 0, 1000, 0, 0, 1000, 1000);
        foto.getPixels(p, 0, 1000, 0, 0, 1000, 1000);
        // Luce sums R, G and B into a range of 0 to 765. A text pixel counts as present when it is
        // more than 30 brighter than the background sampled at (fx,fy).
        int fondo = Luce(foto.getPixel(fx, fy)), pieni = 0, chiari = 0;
        for (int i = 0; i < r.length; i++) {
            if (r[i] != Color.WHITE) continue;
            pieni++;
            if (Luce(p[i]) > fondo + 30) chiari++;
        }
        // If the reference has no white pixels, the division gives NaN and every > 0.99 check
        // fails.
        return chiari / (double) pieni;
    }

    @Test
    public void fotoScelta_timbrataConQuotaELuogo_salvataECondivisa() throws Exception {
        Address a = new Address(Locale.ITALY);
        a.setLocality("Cortina");
        // One address with locality Cortina, so the layout with a place line is used.
        GeocoderDiProva.indirizzi = Collections.singletonList(a);
        Fix(true, "1224.0");

        Bitmap foto = ScegliFoto(Comprimi(Tinta(FOTO, 400, 300), Bitmap.CompressFormat.PNG));
        // The stamped photo is 1000 pixels wide even though the source is 400x300.
        assertEquals(1000, foto.getWidth());
        // A pixel at (870,760) darker than the photo marks the taller dark band the layout uses
        // when a place is shown.
        assertTrue("fascia alta del layout con luogo", Luce(foto.getPixel(870, 760)) < Luce(FOTO));
        assertTrue("luogo", Presenza(foto, "Cortina", "citta", 700, 800) > 0.99);
        assertTrue("quota", Presenza(foto, "1224 m", "altitudine", 600, 940) > 0.99);

        // The gallery tap shows the message box and inserts exactly one image under
        // Pictures/Altimeter with a name ending in -Altimetro.jpg. The saved file 1 must carry the
        // band.
        pagina.findViewById(R.id.buttGallery).performClick();
        assertEquals(View.VISIBLE, pagina.findViewById(R.id.LayoutMessBox).getVisibility());
        List<ShadowContentResolver.InsertStatement> inseriti = shadowOf(ctx.getContentResolver()).getInsertStatements();
        assertEquals(1, inseriti.size());
        ContentValues v = inseriti.get(0).getContentValues();
        assertEquals("Pictures/Altimeter", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith("-Altimetro.jpg"));
        assertTrue("salvata timbrata", Luce(Salvata(1).getPixel(870, 760)) < Luce(FOTO) - 20);

        // Sharing inserts a second image, id 2, and sends its URI in EXTRA_STREAM. The fragment is
        // closed afterwards.
        pagina.findViewById(R.id.buttShare).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent scelta = shadowOf(pagina).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
        Intent invio = scelta.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invio.getAction());
        assertEquals("image/jpeg", invio.getType());
        assertEquals(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2"), invio.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(1000, Salvata(2).getWidth());
        assertNull(pagina.getSupportFragmentManager().findFragmentByTag("INSTANTFOTO"));
    }

    @Test
    public void senzaPosizione_timbroConQuotaGrande() throws Exception {
        // No location, only an altitude of 850. The pixel at (870,760) stays exactly FOTO, so no
        // upper band is drawn, and the text uses the altitudineBIG layout.
        Fix(false, "850.0");
        Bitmap foto = ScegliFoto(Comprimi(Tinta(FOTO, 400, 300), Bitmap.CompressFormat.PNG));
        assertEquals("fascia bassa del layout senza luogo", FOTO, foto.getPixel(870, 760));
        assertTrue(Presenza(foto, "850 m", "altitudineBIG", 870, 880) > 0.99);
    }

    @Test
    public void inRegistrazione_laCopiaPulitaEntraNelPercorso() throws Exception {
        MainActivity.SalvaImpostazioni("RecordAbilita", "OK");
        // Recording is on, with two stored track points separated by @.
        MainActivity.SalvaImpostazioni("StoricoPosizioniGPS_Percorso", "46.50#12.10#1200#5@46.51#12.11#1210#5");
        Fix(true, "1224.0");
        ScegliFoto(Comprimi(Tinta(FOTO, 400, 300), Bitmap.CompressFormat.PNG));

        // While recording, the first insert is a clean copy named -Percorso.jpg. At (870,880) its
        // brightness stays within 12 of FOTO, so no band or text was drawn.
        ContentValues v = shadowOf(ctx.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertTrue(v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith("-Percorso.jpg"));
        assertEquals("Pictures/Altimeter", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue("senza fascia ne' testi", Math.abs(Luce(Salvata(1).getPixel(870, 880)) - Luce(FOTO)) < 12);

        // One shot is recorded: insert id 1, with a position at the Fix latitude 46.54, and index
        // 1.
        List<FotoPercorso.Scatto> scatti = FotoPercorso.ScattiInCorso();
        assertEquals(1, scatti.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", scatti.get(0).uri);
        assertTrue(scatti.get(0).haPosizione);
        assertEquals(46.54, scatti.get(0).lat, 1e-9);
        assertEquals(1, scatti.get(0).indice);
    }

    /** Chiusa mentre un caricamento e' in corso: il disegno che ne attende la fine non tocca la schermata staccata. */
    @Test
    public void chiusaDuranteUnCaricamento_ilTimbroNonArrivaDopo() throws Exception {
        // Waits up to 5 s (100 × 50 ms) for any earlier loading to end, then sets the flag so the
        // drawing stays held while the fragment closes.
        for (int i = 0; i < 100 && Uty.CaricamentoInCorso; i++) Thread.sleep(50);
        Uty.CaricamentoInCorso = true;
        Scegli(Comprimi(Tinta(FOTO, 400, 300), Bitmap.CompressFormat.PNG));
        pagina.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(pagina.getSupportFragmentManager().findFragmentByTag("INSTANTFOTO"));

        // After the flag is released, 200 ms lets the waiting drawing thread go on. The main
        // screen must still show its button, so the stamp did not bring the detached screen back.
        Uty.CaricamentoInCorso = false;
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pagina.findViewById(R.id.buttScegliFoto).isShown());
    }

    /** Fotocamera del sistema: prima il permesso CAMERA, poi ACTION_IMAGE_CAPTURE con EXTRA_OUTPUT dal fileprovider. */
    @Test
    public void scattaFoto_permessoPoiFotocameraSulFileProvider() throws Exception {
        // The first tap only requests CAMERA. The test grants it and calls
        // onRequestPermissionsResult itself to deliver the answer.
        pagina.findViewById(R.id.buttScattaFoto).performClick();
        ShadowActivity.PermissionsRequest permesso = shadowOf(pagina).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, permesso.requestedPermissions);
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.CAMERA);
        pagina.onRequestPermissionsResult(permesso.requestCode, permesso.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult scatto = shadowOf(pagina).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, scatto.intent.getAction());
        Uri uscita = scatto.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The last segment of the output URI names a file under Pictures in the app's external
        // files folder. getUriForFile with the app's authority must rebuild the same URI.
        File file = new File(ctx.getExternalFilesDir(null), "Pictures/" + uscita.getLastPathSegment());
        assertEquals(uscita, FileProvider.getUriForFile(ctx, "com.jalranor.altimetro.fileprovider", file));
        // la fotocamera scrive il file; il resolver lo legge dall'uri (Robolectric non avvia i provider)
        byte[] scattata = Comprimi(Tinta(FOTO, 400, 300), Bitmap.CompressFormat.JPEG);
        Files.write(file.toPath(), scattata);
        shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(uscita, () -> new ByteArrayInputStream(scattata));
        shadowOf(pagina).receiveResult(scatto.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pagina.getSupportFragmentManager().findFragmentByTag("INSTANTFOTO").isVisible());
        // The static source image keeps the captured width, 400, unlike the 1000-wide stamped
        // result.
        assertEquals(400, instantfoto.immagine_foto.getWidth());
    }

    /** Regole del timbro: posizione senza nome di luogo -> layout senza luogo con la quota del fix; fuori registrazione
     *  nessuna copia pulita; la foto si raddrizza secondo l'EXIF. */
    @Test
    public void regole_luogoIgnoto_fuoriRegistrazione_exif() throws Exception {
        // Position and altitude are known, but the Geocoder list is empty, so the layout without a
        // place is used, with the fix altitude in altitudineBIG.
        Fix(true, "1224.0");
        // salvata di lato (sinistra rossa, destra blu) con EXIF "ruota di 90": diritta e' rossa sopra, blu sotto
        Bitmap b = Tinta(Color.BLUE, 400, 300);
        Paint rosso = new Paint();
        rosso.setColor(Color.RED);
        new Canvas(b).drawRect(0, 0, 200, 300, rosso);
        byte[] j = Comprimi(b, Bitmap.CompressFormat.JPEG);
        // The segment goes in right after the first two bytes of the compressed stream, ahead of
        // everything else the encoder wrote.
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        ByteArrayOutputStream conExif = new ByteArrayOutputStream();
        conExif.write(j, 0, 2);
        conExif.write(exif);
        conExif.write(j, 2, j.length - 2);

        Bitmap foto = ScegliFoto(conExif.toByteArray());
        assertTrue(Presenza(foto, "1224 m", "altitudineBIG", 870, 880) > 0.99);
        // After the turn, red fills the top half on both sides and blue the bottom half.
        assertTrue("rosso in alto", Color.red(foto.getPixel(300, 150)) > 200 && Color.red(foto.getPixel(700, 150)) > 200);
        assertTrue("blu in basso", Color.blue(foto.getPixel(300, 600)) > 200 && Color.blue(foto.getPixel(700, 600)) > 200);
        // Outside recording no insert happens before a save, and no shot is recorded.
        assertTrue(shadowOf(ctx.getContentResolver()).getInsertStatements().isEmpty());
        assertTrue(FotoPercorso.ScattiInCorso().isEmpty());
    }
}
