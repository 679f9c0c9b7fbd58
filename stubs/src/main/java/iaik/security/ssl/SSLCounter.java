// Stand-in for the outside iaik library's iaik.security.ssl.SSLCounter: counts events of the SSL layer by code.
package iaik.security.ssl;

import java.util.concurrent.atomic.AtomicLongArray;

/** A process-wide counter of SSL events, one count per event code (e.g. 5: a handshake completed). */
public class SSLCounter {

    private static final SSLCounter INSTANCE = new SSLCounter();

    private final AtomicLongArray counts = new AtomicLongArray(16);

    public static SSLCounter getInstance() {
        return INSTANCE;
    }

    public void trigger(int event) {
        counts.incrementAndGet(event);
    }
}
