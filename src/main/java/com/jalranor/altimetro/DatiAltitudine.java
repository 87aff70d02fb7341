package com.jalranor.altimetro;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

//--- DATI ALTITUDINE: contenitore statico delle sorgenti di altitudine (GPS, mappa, pressione).
// Lo alimentano MainActivity, ServiceBackground e WorkerBackground; lo leggono Uty.getAltitudine e info.
// -10000 = valore non disponibile. Ogni setter segna l'ora ("HH:mm:ss") del proprio aggiornamento.

public class DatiAltitudine {

    public static boolean isDebugEnable = false;

    //---GPS
    private static double AltitudineGpsEllissoide = -10000;     // altezza sull'ellissoide (Location.getAltitude)
    private static double AltitudineGpsGeoide = -10000;         // altitudine s.l.m. della frase GGA
    private static double SeparazioneGeoide = 0;                // campo 11 della GGA
    public static boolean isGeoidGiaCorretto = false;           // true: l'altitudine GPS arriva gia' s.l.m. dalla GGA
    private static final int CORREZIONE_FISSA = 30;             // la stessa compensazione fissa di ServiceBackground/WorkerBackground

    //---MAPPA
    private static double AltitudineMappa = -10000;

    //---PRESSIONE
    private static boolean SensorePressioneOn = false;
    public static float PressioneCongelata = -10000;            // prima lettura del barometro
    public static float PressioneCorrente = -10000;             // ultima lettura del barometro

    //---ORE DEGLI AGGIORNAMENTI (per la riga di debug di info)
    public static String AltitudineGps_update = "--";
    public static String AltitudineMappa_update = "--";
    public static String AltitudinePressione_update = "--";

    //---VELOCITA' RECENTI (riga di debug di info; nessuno la riempie)
    public static ArrayList<Float> list_ultimeVelocita = new ArrayList<Float>();

    /**
     * Locale.US keeps the digits ASCII whatever the device language is.
     */
    private static String OraAttuale() {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
    }

    // Il parametro int non ha un significato ricavabile dai chiamanti (passano sempre 0): non usato.
    public static void setAltitudineGpsEllissoide(double h, int tipo) {
        AltitudineGpsEllissoide = h;
        AltitudineGps_update = OraAttuale();
    }

    public static void setAltitudineGpsGeoide(double altMSL, double geoidSep, int tipo) {
        AltitudineGpsGeoide = altMSL;
        SeparazioneGeoide = geoidSep;
        AltitudineGps_update = OraAttuale();
    }

    public static void setAltitudineMappa(double alt) {
        AltitudineMappa = alt;
        AltitudineMappa_update = OraAttuale();
    }

    /**
     * The first reading also turns on getAltitudinePressione, and nothing in this class ever turns
     * it off again.
     */
    public static void setPressioneSensorePressione(float hPa) {
        SensorePressioneOn = true;
        PressioneCorrente = hPa;
        AltitudinePressione_update = OraAttuale();
    }

    /**
     * Altitudine GPS s.l.m.: quella della GGA quando isGeoidGiaCorretto, altrimenti l'altezza
     * sull'ellissoide meno la compensazione fissa (30) e Uty.CorrezioneEGM96, come fanno
     * ServiceBackground e WorkerBackground. -10000 se non c'e' nessuna delle due.
     */
    public static double getAltitudineGps() {
        // The GGA altitude is used only while the last usable GGA carried a geoid separation.
        // Example of the fallback: an ellipsoid height of 350 with CorrezioneEGM96 48 gives 350 -
        // 30 - 48 = 272.
        if (isGeoidGiaCorretto && AltitudineGpsGeoide > -10000) return AltitudineGpsGeoide;
        if (AltitudineGpsEllissoide > -10000) return AltitudineGpsEllissoide - CORREZIONE_FISSA - Uty.CorrezioneEGM96;
        return -10000;
    }

    public static double getAltitudineGps_Ellissoide() {
        return AltitudineGpsEllissoide;
    }

    public static double getAltitudineMappa() {
        return AltitudineMappa;
    }

    /**
     * Altitudine barometrica (formula internazionale): h = 44330.8 * (1 - (p/p0)^0.190263), con p =
     * PressioneCorrente e p0 = pressione al livello del mare di riferimento: quella dell'ultimo
     * scaricamento meteo (Uty.getPressioneMeteo() > 500), altrimenti quella salvata in
     * "UltimaPressione" ("p#minuti"), altrimenti la standard 1013.25 hPa. -10000 senza letture.
     */
    public static double getAltitudinePressione() {
        // PressioneCorrente <= 0 also covers the initial -10000, so a reading of zero or less is
        // never used in the formula.
        if (!SensorePressioneOn || PressioneCorrente <= 0) return -10000;
        double p0 = Uty.getPressioneMeteo();
        // Only the part before '#' of "UltimaPressione" is read. A value that is not above 500
        // falls through to the standard pressure.
        if (p0 <= 500) p0 = Uty.ConvertToDouble(Uty.CaricaImpostazioni(null, "UltimaPressione").split("#")[0]);
        if (p0 <= 500) p0 = 1013.25;
        // Example: p = 900 hPa with p0 = 1013.25 gives 44330.8 * (1 - 0.9777) ≈ 989 m.
        return 44330.8 * (1 - Math.pow(PressioneCorrente / p0, 0.190263));
    }

    /**
     * Mappa e GPS insieme (riga "MGP" di info): la media delle due quando sono note entrambe,
     * altrimenti quella nota, altrimenti -10000.
     */
    public static double getAltitudineMappaEGPS() {
        double mappa = getAltitudineMappa();
        double gps = getAltitudineGps();
        // Example: a map altitude of 300 and a GPS altitude of 310 give 305. A source that is
        // exactly -10000 counts as missing.
        if (mappa > -10000 && gps > -10000) return (mappa + gps) / 2;
        if (mappa > -10000) return mappa;
        return gps;
    }

    public static boolean isSensorePressioneOn() {
        return SensorePressioneOn;
    }
}
