/*
 * Launches MainPage with no settings saved, draws the whole window to a bitmap and writes it as a
 * PNG. It then presses back and saves a second image. Native graphics mode makes the view tree
 * really paint the bitmap. Between the two captures it requires the MAIN_FRAGMENT fragment to be
 * visible and the fragment back stack to be empty.
 */
package com.jalranor.altimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Lanciatore (comando di avvio del README): avvia MainPage con il suo ciclo di vita reale, come al
 * primo avvio, e scrive in target/schermate/ la schermata iniziale (il wizard) e, chiuso il wizard
 * con "indietro", la schermata principale.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvvioApp {

    @Before public void prepara() throws Exception { Ambiente.Avvia(); }
    @After public void chiudi() { Ambiente.Chiudi(); }

    @Test
    public void avviaEMostraLaSchermataPrincipale() throws Exception {
        MainPage pagina = Robolectric.buildActivity(MainPage.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Schermata(pagina, "Avvio");

        pagina.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        MainActivity principale = (MainActivity) pagina.getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT");
        assertTrue(principale.isVisible());
        // Back must have closed the wizard without leaving any back stack entries.
        assertEquals(0, pagina.getSupportFragmentManager().getBackStackEntryCount());
        Schermata(pagina, "MainPage");
    }

    private static void Schermata(MainPage pagina, String nome) throws Exception {
        View decor = pagina.getWindow().getDecorView();
        // Math.max keeps both sizes at least 1, because Bitmap.createBitmap throws on a zero width
        // or height, which a window not yet laid out would report.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File dir = new File("target/schermate");
        // mkdirs returns false when the folder already exists, and that case is fine. For PNG the
        // quality value 100 is ignored, since the format is lossless.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, nome + ".png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
