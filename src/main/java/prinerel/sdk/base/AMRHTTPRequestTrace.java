package prinerel.sdk.base;

/**
 * Builds and sends HTTP request trace events.
 * Call endWithError() or endWithStatusCode() exactly once when the request finishes;
 * subsequent calls are no-ops.
 */
public class AMRHTTPRequestTrace {

    /**
     * Fields are read by both end methods; the trace holds no lock, so callers must not end it
     * from two threads at once.
     */
    private final String url;
    private final String method;
    private final long startTimeMs;
    /**
     * -1 means the size was never set and is passed through to the tracker unchanged.
     */
    private long requestPayloadSize  = -1L;
    private long responsePayloadSize = -1L;
    private boolean ended = false;

    AMRHTTPRequestTrace(String url, String method) {
        this.url = url;
        this.method = method;
        // Start time is taken at construction, so the reported duration includes any time before
        // the request was actually sent.
        this.startTimeMs = System.currentTimeMillis();
    }

    /** Call when the request fails. */
    public void endWithError(Exception exception) {
        if (ended) return;
        ended = true;
        long endMs = System.currentTimeMillis();
        PrineRelEventManager.getInstance().trackHTTPRequest(
                url, method,
                startTimeMs / 1000.0,
                (endMs - startTimeMs) / 1000.0,
                0,
                requestPayloadSize, responsePayloadSize,
                exception);
    }

    public void endWithError(String errorMessage) {
        // A null message still yields a non-null exception, so the tracker always receives an
        // error object on this path.
        endWithError(errorMessage != null ? new Exception(errorMessage) : new Exception());
    }

    /** Call when the request completes with a status code. */
    public void endWithStatusCode(int statusCodeInt) {
        if (ended) return;
        ended = true;
        long endMs = System.currentTimeMillis();
        PrineRelEventManager.getInstance().trackHTTPRequest(
                url, method,
                startTimeMs / 1000.0,
                (endMs - startTimeMs) / 1000.0,
                statusCodeInt,
                requestPayloadSize, responsePayloadSize,
                null);
    }

    /** Set the size of the request body in bytes; -1 if not set. */
    public void setRequestPayloadSize(long bytes) {
        this.requestPayloadSize = bytes;
    }

    /** Set the size of the response body in bytes; -1 if not set. */
    public void setResponsePayloadSize(long bytes) {
        this.responsePayloadSize = bytes;
    }
}
