/*
 * Gives out tracking handlers for http and https, each wrapping the handler passed in. Any other
 * protocol, or one whose handler is null, gets null, so the runtime uses its default handler.
 */
package prinerel.sdk.base;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

class AMRURLStreamHandlerFactory implements URLStreamHandlerFactory {

    private final URLStreamHandler httpHandler;
    private final URLStreamHandler httpsHandler;

    AMRURLStreamHandlerFactory(final URLStreamHandler httpHandler, final URLStreamHandler httpsHandler) {
        this.httpHandler = httpHandler;
        this.httpsHandler = httpsHandler;
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if ("http".equals(protocol) && httpHandler != null) {
            return new AMRTrackingURLStreamHandler(httpHandler);
        }
        if ("https".equals(protocol) && httpsHandler != null) {
            return new AMRTrackingURLStreamHandler(httpsHandler);
        }
        return null;
    }
}
