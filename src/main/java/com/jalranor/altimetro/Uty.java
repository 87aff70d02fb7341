package com.jalranor.altimetro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;

import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;

import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

//--- UTILITA' STATICHE: impostazioni, tempo, conversioni, tracciati, altitudine, servizi web.
//
// Chiavi SETTINGS introdotte qui:
//   IDPercorso            ultimo id di percorso creato (testo intero, "" = 0)
//   TipoMappa             "Standard", "Toponomastica" o "Ciclabile"
//   ConfigMediazione      configurazione di mediazione scaricata (JSON {"<slot>": rete, ...})
//   ConfigMediazioneData  giorno del suo scaricamento (yyyyMMdd)
//   IndirizzoServizi      indirizzo base dei servizi web ("" = http://127.0.0.1:8089)
//
// Servizi web (GET, risposta JSON; vedi stubs/servizi/ServerServizi.java):
//   /mediazione                   configurazione di mediazione
//   /meteo?lat=..&lon=..          {"pressione": hPa s.l.m. ora, "previsione": hPa s.l.m. fra 12 ore}
//   /egm96?lat=..&lon=..          {"ondulazione": N in metri}
//   /altitudine?lat=..&lon=..     {"altitudine": quota del terreno in metri}

public class Uty {

    public static final String INDIRIZZO_SERVIZI_PREDEFINITO = "http://127.0.0.1:8089";

    // Tempo: secondi e minuti sono contati dal 2000-01-01 00:00 UTC (i secondi stanno in un int fino al 2068).
    private static final long EPOCA_2000 = 946684800000L;
    /**
     * Negative because 1900 is before the 1970 epoch of currentTimeMillis.
     */
    private static final long EPOCA_1900 = -2208988800000L;

    /**
     * True while at least one download type is running. It is written only inside the synchronized
     * start and end methods.
     */
    public static volatile boolean CaricamentoInCorso = false;
    /**
     * Types currently downloading, guarded by the class lock. A type is present from
     * IniziaCaricamento until FineCaricamento.
     */
    private static final HashSet<String> CaricamentiAttivi = new HashSet<String>();

    public static String TipoAltDebug = "";
    public static double CorrezioneEGM96 = 0;

    //---METEO
    private static double PressioneMeteo = 0;
    /**
     * Set to true after a complete meteo response; nothing in this class sets it back to false.
     */
    public static boolean DatiMeteoFreschi = false;
    public static String Pressione_Forecast = "";
    public static double differenza_di_pressione = 0;

    //---MEDIAZIONE
    private static JSONObject ConfigMediazione = null;

    private static Context contestoMemorizzato;

    //=========================================== IMPOSTAZIONI

    private static Context Contesto(Context ctx) {
        if (ctx != null) {
            // Remembers the application context, which outlives the activity that passed it.
            contestoMemorizzato = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            return ctx;
        }
        if (MainActivity.contesto != null) return MainActivity.contesto;
        if (contestoMemorizzato != null) return contestoMemorizzato;
        return ServiceBackground.contesto;
    }

    /**
     * Returns "" for a missing key, a missing context or any error, so callers cannot tell absent
     * from empty.
     */
    public static String CaricaImpostazioni(Context ctx, String nome) {
        String tr = "";
        try {
            SharedPreferences sharedPref = Contesto(ctx).getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            tr = sharedPref.getString(nome, "");
        } catch (Exception e) {
        }
        return tr;
    }

    /**
     * commit writes synchronously, so a read right after sees the value. Without a context
     * remembered earlier, nothing is saved and no error surfaces.
     */
    private static void SalvaImpostazioni(String nome, String dati) {
        try {
            SharedPreferences.Editor editor = Contesto(null).getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit();
            editor.putString(nome, dati);
            editor.commit();
        } catch (Exception e) {
        }
    }

    private static void SalvaImpostazioniFloat(String nome, float dati) {
        try {
            SharedPreferences.Editor editor = Contesto(null).getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit();
            editor.putFloat(nome, dati);
            editor.commit();
        } catch (Exception e) {
        }
    }

    /** Aggiunge una riga con data e ora alla chiave. Il boolean non ha un significato ricavabile dai chiamanti: non usato. */
    public static void LogAdd(Context ctx, String chiave, String testo, boolean b) {
        String log = CaricaImpostazioni(ctx, chiave);
        // Every entry starts with a newline, so the stored log begins with "\n". The value only
        // grows.
        SalvaImpostazioni(chiave, log + "\n" + getDataOraLOG() + " " + testo);
    }

    //=========================================== CONVERSIONI

    public static double ConvertToDouble(String s) {
        try {
            // A comma works as the decimal separator: "12,5" gives 12.5. Null or unparsable text
            // gives 0.
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }

    /** "12.7" -> 12 (troncato), "" o testo non numerico -> 0. */
    public static int ConvertToInt32(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            // Integers out of range also land here, and the cast clamps them: "3000000000" gives
            // Integer.MAX_VALUE.
            return (int) ConvertToDouble(s);
        }
    }

    public static long ConvertToLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            // As in ConvertToInt32, decimals are truncated and values out of range are clamped by
            // the cast.
            return (long) ConvertToDouble(s);
        }
    }

    public static float ConvertiMetriInFeet(float metri) {
        return metri * 3.28084f;
    }

    public static float ConvertiKmhInMiglia(float kmh) {
        return kmh * 0.621371f;
    }

    //=========================================== TEMPO E FORMATI

    /** Durata in "hh:mm:ss". */
    public static String getTimeLabel(int secondi) {
        // Hours do not wrap at 24: 3725 gives "01:02:05", and 90000 gives "25:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", secondi / 3600, (secondi % 3600) / 60, secondi % 60);
    }

    public static long getTimeTotaleSecondi_int() {
        return (System.currentTimeMillis() - EPOCA_2000) / 1000;
    }

    public static String getTimeTotaleSecondi() {
        return "" + getTimeTotaleSecondi_int();
    }

    public static long getTotalMinuteFrom2000() {
        return (System.currentTimeMillis() - EPOCA_2000) / 60000;
    }

    public static String getTimeTotaleMinuti() {
        return "" + getTotalMinuteFrom2000();
    }

    public static float getTotalDayFrom1900() {
        // A float near 46000 days has steps of about 0.004 day, roughly 6 minutes.
        return (float) ((System.currentTimeMillis() - EPOCA_1900) / 86400000.0);
    }

    /** Data e ora ("dd/MM/yyyy HH:mm") di un istante in secondi di getTimeTotaleSecondi. */
    public static String getDateTimeFromSecond(int secondi) {
        // 1000L keeps the multiplication in long; in int, seconds past about 24 days would
        // overflow. The output uses the device time zone.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(EPOCA_2000 + secondi * 1000L));
    }

    public static String getOraData() {
        try {
            return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date());
        } catch (Exception e) {
            return "non disponibile";
        }
    }

    public static String getDataOraLOG() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String getGiorno() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /** Metri in "x.xx km", oppure "x.xx mi" se l'unita' e' "ft". */
    public static String DistanzaInFormato(int metri, String unita) {
        // Without a Locale the decimal separator follows the device, as in "1,50 mi". 2414 m in
        // "ft" gives 1.50 mi.
        if ("ft".equals(unita)) return String.format("%.2f mi", metri / 1609.344);
        return String.format("%.2f km", metri / 1000.0);
    }

    //=========================================== MEDIAZIONE PUBBLICITARIA

    /** Rete scelta per lo slot dalla configurazione di mediazione (0 se non c'e'). */
    public static int getTipoCircuitoADV(int slot) {
        // Loaded lazily. While nothing is stored, every call retries the load and returns 0.
        if (ConfigMediazione == null) CaricaMediazioneMEM();
        if (ConfigMediazione == null) return 0;
        return ConfigMediazione.optInt("" + slot, 0);
    }

    /**
     * The in-memory config is replaced only when the text parses. On failure the previous config
     * stays.
     */
    public static boolean CaricaMediazioneMEM() {
        try {
            String dati = CaricaImpostazioni(null, "ConfigMediazione");
            if (dati.length() == 0) return false;
            ConfigMediazione = new JSONObject(dati);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isGiornoCambiatoDaUltimoDownloadConfig() {
        // Also true when no download date was ever saved.
        return !getGiorno().equals(CaricaImpostazioni(null, "ConfigMediazioneData"));
    }

    /** Gia' chiamato su un thread proprio (MainPage): scarica, salva con la data di oggi e carica. */
    public static void ThreadScaricamentoConfigMediazioneManuale() {
        // If this type is already downloading, returns at once without waiting.
        if (!IniziaCaricamento("mediazione")) return;
        try {
            String dati = Scarica("/mediazione");
            if (dati != null) {
                // Parsed only to validate. Invalid JSON throws before saving, so the stored config
                // always parses.
                new JSONObject(dati);
                SalvaImpostazioni("ConfigMediazione", dati);
                // The date is saved only after a valid download, so a failure leaves the
                // day-change check still true.
                SalvaImpostazioni("ConfigMediazioneData", getGiorno());
                CaricaMediazioneMEM();
            }
        } catch (Exception e) {
        } finally {
            // Releases the type even when the download or parse throws; otherwise later calls
            // would never run.
            FineCaricamento("mediazione");
        }
    }

    //=========================================== SERVIZI WEB

    private static synchronized boolean IniziaCaricamento(String tipo) {
        if (!CaricamentiAttivi.add(tipo)) return false; // uno alla volta per tipo
        CaricamentoInCorso = true;
        return true;
    }

    private static synchronized void FineCaricamento(String tipo) {
        CaricamentiAttivi.remove(tipo);
        CaricamentoInCorso = !CaricamentiAttivi.isEmpty();
    }

    /** GET all'indirizzo dei servizi (setting "IndirizzoServizi"); il testo della risposta, null se fallisce. */
    private static String Scarica(String percorso) {
        HttpURLConnection conn = null;
        try {
            String base = CaricaImpostazioni(null, "IndirizzoServizi");
            if (base.length() == 0) base = INDIRIZZO_SERVIZI_PREDEFINITO;
            if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            conn = (HttpURLConnection) new URL(base + percorso).openConnection();
            // The two timeouts apply separately, so one call can take longer than 3 s.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            // getResponseCode sends the request. Any status other than 200 gives null.
            if (conn.getResponseCode() != 200) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            // Always decoded as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String Posizione(String lat, String lon) {
        // Values are inserted as they are, without URL encoding.
        return "?lat=" + lat + "&lon=" + lon;
    }

    /** Risposta JSON di un servizio web, elaborata sul thread dello scaricamento. */
    private interface ElaboraRisposta {
        void Elabora(JSONObject risposta) throws Exception;
    }

    /** In background, uno alla volta per tipo: scarica e passa la risposta; se fallisce restano i valori precedenti. */
    private static void ScaricaInBackground(final String tipo, final String percorso, final ElaboraRisposta elabora) {
        // A new thread is started for every call. A duplicate for a type already running exits
        // inside its thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A second request for a running type is dropped, not queued.
                if (!IniziaCaricamento(tipo)) return;
                try {
                    String dati = Scarica(percorso);
                    // A missing field makes getDouble throw, so the handler assigns nothing and
                    // earlier values stay.
                    if (dati != null) elabora.Elabora(new JSONObject(dati));
                } catch (Exception e) {
                } finally {
                    FineCaricamento(tipo);
                }
            }
        }).start();
    }

    /** In background: pressione s.l.m. attuale e prevista -> getPressioneMeteo, Pressione_Forecast, DatiMeteoFreschi. */
    public static void ThreadScaricamentoMeteoDaWidget(Context ctx, final String lat, final String lon) {
        Contesto(ctx);
        ScaricaInBackground("meteo", "/meteo" + Posizione(lat, lon), j -> {
            // Both fields are read before any assignment, so a half-valid response never updates
            // only one of them.
            double pressione = j.getDouble("pressione");
            double previsione = j.getDouble("previsione");
            PressioneMeteo = pressione;
            Pressione_Forecast = "" + previsione;
            // Set last, after both values are in place.
            DatiMeteoFreschi = true;
        });
    }

    /**
     * In background: il servizio da' l'ondulazione del geoide N; SB/WB calcolano h - 30 - CorrezioneEGM96,
     * quindi CorrezioneEGM96 = N - 30 porta l'altezza sull'ellissoide al livello del mare.
     */
    public static void ThreadScaricamentoCorrezioneEGM96(Context ctx, final String lat, final String lon) {
        Contesto(ctx);
        // Example: N = 48 gives CorrezioneEGM96 = 18, so h - 30 - 18 = h - 48.
        ScaricaInBackground("egm96", "/egm96" + Posizione(lat, lon),
                j -> CorrezioneEGM96 = j.getDouble("ondulazione") - 30);
    }

    /** In background: quota del terreno -> float "AltitudineInMappa" e DatiAltitudine. La velocita' non e' usata. */
    public static void ThreadAltitudineFFZMap(Context ctx, final double lat, final double lon, float velocita) {
        Contesto(ctx);
        ScaricaInBackground("mappa", "/altitudine" + Posizione("" + lat, "" + lon), j -> {
            double alt = j.getDouble("altitudine");
            // Saved to settings first, then to DatiAltitudine in memory.
            SalvaImpostazioniFloat("AltitudineInMappa", (float) alt);
            DatiAltitudine.setAltitudineMappa(alt);
        });
    }

    //=========================================== ALTITUDINE E PRESSIONE

    /**
     * Migliore altitudine (m, senza calibrazione) da DatiAltitudine, <= -10000 se sconosciuta:
     * 1) barometrica, se UtilizzaPressione == "OK" ed e' arrivata una lettura del sensore;
     * 2) altrimenti quella della mappa, se UsaAltitudineAuto o UtilizzaAltitudineInMappa == "OK" ed e' nota;
     * 3) altrimenti quella GPS (GGA gia' s.l.m., oppure ellissoide - 30 - CorrezioneEGM96).
     * Il boolean non ha un significato ricavabile dai chiamanti: non usato.
     */
    public static double getAltitudine(Context ctx, boolean b) {
        // Settings are reread on every call, so a change applies from the next reading.
        if (CaricaImpostazioni(ctx, "UtilizzaPressione").equals("OK") && DatiAltitudine.isSensorePressioneOn()) {
            double alt = DatiAltitudine.getAltitudinePressione();
            // Values of -10000 and below mean unknown and fall through to the next source.
            if (alt > -10000) {
                TipoAltDebug = "PRESSIONE";
                return alt;
            }
        }
        if (CaricaImpostazioni(ctx, "UsaAltitudineAuto").equals("OK") || CaricaImpostazioni(ctx, "UtilizzaAltitudineInMappa").equals("OK")) {
            double alt = DatiAltitudine.getAltitudineMappa();
            if (alt > -10000) {
                TipoAltDebug = "MAPPA";
                return alt;
            }
        }
        double alt = DatiAltitudine.getAltitudineGps();
        // When no source is known, the -10000 sentinel is returned as is.
        TipoAltDebug = alt > -10000 ? "GPS" : "NESSUNA";
        return alt;
    }

    /** Variazione di pressione (hPa) in metri, con gli 8.4545 m/hPa di ServiceBackground: la pressione che cala e' quota che sale. */
    public static double CalcolaMetriDaVariazionePressione(double differenzaHPa) {
        // Example: -1 hPa gives +8.45 m.
        return -differenzaHPa * 8.4545;
    }

    /** Pressione della stazione (hPa) a quota alt (m) riportata al livello del mare. */
    public static double PressioneSLM(float p, float alt) {
        // Example: 900 hPa at 1000 m gives about 1014.6 hPa. At 44330.8 m the divisor reaches 0.
        return p / Math.pow(1 - alt / 44330.8, 5.255);
    }

    public static double getPressioneMeteo() {
        return PressioneMeteo;
    }

    public static String ComponiDatoPressione(String p) {
        return p + "#" + getTimeTotaleMinuti();
    }

    public static String ComponiDatiPosizione(String lat, String lon) {
        return lat + "#" + lon + "#" + getTimeTotaleMinuti();
    }

    //=========================================== PERCORSI (punti "lat#lon#alt[#acc]" uniti da '@')

    public static int getIDPercorso() {
        // An empty setting reads as 0, so the first id created is 1.
        return ConvertToInt32(CaricaImpostazioni(null, "IDPercorso"));
    }

    public static void CreaNuovoIDPercorso() {
        SalvaImpostazioni("IDPercorso", "" + (getIDPercorso() + 1));
    }

    /** Lat e lon di un punto, null se il punto non ne ha due. */
    private static double[] LatLon(String punto) {
        // Fields after the second are ignored. Unparsable coordinates become 0.
        String[] v = punto.split("#");
        if (v.length < 2) return null;
        return new double[]{ConvertToDouble(v[0]), ConvertToDouble(v[1])};
    }

    /** Lunghezza del tracciato in km. */
    public static double CalcolaDistanzaPercorsa_double(String tracciato) {
        if (tracciato == null) return 0;
        double metri = 0;
        double[] prec = null;
        // Points without two fields are skipped, and the distance joins their neighbours. Unlike
        // LisciaTracciato, 0,0 points are counted.
        for (String punto : tracciato.split("@")) {
            double[] p = LatLon(punto);
            if (p == null) continue;
            if (prec != null) metri += CalcolaDistanza(prec[0], prec[1], p[0], p[1]);
            prec = p;
        }
        return metri / 1000;
    }

    /** "<valore> <unita'>": km, oppure mi quando l'unita' e' "ft". */
    public static String CalcolaDistanzaPercorsa(String tracciato) {
        double km = CalcolaDistanzaPercorsa_double(tracciato);
        // The altitude unit setting also switches distances to miles.
        if (CaricaImpostazioni(null, "UnitaMisuraAltitudine").equals("ft")) return String.format("%.2f mi", km * 0.621371);
        return String.format("%.2f km", km);
    }

    /** "<valore> <unita'>": km/h, oppure mph quando l'unita' e' "ft". */
    public static String CalcolaMediaVelocita(double km, float ore) {
        // A duration of zero or less gives speed 0 instead of dividing by it.
        double vel = ore > 0 ? km / ore : 0;
        if (CaricaImpostazioni(null, "UnitaMisuraAltitudine").equals("ft")) return String.format("%.1f mph", vel * 0.621371);
        return String.format("%.1f km/h", vel);
    }

    /** Distanza in metri (formula dell'emisenoverso). */
    public static float CalcolaDistanza(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // 6371000 m is the mean Earth radius. Example: 0.001° of latitude is about 111 m.
        return (float) (6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    /** Altitudini separate da '#': ultima meno prima, in metri (0 se meno di due). */
    public static int CalcolaVariazioneAltitudine_int(String altitudini) {
        if (altitudini == null) return 0;
        String[] v = altitudini.split("#");
        // An empty string splits into one element, so it gives 0. The result is truncated toward
        // zero.
        if (v.length < 2) return 0;
        return (int) (ConvertToDouble(v[v.length - 1]) - ConvertToDouble(v[0]));
    }

    /** Media del quarto campo (accuratezza) dei punti che lo hanno, 0 se nessuno. */
    public static double CalcolaMediaAccuratezza_double(String tracciato) {
        double somma = 0;
        int n = 0;
        for (String punto : tracciato.split("@")) {
            String[] v = punto.split("#");
            if (v.length < 4) continue;
            double acc = ConvertToDouble(v[3]);
            // Accuracies of 0 or below, unparsable ones included, are left out of the mean.
            if (acc > 0) {
                somma += acc;
                n++;
            }
        }
        return n > 0 ? somma / n : 0;
    }

    /**
     * True quando il punto dista dall'ultimo punto del tracciato piu' della soglia di rumore:
     * l'accuratezza, ma almeno 10 m. Senza punti nel tracciato e' sempre significativo.
     */
    public static boolean SpostamentoSignificativo(String tracciato, double lat, double lon, double accuratezza) {
        // An empty string also gives true: its only point has no coordinates.
        if (tracciato == null) return true;
        String[] punti = tracciato.split("@");
        double[] ultimo = LatLon(punti[punti.length - 1]);
        if (ultimo == null) return true;
        // Example: accuracy 5 uses 10 m; accuracy 25 uses 25 m. The distance must exceed the
        // threshold.
        return CalcolaDistanza(ultimo[0], ultimo[1], lat, lon) > Math.max(accuratezza, 10);
    }

    /**
     * Tracciato lisciato, stesso formato, stessi punti nello stesso ordine: lat e lon di ogni punto
     * diventano la media con i vicini validi (precedente e successivo); primo e ultimo punto, altitudine,
     * accuratezza e punti senza coordinate (o a 0,0) restano come sono.
     */
    public static String LisciaTracciato(String tracciato) {
        if (tracciato == null) return "";
        // The -1 limit keeps empty trailing points, so the output has as many '@' as the input.
        String[] punti = tracciato.split("@", -1);
        double[][] coord = new double[punti.length][];
        for (int i = 0; i < punti.length; i++) {
            double[] p = LatLon(punti[i]);
            // 0,0 is treated as a point with no fix. Neither moved nor used as a neighbour.
            if (p != null && !(p[0] == 0 && p[1] == 0)) coord[i] = p;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < punti.length; i++) {
            if (i > 0) sb.append('@');
            if (coord[i] == null || i == 0 || i == punti.length - 1) {
                sb.append(punti[i]);
                continue;
            }
            // Neighbours come from coord, which is never updated. Each average uses original
            // positions, not already smoothed ones.
            double lat = coord[i][0], lon = coord[i][1];
            // n counts the point itself: with both neighbours valid, n = 3.
            int n = 1;
            if (coord[i - 1] != null) { lat += coord[i - 1][0]; lon += coord[i - 1][1]; n++; }
            if (coord[i + 1] != null) { lat += coord[i + 1][0]; lon += coord[i + 1][1]; n++; }
            // The -1 limit keeps empty fields after lat and lon.
            String[] v = punti[i].split("#", -1);
            // The new values are printed as full doubles, so their digits differ from the input
            // format.
            sb.append(lat / n).append('#').append(lon / n);
            for (int k = 2; k < v.length; k++) sb.append('#').append(v[k]);
        }
        return sb.toString();
    }

    //=========================================== MAPPA

    public static void SalvaTipoMappa(String tipo) {
        SalvaImpostazioni("TipoMappa", tipo);
    }

    /** Standard = MAPNIK, Toponomastica = OpenTopo, Ciclabile = HIKEBIKEMAP. */
    public static void ApplicaTipoMappa(MapView map) {
        String tipo = CaricaImpostazioni(null, "TipoMappa");
        // An empty or unknown value falls back to MAPNIK.
        if (tipo.equals("Toponomastica")) map.setTileSource(TileSourceFactory.OpenTopo);
        else if (tipo.equals("Ciclabile")) map.setTileSource(TileSourceFactory.HIKEBIKEMAP);
        else map.setTileSource(TileSourceFactory.MAPNIK);
    }

    //=========================================== FOTO, BITMAP, EXIF, LUOGHI

    public static Bitmap ConvertDrawableToBitmap(Drawable drawable) {
        // Drawables with no intrinsic size report -1. createBitmap rejects sizes below 1, hence
        // the clamp.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /** Ruota/ribalta la bitmap secondo l'orientamento EXIF dell'immagine uri; se non si riesce la lascia com'e'. */
    public static Bitmap RaddrizzaSecondoExif(Context ctx, Uri uri, Bitmap bitmap) {
        if (bitmap == null || ctx == null || uri == null) return bitmap;
        try {
            InputStream flusso = ctx.getContentResolver().openInputStream(uri);
            // openInputStream can return null.
            if (flusso == null) return bitmap;
            int orientamento;
            try {
                orientamento = new ExifInterface(flusso).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } finally {
                flusso.close();
            }
            Matrix m = new Matrix();
            switch (orientamento) {
                case ExifInterface.ORIENTATION_ROTATE_90: m.postRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: m.postRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: m.postRotate(270); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: m.postScale(1, -1); break;
                // Rotation first, then mirroring. The post operations apply in call order, and
                // swapping them changes the result.
                case ExifInterface.ORIENTATION_TRANSPOSE: m.postRotate(90); m.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_TRANSVERSE: m.postRotate(270); m.postScale(-1, 1); break;
                default: return bitmap;
            }
            // Builds a new bitmap with filtering; the original is left as is.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        } catch (Exception | OutOfMemoryError e) {
            return bitmap;
        }
    }

    /** Nome del luogo (Geocoder); il letterale "NA" se non c'e' posizione (-1/-1), risultato o se c'e' un errore. */
    public static String getLocationNameFromLatLong(Context ctx, double lat, double lon) {
        if (ctx == null || (lat == -1 && lon == -1)) return "NA";
        try {
            // Blocks while the geocoder resolves the position.
            List<Address> indirizzi = new Geocoder(ctx, Locale.getDefault()).getFromLocation(lat, lon, 1);
            if (indirizzi == null || indirizzi.isEmpty()) return "NA";
            Address a = indirizzi.get(0);
            // The locality is preferred, then the first address line.
            if (a.getLocality() != null) return a.getLocality();
            if (a.getAddressLine(0) != null) return a.getAddressLine(0);
        } catch (Exception e) {
        }
        return "NA";
    }
}
