/*
 * Sits in front of a real http or https handler. Each openConnection rebuilds the URL around that
 * handler, opens the connection, and wraps it in the matching tracking connection.
 */
package prinerel.sdk.base;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.net.ssl.HttpsURLConnection;

class AMRTrackingURLStreamHandler extends URLStreamHandler {

    private final URLStreamHandler delegate;

    AMRTrackingURLStreamHandler(final URLStreamHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    protected URLConnection openConnection(final URL url) throws IOException {
        // Rebuilding the URL with the delegate as its handler makes openConnection use the real
        // handler instead of calling back into this one.
        final URL real = new URL(null, url.toString(), delegate);
        return wrap(real.openConnection());
    }

    @Override
    protected URLConnection openConnection(final URL url, final Proxy proxy) throws IOException {
        final URL real = new URL(null, url.toString(), delegate);
        return wrap(proxy != null ? real.openConnection(proxy) : real.openConnection());
    }

    /**
     * HTTPS is checked first because HttpsURLConnection extends HttpURLConnection; other
     * connection types are returned unwrapped.
     */
    private URLConnection wrap(final URLConnection connection) {
        if (connection instanceof HttpsURLConnection) {
            return new AMRTrackingHttpsURLConnection((HttpsURLConnection) connection);
        }
        if (connection instanceof HttpURLConnection) {
            return new AMRTrackingHttpURLConnection((HttpURLConnection) connection);
        }
        return connection;
    }
}
