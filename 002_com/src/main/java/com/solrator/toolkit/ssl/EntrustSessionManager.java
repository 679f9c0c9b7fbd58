package com.solrator.toolkit.ssl;

import iaik.security.ssl.SessionManager;

/**
 * The toolkit's SSL session cache, one for the process. The resume period is how long a session
 * may be resumed after it was made; the cache period how often the cache drops the sessions past
 * it. Both are set in seconds.
 */
public class EntrustSessionManager extends SessionManager {

    private static final EntrustSessionManager INSTANCE = new EntrustSessionManager();

    private EntrustSessionManager() {
    }

    public static EntrustSessionManager getEntrustSessionManager() {
        return INSTANCE;
    }

    public synchronized void setResumePeriod(int seconds) {
        resumePeriod = seconds * 1000L;
    }

    public synchronized void setCachePeriod(int seconds) {
        cachePeriod = seconds * 1000L;
    }
}
