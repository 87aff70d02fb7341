package com.jalranor.altimetro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.Iterator;
import java.util.List;

/**
 * Composizione della "foto del ricordo": alla foto originale vengono sovrapposti
 * il nome dell'attivita', la sagoma del percorso, le tre statistiche principali
 * e il logo dell'app.
 *
 * Il ritaglio e' a 4:5; dalla meta' dell'altezza in giu' una sfumatura scura
 * rende leggibili i testi e la sagoma disegnati nella parte bassa.
 */
public class FotoRicordo {

    /** Dati gia' formattati per la stampa. */
    public static class Dati {
        public List<double[]> punti;        // {lat, lon}
        public String attivita;             // esempio "Ciaspolata"
        public String distanza;             // esempio "12.4"
        public String unitaDistanza;        // esempio "km"
        public String durata;               // esempio "2:15:42"
        public String salita;               // esempio "450"
        public String unitaSalita;          // esempio "m"
        public double latScatto, lonScatto; // posizione GPS al momento dello scatto
        public boolean haPosizioneScatto;
        public int indiceScatto = -1;       // indice nel tracciato del punto dello scatto, -1 se non noto
    }

    /**
     * The array is public and mutable. Replacing it or shortening it is caught by EtichettaSicura.
     */
    public static String[] etichette = {"Distanza", "Durata", "Salita"};

    public static Bitmap Componi(Context contesto, Bitmap base, Dati dati) {
        if (base == null || dati == null) return null;

        final int larghezza = base.getWidth();
        // The output is always 4:5 at the photo's own width. Example: width 1080 gives height
        // 1350.
        final int altezza = Math.round(larghezza * 5f / 4f);

        Bitmap risultato;
        try {
            risultato = Bitmap.createBitmap(larghezza, altezza, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError errore) {
            return null;
        }
        if (risultato == null) return null;

        Canvas tela = new Canvas(risultato);

        Paint pennello = new Paint(Paint.ANTI_ALIAS_FLAG);
        pennello.setFilterBitmap(true);

        // foto originale scalata e centrata con ritaglio 4:5
        float scala = Math.max(larghezza / (float) base.getWidth(), altezza / (float) base.getHeight());
        float sx = scala * base.getWidth();
        float sy = scala * base.getHeight();
        tela.drawBitmap(base, null, new RectF((larghezza - sx) / 2f, (altezza - sy) / 2f, (larghezza + sx) / 2f, (altezza + sy) / 2f), pennello);

        // sfumatura scura in basso, sotto i testi e la sagoma
        pennello.reset();
        pennello.setAntiAlias(true);
        // The gradient starts at 45% of the height, a little above the middle. The lower edge
        // reaches alpha 190, where the statistics sit.
        float yInizioNebbia = altezza * 0.45f;
        pennello.setShader(new LinearGradient(0, yInizioNebbia, 0, altezza,
                new int[]{Color.TRANSPARENT, Color.argb(90, 0, 0, 0), Color.argb(190, 0, 0, 0)}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        tela.drawRect(0, yInizioNebbia, larghezza, altezza, pennello);
        pennello.setShader(null);

        float margine = larghezza * 0.055f;

        // Drawing order matters: the text and the route are painted over the gradient, which is
        // already on the canvas.
        DisegnaLogo(contesto, tela, larghezza, altezza, margine);

        // Example: width 1080 and height 1350 give margin 59.4 and yBase = 1350 - 59.4 - 124.2,
        // about 1166.
        float yBase = altezza - margine - larghezza * 0.115f;   // linea di base del nome dell'attivita', sopra le statistiche
        DisegnaNomeAttivita(tela, dati, larghezza, margine, yBase);
        DisegnaSagoma(tela, dati, larghezza, margine, yBase);
        DisegnaStatistiche(tela, dati, larghezza, altezza, margine);

        return risultato;
    }

    // Logo dell'applicazione in alto a destra.
    private static void DisegnaLogo(Context contesto, Canvas tela, int larghezza, int altezza, float margine) {
        try {
            Drawable disegno = contesto.getResources().getDrawable(R.drawable.logo_altimetro_foto);
            if (!(disegno instanceof BitmapDrawable)) return;
            Bitmap bmp = ((BitmapDrawable) disegno).getBitmap();
            // A zero height would divide by zero in the width calculation.
            if (bmp == null || bmp.getHeight() <= 0) return;

            // Example: height 1350 gives a logo 216 px high. A logo wider than 36% of the width is
            // shrunk with its height reduced in proportion.
            float lHeight = altezza / 6.25f;                                     // circa il 16% dell'altezza
            float lWidth = (float) bmp.getWidth() * lHeight / bmp.getHeight();   // mantiene le proporzioni dell'immagine, nessuno stiramento
            float lWidthMax = larghezza * 0.36f;                                  // lascia spazio al nome dell'attivita' accanto
            if (lWidth > lWidthMax) {
                lHeight = lHeight * lWidthMax / lWidth;
                lWidth = lWidthMax;
            }
            float margineAlto = margine * 0.9f;
            RectF dest = new RectF(larghezza - margine - lWidth, margineAlto, larghezza - margine, margineAlto + lHeight);
            Paint pennello = new Paint(Paint.ANTI_ALIAS_FLAG);
            pennello.setFilterBitmap(true);
            tela.drawBitmap(bmp, null, dest, pennello);
        } catch (Exception e) {
            // Logo non disponibile, si procede comunque senza.
        }
    }

    // Nome dell'attivita' in grande, elegante, con ombra proiettata per restare leggibile su qualunque sfondo.
    private static void DisegnaNomeAttivita(Canvas tela, Dati dati, int larghezza, float margine, float yBase) {
        if (dati.attivita == null) return;
        Paint pennello = new Paint(Paint.ANTI_ALIAS_FLAG);
        pennello.setColor(Color.WHITE);
        pennello.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        pennello.setShadowLayer(larghezza * 0.012f, 0, larghezza * 0.004f, Color.argb(160, 0, 0, 0));

        // The 0.36 share matches the logo cap and the route box, which is lato 0.34 plus a gap, so
        // the name does not run into the route.
        float maxLarghezza = larghezza - 2 * margine - larghezza * 0.36f; // spazio a sinistra della sagoma
        float dimensione = larghezza * 0.095f;
        float dimensioneMin = larghezza * 0.038f;
        pennello.setTextSize(dimensione);
        // The size shrinks by 0.2% of the width per step down to a floor of 3.8%. A name still too
        // long at the floor is drawn anyway and may overflow.
        while (pennello.measureText(dati.attivita) > maxLarghezza && dimensione > dimensioneMin) {
            dimensione -= larghezza * 0.002f;
            pennello.setTextSize(dimensione);
        }
        tela.drawText(dati.attivita, margine, yBase, pennello);
    }

    // Sagoma del percorso proiettato sul piano, in colore bianco per leggersi sempre bene sulla foto.
    // Se e' nota la posizione dello scatto, un tratto rosso piu' corto mostra il punto del percorso
    // corrispondente.
    private static void DisegnaSagoma(Canvas tela, Dati dati, int larghezza, float margine, float yBase) {
        try {
            if (dati.punti == null || dati.punti.size() < 2) return;
            double latMin = Double.MAX_VALUE, latMax = -Double.MAX_VALUE, lonMin = Double.MAX_VALUE, lonMax = -Double.MAX_VALUE;
            for (double[] p : dati.punti) {
                if (p == null || p.length < 2) continue;
                if (p[0] < latMin) latMin = p[0];
                if (p[0] > latMax) latMax = p[0];
                if (p[1] < lonMin) lonMin = p[1];
                if (p[1] > lonMax) lonMax = p[1];
            }
            // A single repeated position has no extent in either direction. Such a route is not
            // drawn, because both spans would be zero.
            if (latMax <= latMin && lonMax <= lonMin) return;

            float lato = larghezza * 0.34f;
            float yTop = yBase + lato * 0.1f;
            float xLeft = larghezza - margine - lato;
            double maxGradi = Math.max(latMax - latMin, lonMax - lonMin);
            // This also covers a list where every point is invalid. In that case the min stays at
            // MAX_VALUE and the max at -MAX_VALUE, so maxGradi is negative.
            if (maxGradi <= 0) return;
            // The wider of the two spans sets the scale, so the route keeps its shape. The shorter
            // span is centred. Example: lat span 0.02 and lon span 0.01 give maxGradi 0.02 and
            // spazioX = 0.5*lato/2 = lato/4.
            float spazioX = (float) ((maxGradi - (lonMax - lonMin)) / maxGradi) * lato / 2f;  // centra la sagoma nella casella
            float spazioY = (float) ((maxGradi - (latMax - latMin)) / maxGradi) * lato / 2f;

            Path sentiero = new Path();
            boolean inizio = true;
            for (double[] p : dati.punti) {
                if (p == null || p.length < 2) continue;
                float x = xLeft + spazioX + (float) ((p[1] - lonMin) / maxGradi) * lato;
                // Screen y grows downward, so latitude is subtracted from the top edge of the box.
                // With yTop = yBase + lato*0.1 the box lies above that line, and the northernmost
                // point reaches yTop - lato.
                float y = yTop - spazioY - (float) ((p[0] - latMin) / maxGradi) * lato;
                if (inizio) { sentiero.moveTo(x, y); inizio = false; }
                else sentiero.lineTo(x, y);
            }

            Paint pennello = new Paint(Paint.ANTI_ALIAS_FLAG);
            pennello.setStyle(Paint.Style.STROKE);
            pennello.setColor(Color.WHITE);
            pennello.setStrokeWidth(larghezza * 0.011f);
            pennello.setStrokeCap(Paint.Cap.ROUND);
            pennello.setStrokeJoin(Paint.Join.ROUND);
            pennello.setShadowLayer(larghezza * 0.01f, 0, larghezza * 0.003f, Color.argb(160, 0, 0, 0));
            tela.drawPath(sentiero, pennello);

            // Tratto corto centrato sul punto dello scatto, disegnato in rosso sopra la sagoma bianca.
            if (dati.haPosizioneScatto || dati.indiceScatto >= 0) {
                int indiceScatto;
                // A known index wins over the GPS position. It is clamped to the last point so an
                // index past the end cannot overrun the arrays below.
                if (dati.indiceScatto >= 0) indiceScatto = Math.min(dati.indiceScatto, dati.punti.size() - 1);
                else {
                    // Altrimenti si cerca il punto del tracciato piu' vicino alla posizione dello scatto.
                    indiceScatto = -1;
                    double migliorDquad = Double.MAX_VALUE;
                    for (int i = 0; i < dati.punti.size(); i++) {
                        double[] p = dati.punti.get(i);
                        if (p == null || p.length < 2) continue;
                        // Nearest point is found in plain squared degrees, with no correction for
                        // longitude shrinking with latitude. It is only used to pick an index, so
                        // the square root is never needed.
                        double dLat = p[0] - dati.latScatto, dLon = p[1] - dati.lonScatto;
                        double dquad = dLat * dLat + dLon * dLon;
                        if (dquad < migliorDquad) { migliorDquad = dquad; indiceScatto = i; }
                    }
                }
                if (indiceScatto >= 0) {
                    int n = dati.punti.size();
                    float[] px = new float[n], py = new float[n];
                    for (int i = 0; i < n; i++) {
                        double[] p = dati.punti.get(i);
                        // Invalid points keep their slot as NaN so indices still match dati.punti.
                        // TrattoCentrato treats segments touching them as zero length.
                        if (p == null || p.length < 2) { px[i] = Float.NaN; py[i] = Float.NaN; continue; }
                        px[i] = xLeft + spazioX + (float) ((p[1] - lonMin) / maxGradi) * lato;
                        py[i] = yTop - spazioY - (float) ((p[0] - latMin) / maxGradi) * lato;
                    }

                    Paint pennelloRosso = new Paint(Paint.ANTI_ALIAS_FLAG);
                    pennelloRosso.setStyle(Paint.Style.STROKE);
                    pennelloRosso.setColor(Color.parseColor("#FF3B30"));
                    pennelloRosso.setStrokeWidth(larghezza * 0.014f); // leggermente piu' spesso della sagoma bianca sotto
                    pennelloRosso.setStrokeCap(Paint.Cap.ROUND);
                    pennelloRosso.setStrokeJoin(Paint.Join.ROUND);

                    Path tratto = TrattoCentrato(px, py, indiceScatto, lato * 0.13f);
                    if (tratto != null) tela.drawPath(tratto, pennelloRosso);
                    else if (!Float.isNaN(px[indiceScatto])) { // nessun tratto ricavabile, un punto rosso rende comunque l'idea
                        pennelloRosso.setStyle(Paint.Style.FILL);
                        tela.drawCircle(px[indiceScatto], py[indiceScatto], larghezza * 0.01f, pennelloRosso);
                    }
                }
            }
        } catch (Exception e) {
            // Niente sagoma disegnata, si procede comunque con il resto.
        }
    }

    // Valore grande, unita' piccola, etichetta elegante sotto. allineamento orizzontale (LEFT, CENTER, RIGHT) della voce intera.
    private static void DisegnaStat(Canvas tela, int larghezza, float x, float yValore, float yEtichetta, String valore, String unita, String etichetta, Paint.Align allineamento) {
        if (valore == null) valore = "";
        Paint pValore = new Paint(Paint.ANTI_ALIAS_FLAG);
        pValore.setColor(Color.WHITE);
        pValore.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        pValore.setTextSize(larghezza * 0.072f);
        pValore.setShadowLayer(larghezza * 0.012f, 0, larghezza * 0.004f, Color.argb(160, 0, 0, 0));

        Paint pUnita = new Paint(Paint.ANTI_ALIAS_FLAG);
        pUnita.setColor(Color.WHITE);
        pUnita.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        pUnita.setTextSize(larghezza * 0.036f);
        pUnita.setShadowLayer(larghezza * 0.012f, 0, larghezza * 0.004f, Color.argb(160, 0, 0, 0));

        Paint pEtichetta = new Paint(Paint.ANTI_ALIAS_FLAG);
        pEtichetta.setColor(Color.WHITE);
        pEtichetta.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        pEtichetta.setTextSize(larghezza * 0.04f);
        pEtichetta.setShadowLayer(larghezza * 0.01f, 0, larghezza * 0.003f, Color.argb(160, 0, 0, 0));

        float larghezzaValore = pValore.measureText(valore);
        // The width includes the unit so the whole entry is aligned as one block. Each text is
        // then drawn left-aligned from the computed start.
        float larghezzaTotale = larghezzaValore + (unita != null ? pUnita.measureText(" " + unita) : 0);
        float xInizio = allineamento == Paint.Align.CENTER ? x - larghezzaTotale / 2f : (allineamento == Paint.Align.RIGHT ? x - larghezzaTotale : x);

        pValore.setTextAlign(Paint.Align.LEFT);
        pUnita.setTextAlign(Paint.Align.LEFT);
        tela.drawText(valore, xInizio, yValore, pValore);
        if (unita != null) tela.drawText(" " + unita, xInizio + larghezzaValore, yValore, pUnita);

        pEtichetta.setTextAlign(Paint.Align.LEFT);
        // The label starts at the same x as the value. In right and centre alignment it therefore
        // lines up with the value, not with the anchor.
        tela.drawText(etichetta != null ? etichetta : "", xInizio, yEtichetta, pEtichetta);
    }

    // Tre statistiche posizionate in orizzontale in fondo alla foto.
    private static void DisegnaStatistiche(Canvas tela, Dati dati, int larghezza, int altezza, float margine) {
        float yEtichetta = altezza - margine;
        // Values sit 4.5% of the width above the labels. The labels sit on the bottom margin.
        float yValore = yEtichetta - larghezza * 0.045f;
        DisegnaStat(tela, larghezza, margine, yValore, yEtichetta, dati.distanza, dati.unitaDistanza, EtichettaSicura(dati, 0), Paint.Align.LEFT);
        DisegnaStat(tela, larghezza, larghezza / 2f, yValore, yEtichetta, dati.durata, null, EtichettaSicura(dati, 1), Paint.Align.CENTER);
        DisegnaStat(tela, larghezza, larghezza - margine, yValore, yEtichetta, dati.salita, dati.unitaSalita, EtichettaSicura(dati, 2), Paint.Align.RIGHT);
    }

    // Tratto del percorso centrato a indiceCentro, di lunghezza circa lunghezzaSpan (ridotto se
    // il percorso e' corto). Restituisce null se non si riesce a ricavare un tratto.
    private static Path TrattoCentrato(float[] px, float[] py, int indiceCentro, float lunghezzaSpan) {
        try {
            int n = px.length;
            if (n < 2 || indiceCentro < 0 || indiceCentro >= n) return null;

            float[] lunghezzeCumulate = new float[n];
            for (int i = 1; i < n; i++) {
                float segmento = 0;
                // Segments next to a NaN point add no length. The cumulative array therefore stays
                // non-decreasing, and those segments are skipped when the path is built.
                if (!Float.isNaN(px[i]) && !Float.isNaN(px[i - 1])) segmento = (float) Math.hypot(px[i] - px[i - 1], py[i] - py[i - 1]);
                lunghezzeCumulate[i] = lunghezzeCumulate[i - 1] + segmento;
            }
            float lunghezzaTotale = lunghezzeCumulate[n - 1];
            if (lunghezzaTotale <= 0) return null;

            // Example: a route 200 px long gives at most 40 px of red. A long route with lato 300
            // px is capped at lato*0.13 = 39 px.
            float lunghezzaEffettiva = Math.min(lunghezzaSpan, lunghezzaTotale / 5f); // mai piu' di un quinto del percorso, resta proporzionato anche se il percorso e' corto
            float lungCentro = lunghezzeCumulate[indiceCentro];
            float lungInizio = Math.max(0, lungCentro - lunghezzaEffettiva / 2f);
            float lungFine = Math.min(lunghezzaTotale, lungCentro + lunghezzaEffettiva / 2f);
            // Near an end the window is clipped on one side, so it is shifted to keep the full
            // length. Example: total 200, length 40, centre at 5 gives 0..40 instead of 0..25.
            if (lungFine - lungInizio < lunghezzaEffettiva) { // allungiamo dove possibile per tenere la lunghezza voluta anche vicino ai bordi del percorso
                if (lungInizio <= 0) lungFine = Math.min(lunghezzaTotale, lunghezzaEffettiva);
                else if (lungFine >= lunghezzaTotale) lungInizio = Math.max(0, lunghezzaTotale - lunghezzaEffettiva);
            }

            Path tratto = new Path();
            boolean primo = true;
            for (int i = 1; i < n; i++) {
                float lungA = lunghezzeCumulate[i - 1], lungB = lunghezzeCumulate[i];
                // Zero-length segments are skipped. This both avoids dividing by zero below and
                // drops segments next to NaN points.
                if (lungB <= lungA || lungB <= lungInizio || lungA >= lungFine) continue;
                float fraz0 = (Math.max(lungInizio, lungA) - lungA) / (lungB - lungA);
                float fraz1 = (Math.min(lungFine, lungB) - lungA) / (lungB - lungA);
                float x0 = px[i - 1] + (px[i] - px[i - 1]) * fraz0, y0 = py[i - 1] + (py[i] - py[i - 1]) * fraz0;
                float x1 = px[i - 1] + (px[i] - px[i - 1]) * fraz1, y1 = py[i - 1] + (py[i] - py[i - 1]) * fraz1;
                if (primo) { tratto.moveTo(x0, y0); primo = false; }
                tratto.lineTo(x1, y1);
            }
            // No segment overlapped the window, so the caller falls back to a red dot.
            return primo ? null : tratto;
        } catch (Exception e) {
            return null;
        }
    }

    private static String EtichettaSicura(Dati dati, int indice) {
        // An index outside etichette, or a null array, yields an empty label instead of an
        // exception.
        try { return etichette[indice]; } catch (Exception e) { return ""; }
    }
}
