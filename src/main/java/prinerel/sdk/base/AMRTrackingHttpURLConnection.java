/*
 * Wraps an HttpURLConnection so that one request trace from PrineRelEventManager covers the call.
 * The fields trace and traceEnded form a one-way lifecycle: not started, then running, then ended.
 * Once ended, nothing restarts it, so a connection reports at most one outcome. If
 * startHTTPRequestTrace returns null, tracing is turned off for this instance. The passing methods
 * never touch the trace; only the four I/O overrides start or end it.
 */
package prinerel.sdk.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

/**
 * Instrumented wrapper for HttpURLConnection: starts an HTTP trace on the
 * first I/O call and ends it with the status code or the error.
 *
 * All HttpURLConnection methods are delegated to the inner connection;
 * connect, getInputStream, getOutputStream and getResponseCode also drive
 * the trace.
 */
class AMRTrackingHttpURLConnection extends HttpURLConnection {

    /**
     * The real connection that does all network work; the overrides below forward to it instead of
     * to the superclass state set up by super(...).
     */
    protected final HttpURLConnection delegate;
    /**
     * Non-null only while a trace is running; reset to null when it ends.
     */
    private AMRHTTPRequestTrace trace;
    /**
     * Never reset, so after an end, or a failed start, later I/O calls neither start nor end a
     * trace.
     */
    private boolean traceEnded = false;

    AMRTrackingHttpURLConnection(final HttpURLConnection delegate) {
        // The superclass needs a URL; passing the delegate's keeps it matching the delegate's.
        super(delegate.getURL());
        this.delegate = delegate;
    }

    /**
     * Guarded so that only the first end counts: getInputStream followed by getResponseCode both
     * call here, but only the first records a status.
     */
    private void endTrace(int statusCode) {
        if (trace == null || traceEnded) return;
        // Set before the header reads, so the trace is closed even if one of them throws.
        traceEnded = true;

        // Read Content-Length and Content-Length request header from the connection, write reliable data to the trace
        try {
            // Uses the response Content-Length when present, e.g. " 512 " becomes 512 after trim;
            // a missing header is skipped, and a non-numeric one throws NumberFormatException,
            // which is caught so the status is still recorded.
            String cl = delegate.getHeaderField("Content-Length");
            if (cl != null) trace.setResponsePayloadSize(Long.parseLong(cl.trim()));
        } catch (Exception ignore) {
        }
        try {
            // Only set when the caller gave an explicit Content-Length request property; otherwise
            // the request size is left unset.
            String clReq = delegate.getRequestProperty("Content-Length");
            if (clReq != null) trace.setRequestPayloadSize(Long.parseLong(clReq.trim()));
        } catch (Exception ignore) {
        }

        trace.endWithStatusCode(statusCode);
        trace = null;
    }

    /**
     * Uses the same one-shot guard as endTrace; the recorded message may be null when the
     * exception has none.
     */
    private void endTraceWithError(final Exception e) {
        if (trace == null || traceEnded) return;
        traceEnded = true;
        trace.endWithError(e.getMessage());
        trace = null;
    }

    private void ensureTraceStarted() {
        if (trace != null || traceEnded) return;
        // URL and method are read once, at start, so a setRequestMethod after the first I/O call
        // is not reflected in the trace.
        trace = PrineRelEventManager.getInstance().startHTTPRequestTrace(
            delegate.getURL().toString(),
            delegate.getRequestMethod()
        );
        // A null trace means tracing is unavailable; marking it ended stops later calls from
        // retrying the start.
        if (trace == null) {
            traceEnded = true;
        }
    }

    // ------------------------------------------------------------------
    // Overridden I/O boundaries — each triggers trace start.
    // ------------------------------------------------------------------

    @Override
    public void connect() throws IOException {
        // Started before the delegate connects, so the connect time falls inside the trace.
        ensureTraceStarted();
        try {
            delegate.connect();
        } catch (IOException e) {
            // The same exception is rethrown, so callers see the delegate's failure unchanged.
            endTraceWithError(e);
            throw e;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        ensureTraceStarted();
        try {
            InputStream stream = delegate.getInputStream();
            // Derive status code if possible
            try {
                // The status is read after the stream is obtained. If this read fails, the error
                // is swallowed, the stream is still returned, and the trace stays open for a later
                // getResponseCode.
                int sc = delegate.getResponseCode();
                endTrace(sc);
            } catch (Exception ignore) {
            }
            return stream;
        } catch (IOException e) {
            // HttpURLConnection throws here for error statuses (400 and up), so such a response
            // ends the trace with an error rather than a status code.
            endTraceWithError(e);
            throw e;
        }
    }

    @Override
    public int getResponseCode() throws IOException {
        ensureTraceStarted();
        try {
            // This ends the trace on its first call; later calls still return the delegate's code
            // but record nothing.
            int code = delegate.getResponseCode();
            endTrace(code);
            return code;
        } catch (IOException e) {
            endTraceWithError(e);
            throw e;
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        ensureTraceStarted();
        try {
            // Getting the output stream starts the trace but does not end it; the trace stays open
            // until the response is read or an I/O call fails.
            return delegate.getOutputStream();
        } catch (IOException e) {
            endTraceWithError(e);
            throw e;
        }
    }

    // ------------------------------------------------------------------
    // Pass-through overrides — exhaustive so nothing bypasses our delegate.
    // ------------------------------------------------------------------

    @Override public void disconnect() { delegate.disconnect(); }
    /**
     * From here down, the forwarders neither start nor end the trace.
     */
    @Override public boolean usingProxy() { return delegate.usingProxy(); }

    @Override public void setRequestMethod(String method) throws ProtocolException {
        delegate.setRequestMethod(method);
    }
    @Override public String getRequestMethod() { return delegate.getRequestMethod(); }

    @Override public void setRequestProperty(String field, String newValue) {
        delegate.setRequestProperty(field, newValue);
    }
    /**
     * endTrace also calls the delegate's request properties to find the request size.
     */
    @Override public String getRequestProperty(String field) { return delegate.getRequestProperty(field); }
    @Override public void addRequestProperty(String field, String newValue) {
        delegate.addRequestProperty(field, newValue);
    }
    @Override public Map<String, List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override public Map<String, List<String>> getHeaderFields() {
        return delegate.getHeaderFields();
    }
    @Override public String getHeaderField(String name) { return delegate.getHeaderField(name); }
    @Override public String getHeaderField(int n) { return delegate.getHeaderField(n); }
    @Override public String getHeaderFieldKey(int n) { return delegate.getHeaderFieldKey(n); }
    @Override public int getContentLength() { return delegate.getContentLength(); }
    @Override public long getContentLengthLong() { return delegate.getContentLengthLong(); }
    @Override public String getContentType() { return delegate.getContentType(); }
    @Override public String getContentEncoding() { return delegate.getContentEncoding(); }
    @Override public long getExpiration() { return delegate.getExpiration(); }
    @Override public long getDate() { return delegate.getDate(); }
    @Override public long getLastModified() { return delegate.getLastModified(); }
    @Override public long getHeaderFieldDate(String field, long defaultValue) {
        return delegate.getHeaderFieldDate(field, defaultValue);
    }
    @Override public Object getContent() throws IOException { return delegate.getContent(); }
    @Override public Object getContent(Class[] types) throws IOException {
        return delegate.getContent(types);
    }
    @Override public Permission getPermission() throws IOException { return delegate.getPermission(); }
    @Override public URL getURL() { return delegate.getURL(); }
    @Override public String getResponseMessage() throws IOException { return delegate.getResponseMessage(); }
    /**
     * Reading the error stream does not affect the trace.
     */
    @Override public InputStream getErrorStream() { return delegate.getErrorStream(); }

    @Override public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }
    @Override public boolean getInstanceFollowRedirects() { return delegate.getInstanceFollowRedirects(); }
    @Override public void setChunkedStreamingMode(int chunkLength) {
        delegate.setChunkedStreamingMode(chunkLength);
    }
    @Override public void setFixedLengthStreamingMode(int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }
    @Override public void setFixedLengthStreamingMode(long contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }
    @Override public void setDoOutput(boolean newValue) { delegate.setDoOutput(newValue); }
    @Override public boolean getDoOutput() { return delegate.getDoOutput(); }
    @Override public void setDoInput(boolean newValue) { delegate.setDoInput(newValue); }
    @Override public boolean getDoInput() { return delegate.getDoInput(); }
    @Override public void setAllowUserInteraction(boolean newValue) {
        delegate.setAllowUserInteraction(newValue);
    }
    @Override public boolean getAllowUserInteraction() { return delegate.getAllowUserInteraction(); }
    @Override public void setUseCaches(boolean newValue) { delegate.setUseCaches(newValue); }
    @Override public boolean getUseCaches() { return delegate.getUseCaches(); }
    @Override public void setIfModifiedSince(long newValue) { delegate.setIfModifiedSince(newValue); }
    @Override public long getIfModifiedSince() { return delegate.getIfModifiedSince(); }
    @Override public void setDefaultUseCaches(boolean newValue) { delegate.setDefaultUseCaches(newValue); }
    @Override public boolean getDefaultUseCaches() { return delegate.getDefaultUseCaches(); }
    @Override public void setConnectTimeout(int timeout) { delegate.setConnectTimeout(timeout); }
    @Override public int getConnectTimeout() { return delegate.getConnectTimeout(); }
    @Override public void setReadTimeout(int timeout) { delegate.setReadTimeout(timeout); }
    @Override public int getReadTimeout() { return delegate.getReadTimeout(); }

    @Override public String toString() { return delegate.toString(); }
}
