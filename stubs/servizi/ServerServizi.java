// Stand-in for the app maker's web services that Uty downloads from (ad mediation config, weather,
// EGM96 geoid correction, terrain "FFZ map" altitude), which cannot be had. A small plain HTTP
// server on 127.0.0.1 (JDK com.sun.net.httpserver), started by tests and by the start launcher;
// the app finds it through the SETTINGS key "IndirizzoServizi" (default http://127.0.0.1:8089).
//
// Protocol: HTTP GET, JSON answers, computed from the request:
//   GET /mediazione                 the mediation document the server holds ({"<slot>": network}),
//                                   default {"0":2,"11":2}; a test may replace it (setConfigMediazione)
//   GET /meteo?lat=..&lon=..        {"pressione": sea-level hPa now, "previsione": sea-level hPa in 12 h}
//   GET /egm96?lat=..&lon=..        {"ondulazione": geoid undulation N in metres}
//   GET /altitudine?lat=..&lon=..   {"altitudine": terrain altitude in metres}
// Missing or out-of-range lat/lon (|lat| > 90, |lon| > 180) give 400; other paths 404.
//
// No weather data, geoid model or elevation data exist here: the values are plain deterministic
// functions of lat/lon (and of the clock for the weather). A real EGM96 grid or a real elevation
// model would outgrow every caller, which only needs a plausible number at a position.

package servizi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ServerServizi {

    private final HttpServer server;
    private volatile String configMediazione = "{\"0\":2,\"11\":2}";

    /** Starts the server on 127.0.0.1:port (0 = a free port). */
    public ServerServizi(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange scambio) throws IOException {
                Rispondi(scambio);
            }
        });
        server.start();
    }

    public static ServerServizi start(int port) throws IOException {
        return new ServerServizi(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Base address to store in the "IndirizzoServizi" setting. */
    public String getIndirizzo() {
        return "http://127.0.0.1:" + getPort();
    }

    public void setConfigMediazione(String json) {
        configMediazione = json;
    }

    public void stop() {
        server.stop(0);
    }

    //=========================================== VALUES

    /** Sea-level pressure (hPa) at lat/lon at the given time (seconds since 1970), to 0.1 hPa. */
    public static double PressioneSLM(double lat, double lon, long secondi) {
        double onda = 2 * Math.PI * secondi / (4 * 86400.0);   // a 4-day weather cycle
        double p = 1013.25 + 12 * Math.sin(Math.toRadians(lat) * 3 + Math.toRadians(lon))
                + 6 * Math.sin(onda + Math.toRadians(lon));
        return Math.round(p * 10) / 10.0;
    }

    /** Geoid undulation N (m) at lat/lon, to 0.01 m (within about +-40 m). */
    public static double OndulazioneGeoide(double lat, double lon) {
        double n = 25 * Math.sin(2 * Math.toRadians(lat)) * Math.cos(Math.toRadians(lon))
                + 15 * Math.cos(Math.toRadians(lat)) * Math.sin(2 * Math.toRadians(lon));
        return Math.round(n * 100) / 100.0;
    }

    /** Terrain altitude (m) at lat/lon, to 0.1 m (0 to 1100 m). */
    public static double AltitudineTerreno(double lat, double lon) {
        double h = 600 + 500 * Math.sin(Math.toRadians(lat) * 40) * Math.cos(Math.toRadians(lon) * 40);
        return Math.round(Math.max(0, h) * 10) / 10.0;
    }

    //=========================================== HTTP

    private void Rispondi(HttpExchange scambio) throws IOException {
        String percorso = scambio.getRequestURI().getPath();
        Map<String, String> parametri = Parametri(scambio.getRequestURI().getRawQuery());
        int codice = 200;
        String testo;
        if (!"GET".equals(scambio.getRequestMethod())) {
            codice = 405;
            testo = "solo GET";
        } else if (percorso.equals("/mediazione")) {
            testo = configMediazione;
        } else if (percorso.equals("/meteo") || percorso.equals("/egm96") || percorso.equals("/altitudine")) {
            double lat, lon;
            try {
                lat = Double.parseDouble(parametri.get("lat"));
                lon = Double.parseDouble(parametri.get("lon"));
            } catch (Exception e) {
                lat = Double.NaN;
                lon = Double.NaN;
            }
            if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) {
                codice = 400;
                testo = "coordinate non valide";
            } else if (percorso.equals("/meteo")) {
                long ora = System.currentTimeMillis() / 1000;
                testo = String.format(Locale.ROOT, "{\"pressione\":%.1f,\"previsione\":%.1f}",
                        PressioneSLM(lat, lon, ora), PressioneSLM(lat, lon, ora + 12 * 3600));
            } else if (percorso.equals("/egm96")) {
                testo = String.format(Locale.ROOT, "{\"ondulazione\":%.2f}", OndulazioneGeoide(lat, lon));
            } else {
                testo = String.format(Locale.ROOT, "{\"altitudine\":%.1f}", AltitudineTerreno(lat, lon));
            }
        } else {
            codice = 404;
            testo = "sconosciuto";
        }
        byte[] corpo = testo.getBytes(StandardCharsets.UTF_8);
        scambio.getResponseHeaders().set("Content-Type", codice == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        scambio.sendResponseHeaders(codice, corpo.length);
        OutputStream out = scambio.getResponseBody();
        out.write(corpo);
        out.close();
    }

    private static Map<String, String> Parametri(String query) {
        Map<String, String> mappa = new HashMap<String, String>();
        if (query == null) return mappa;
        for (String coppia : query.split("&")) {
            int i = coppia.indexOf('=');
            if (i <= 0) continue;
            mappa.put(URLDecoder.decode(coppia.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(coppia.substring(i + 1), StandardCharsets.UTF_8));
        }
        return mappa;
    }
}
