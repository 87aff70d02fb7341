package com.jalranor.altimetro;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

//--- FOTO DEI PERCORSI: legame tra le foto scattate durante una registrazione e il percorso salvato.
// Le liste stanno in SETTINGS, cosi' sopravvivono a un riavvio del processo durante la registrazione:
//   FotoInCorso            foto della registrazione in corso
//   FotoPercorso_<id>      foto del percorso salvato <id>
// Una foto per riga ('\n'), campi separati da '#': lat#lon#haPosizione(1/0)#indice#uri (l'uri per ultimo).

public class FotoPercorso {

    public static class Scatto {
        public String uri;
        public double lat, lon;
        public boolean haPosizione;
        public int indice = -1;     // indice nel tracciato lisciato e filtrato (GalleriaFoto), -1 = punto piu' vicino a lat/lon
    }

    private static final String IN_CORSO = "FotoInCorso";

    private static String Chiave(int id) {
        return "FotoPercorso_" + id;
    }

    /**
     * An unset key gives an empty list. Rows that cannot be parsed are skipped, not reported.
     */
    private static List<Scatto> Leggi(String chiave) {
        List<Scatto> lista = new ArrayList<Scatto>();
        for (String riga : MainActivity.CaricaImpostazioni(chiave).split("\n")) {
            // A limit of 5 keeps every '#' inside the uri in the last field. Rows with fewer than
            // five fields are dropped.
            String[] v = riga.split("#", 5);
            if (v.length < 5) continue;
            Scatto s = new Scatto();
            s.lat = Uty.ConvertToDouble(v[0]);
            s.lon = Uty.ConvertToDouble(v[1]);
            s.haPosizione = v[2].equals("1");
            s.indice = Uty.ConvertToInt32(v[3]);
            s.uri = v[4];
            lista.add(s);
        }
        return lista;
    }

    /**
     * Con "RecordAbilita" == "OK" aggiunge la foto alla registrazione in corso, con la posizione attuale
     * (quella di ServiceBackground, -10000 = nessuna, altrimenti quella di MainActivity, -1 = nessuna) e
     * l'indice dell'ultimo punto registrato del tracciato (-1 se il tracciato e' ancora vuoto).
     */
    public static void AggiungiSeInRegistrazione(Uri uri) {
        if (uri == null || !"OK".equals(MainActivity.CaricaImpostazioni("RecordAbilita"))) return;
        double lat = 0, lon = 0;
        boolean haPosizione = false;
        // The ServiceBackground position comes first. For MainActivity, the position counts as
        // missing only when both coordinates are -1.
        if (ServiceBackground.latitudine > -10000 && ServiceBackground.longitudine > -10000) {
            lat = ServiceBackground.latitudine;
            lon = ServiceBackground.longitudine;
            haPosizione = true;
        } else if (MainActivity.latitudine != -1 || MainActivity.longitudine != -1) {
            lat = MainActivity.latitudine;
            lon = MainActivity.longitudine;
            haPosizione = true;
        }
        // Conta i punti come li filtra GalleriaFoto (almeno 5 caratteri, lat e lon, non 0,0).
        int indice = -1;
        for (String punto : MainActivity.CaricaImpostazioni("StoricoPosizioniGPS_Percorso").split("@")) {
            if (punto.length() < 5) continue;
            String[] v = punto.split("#");
            if (v.length < 2) continue;
            if (Uty.ConvertToDouble(v[0]) == 0.0 && Uty.ConvertToDouble(v[1]) == 0.0) continue;
            // indice ends as the count minus one, which is the index of the last kept point. For
            // example, three valid points give 2.
            indice++;
        }
        // The field order must match Leggi: lat#lon#flag#indice#uri. Without a position, lat and
        // lon are written as 0.0 and the flag is 0.
        String riga = lat + "#" + lon + "#" + (haPosizione ? "1" : "0") + "#" + indice + "#" + uri.toString();
        String dati = MainActivity.CaricaImpostazioni(IN_CORSO);
        // Rows are joined with '\n', so the first photo does not start with a blank row.
        MainActivity.SalvaImpostazioni(IN_CORSO, dati.length() == 0 ? riga : dati + "\n" + riga);
    }

    public static List<Scatto> ScattiInCorso() {
        return Leggi(IN_CORSO);
    }

    public static void SvuotaInCorso() {
        MainActivity.SalvaImpostazioni(IN_CORSO, "");
    }

    /** Sposta le foto in corso sul percorso id (accodandole a quelle che avesse gia'). */
    public static void AssegnaAPercorso(int id) {
        String inCorso = MainActivity.CaricaImpostazioni(IN_CORSO);
        if (inCorso.length() == 0) return;
        String dati = MainActivity.CaricaImpostazioni(Chiave(id));
        // Appends rather than replaces, so calling this again for the same id adds rows to the
        // photos already there.
        MainActivity.SalvaImpostazioni(Chiave(id), dati.length() == 0 ? inCorso : dati + "\n" + inCorso);
        SvuotaInCorso();
    }

    public static List<Scatto> ScattiDiPercorso(int id) {
        return Leggi(Chiave(id));
    }

    public static List<?> FotoDiPercorso(int id) {
        return ScattiDiPercorso(id);
    }

    /** Campo 1 di TRACK48_<id>_info (PASSEGGIATA, CORSA, BICI, ARRAMPICATA, MOTO, CAR), "" se manca. */
    public static String TipoDiPercorso(int id) {
        String[] dati = MainActivity.CaricaImpostazioni("TRACK48_" + id + "_info").split("#");
        // Only field 1 is read. An unset key splits into a single field and gives "".
        return dati.length > 1 ? dati[1] : "";
    }

    /** Nome dell'attivita' nella lingua dell'app; "" (registrazione in corso) o un tipo sconosciuto danno "Percorso". */
    public static String EtichettaTipo(Context ctx, String tipo) {
        int id = R.string.TipoPercorso;
        if ("PASSEGGIATA".equals(tipo)) id = R.string.TipoPasseggiata;
        else if ("CORSA".equals(tipo)) id = R.string.TipoCorsa;
        else if ("BICI".equals(tipo)) id = R.string.TipoBici;
        else if ("ARRAMPICATA".equals(tipo)) id = R.string.TipoArrampicata;
        else if ("MOTO".equals(tipo)) id = R.string.TipoMoto;
        else if ("CAR".equals(tipo)) id = R.string.TipoAuto;
        return ctx.getString(id);
    }
}
