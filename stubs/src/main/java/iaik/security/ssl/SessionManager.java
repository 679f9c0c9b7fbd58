// Stand-in for the outside iaik library's iaik.security.ssl.SessionManager: the cache of sessions a server resumes.
package iaik.security.ssl;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps completed sessions by id. A session may be resumed for {@code resumePeriod} milliseconds after it was made;
 * every {@code cachePeriod} milliseconds the cache drops the sessions past that period.
 */
public class SessionManager {

    protected long resumePeriod = 24L * 3600 * 1000;
    protected long cachePeriod = 3600L * 1000;
    private final Map<SessionID, Session> sessions = new LinkedHashMap<>();
    private long lastPurge = System.currentTimeMillis();

    /** The cached session with this id that may still be resumed, or null. */
    public synchronized Session getSession(Object transport, SessionID id) {
        purge();
        if (id == null || id.isEmpty()) return null;
        Session session = sessions.get(id);
        if (session != null && System.currentTimeMillis() - session.created > resumePeriod) {
            sessions.remove(id);
            return null;
        }
        return session;
    }

    /** Caches a session whose handshake completed. */
    synchronized void cacheSession(Session session) {
        purge();
        if (resumePeriod > 0 && session.getMasterSecret() != null) sessions.put(session.getSessionId(), session);
    }

    private void purge() {
        long now = System.currentTimeMillis();
        if (now - lastPurge < cachePeriod) return;
        lastPurge = now;
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            if (now - it.next().created > resumePeriod) it.remove();
        }
    }

    @Override
    public synchronized String toString() {
        return getClass().getSimpleName() + ": " + sessions.size() + " sessions cached";
    }
}
