/*
 * Checks the Uty computations on route strings, where points are separated by @ and fields by #:
 * distance sums and unit formatting, signed elevation change, movement beyond GPS noise, smoothing
 * and time labels. Only MainActivity.contesto is set, because the unit setting is read from stored
 * settings.
 */
package com.jalranor.altimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Le regole di Uty su cui poggiano registrazione, salvataggio, lista e mappa dei percorsi. */
@RunWith(RobolectricTestRunner.class)
public class RegolePercorsoTest {

    // Tre punti a 111 m l'uno dall'altro, con un punto di tre campi e un pezzo vuoto in mezzo.
    private static final String TRACCIATO = "45.0#90.0#100.0#5.0@45.001#90.0#110@@45.002#90.0#125.0#5.0";

    @Before
    public void prepara() {
        MainActivity.contesto = RuntimeEnvironment.getApplication();
    }

    @Test
    public void distanzeInMetriChilometriEMiglia() {
        assertEquals(111.19, Uty.CalcolaDistanza(45, 90, 45.001, 90), 0.01);
        // Two legs of 111.19 m make 0.2224 km, with the three-field point and the empty piece
        // between @@ still allowed; a single point gives 0.
        assertEquals(0.2224, Uty.CalcolaDistanzaPercorsa_double(TRACCIATO), 0.0001);
        assertEquals(0, Uty.CalcolaDistanzaPercorsa_double("45.0#90.0#100.0#5.0"), 0);
        assertEquals("0.22 km", Uty.CalcolaDistanzaPercorsa(TRACCIATO));
        assertEquals("1.61 km", Uty.DistanzaInFormato(1609, "m"));
        // 1609 m formats as 1.61 km with unit "m" and as 1.00 mi with unit "ft".
        assertEquals("1.00 mi", Uty.DistanzaInFormato(1609, "ft"));
        MainActivity.SalvaImpostazioni("UnitaMisuraAltitudine", "ft");
        // With feet stored, 222.4 m ÷ 1609.34 = 0.138, shown as 0.14 mi.
        assertEquals("0.14 mi", Uty.CalcolaDistanzaPercorsa(TRACCIATO));
    }

    @Test
    public void dislivelloConSegnoESpostamentoOltreIlRumore() {
        // The change is last minus first, ignoring the points between: 125 − 100 = 25, 100 − 125 =
        // −25, and a single value gives 0.
        assertEquals(25, Uty.CalcolaVariazioneAltitudine_int("100#90#125"));
        assertEquals(-25, Uty.CalcolaVariazioneAltitudine_int("125#140#100"));
        assertEquals(0, Uty.CalcolaVariazioneAltitudine_int("100"));
        assertFalse(Uty.SpostamentoSignificativo(TRACCIATO, 45.00205, 90, 5));   // 5.6 m: rumore
        assertTrue(Uty.SpostamentoSignificativo(TRACCIATO, 45.0022, 90, 5));     // 22 m
        assertFalse(Uty.SpostamentoSignificativo(TRACCIATO, 45.0022, 90, 30));   // 22 m con 30 m di accuratezza
        // With an empty track, any position counts as significant.
        assertTrue(Uty.SpostamentoSignificativo("", 45.0, 90, 5));
    }

    @Test
    public void lisciaturaTienePuntiEOrdineEDurateOltreLeVentiquattroOre() {
        String[] punti = Uty.LisciaTracciato("45.0#90.0#100@45.002#90.0#110#5@45.002#90.002#120").split("@");
        assertEquals(3, punti.length);
        assertEquals("45.0#90.0#100", punti[0]);
        assertEquals("45.002#90.002#120", punti[2]);
        String[] medio = punti[1].split("#");
        // The middle point becomes the mean of the three: (45 + 45.002 + 45.002) / 3 = 45.001333
        // and (90 + 90 + 90.002) / 3 = 90.000667, keeping its own altitude and accuracy.
        assertEquals(45.001333, Double.parseDouble(medio[0]), 1e-6);
        assertEquals(90.000667, Double.parseDouble(medio[1]), 1e-6);
        assertEquals("110", medio[2]);
        assertEquals("5", medio[3]);
        assertEquals("00:00:59", Uty.getTimeLabel(59));
        // 90061 s is 25 h 1 min 1 s; the hours do not wrap at 24.
        assertEquals("25:01:01", Uty.getTimeLabel(90061));
    }
}
