/*
 * Robolectric tests check that a saved route with photo records opens from the route list into the
 * andamento screen, where each readable photo becomes a page with a composed image and a share
 * button. prepara stores the settings for route 1 before any MainPage is built. Foto registers a
 * JPEG stream for a content URI. ApriPercorso navigates to the route and then polls until every
 * photo page has an image. Each test then checks the shown bitmap, the chooser intent, or the JPEG
 * file written under the external files directory.
 */
package com.jalranor.altimetro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Percorso salvato con foto: in andamento ogni foto e' una pagina con l'immagine composta e "Condividi foto". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleriaFotoPercorsoTest {

    private Context ctx;
    private MainPage pagina;

    @Before public void prepara() throws Exception {
        ctx = Ambiente.Avvia();
        FotoTimbrataTest.SvuotaCacheFileProvider();
        MainActivity.SalvaImpostazioni("Tutorial", "OK");
        MainActivity.SalvaImpostazioni("RecordAbilita", "NO");
        MainActivity.SalvaImpostazioni("IDPercorso", "1");
        MainActivity.SalvaImpostazioni("TRACK48_1_info", "1#CORSA#Giro del lago#2500#01/06/2024 10:00#1800.0#120");
        MainActivity.SalvaImpostazioni("TRACK48_1_data", "46.50#12.10#1200#5@46.51#12.11#1250#5@46.52#12.13#1320#5"
                + "{X}1200#1250#1320{X}5#6#7{X}10:00#10:05#10:10{X}1800.0{X}2000.0{X}120.0{X}0.0");
        // This is a static flag, so it is set before every test instead of keeping a value from an
        // earlier test.
        andamento.isMappaInMemoria = false;
    }

    @After public void chiudi() { Ambiente.Chiudi(); }

    private void Foto(String uri) {
        // The photo is an 800x600 JPEG, and 800 is the width the shared file still has at the end
        // of the first test.
        byte[] jpg = FotoTimbrataTest.Comprimi(FotoTimbrataTest.Tinta(0xFF28783C, 800, 600), Bitmap.CompressFormat.JPEG);
        // The supplier builds a new stream on each open, so the same URI can be read more than
        // once.
        shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(Uri.parse(uri), () -> new ByteArrayInputStream(jpg));
    }

    /** Lista percorsi -> riga del percorso -> andamento; aspetta che ogni pagina di foto sia composta o tolta. */
    private List<ViewGroup> ApriPercorso() throws Exception {
        pagina = Robolectric.buildActivity(MainPage.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        pagina.findViewById(R.id.buttListaPercorsi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) pagina.findViewById(R.id.LLListaPercorsi)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pagina.getSupportFragmentManager().findFragmentByTag("ANDAMENTO").isVisible());

        List<ViewGroup> pagine = new ArrayList<>();
        // attese starts at 1 so the loop runs at least once. It stops when no page lacks a
        // drawable, or after 1000 rounds of 10 ms (about 10 s), and then returns whatever pages it
        // found.
        for (int i = 0, attese = 1; i < 1000 && attese > 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            pagine.clear();
            attese = 0;
            ViewGroup grafici = pagina.findViewById(R.id.LayGrafici);
            for (int c = 0; c < grafici.getChildCount(); c++) {
                View p = grafici.getChildAt(c);
                // A photo page is a ViewGroup whose child 1 is a Button, and any other child of
                // LayGrafici is skipped.
                if (!(p instanceof ViewGroup) || !(((ViewGroup) p).getChildAt(1) instanceof Button)) continue;
                pagine.add((ViewGroup) p);
                // A page whose ImageView has no drawable yet is still being composed, so the loop
                // waits another round.
                if (Immagine(p).getDrawable() == null) attese++;
            }
        }
        return pagine;
    }

    private static ImageView Immagine(View pagina) {
        // This depends on the page layout: child 0 must be a ViewGroup whose first child is the
        // ImageView, and any other layout throws ClassCastException.
        return (ImageView) ((ViewGroup) ((ViewGroup) pagina).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void percorsoConFoto_paginaComposta_condivisaConFileProvider() throws Exception {
        // This is one photo record for route 1, with fields separated by '#' and ending in the
        // content URI that Foto registers next.
        MainActivity.SalvaImpostazioni("FotoPercorso_1", "46.51#12.11#1#-1#content://media/external/images/media/7");
        Foto("content://media/external/images/media/7");

        List<ViewGroup> pagine = ApriPercorso();
        assertEquals(1, pagine.size());
        Bitmap mostrata = ((BitmapDrawable) Immagine(pagine.get(0)).getDrawable()).getBitmap();
        // The shown width must lie in (ScreenWidth/2, ScreenWidth], and the height follows 4:5, so
        // a width of 720 gives Math.round(720 * 5 / 4) = 900.
        assertTrue(mostrata.getWidth() <= MainActivity.ScreenWidth && mostrata.getWidth() * 2 > MainActivity.ScreenWidth);
        assertEquals(Math.round(mostrata.getWidth() * 5f / 4f), mostrata.getHeight());

        Button condividi = (Button) pagine.get(0).getChildAt(1);
        assertEquals(ctx.getString(R.string.CondividiFoto), condividi.getText().toString());
        condividi.performClick();
        Intent scelta = shadowOf(pagina).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
        Intent invio = scelta.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invio.getAction());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((invio.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("com.jalranor.altimetro.fileprovider", ((Uri) invio.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        // a piena qualita' (fino a 1440 px di larghezza), sempre 4:5
        byte[] file = Files.readAllBytes(new File(ctx.getExternalFilesDir(null), "Pictures/condivisione-altimetro.jpg").toPath());
        Bitmap inviata = BitmapFactory.decodeByteArray(file, 0, file.length);
        // The 800 px source is under the 1440 px cap, so the width stays 800 and the height is 800
        // * 5 / 4 = 1000.
        assertEquals(800, inviata.getWidth());
        assertEquals(1000, inviata.getHeight());
    }

    /** Una foto che non si legge (cancellata dalla galleria) non lascia una pagina con la rotellina. */
    @Test
    public void fotoIlleggibile_senzaPagina() throws Exception {
        // There are two records, one per line, and only media/8 gets a stream, so media/7 cannot
        // be read.
        MainActivity.SalvaImpostazioni("FotoPercorso_1", "46.51#12.11#1#-1#content://media/external/images/media/7\n"
                + "0.0#0.0#0#2#content://media/external/images/media/8");
        Foto("content://media/external/images/media/8");

        List<ViewGroup> pagine = ApriPercorso();
        // The unreadable photo leaves no page, and the one remaining page has its image.
        assertEquals(1, pagine.size());
        assertNotNull(Immagine(pagine.get(0)).getDrawable());
    }
}
