// Stand-in for the outside iaik library's iaik.smime.SMIMECounter: counts S/MIME operations by code.
package iaik.smime;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Counts S/MIME operations (e.g. 12 signed, 13 verified) by their code. */
public final class SMIMECounter {

    private static final SMIMECounter INSTANCE = new SMIMECounter();

    private final ConcurrentHashMap<Integer, AtomicLong> counts = new ConcurrentHashMap<>();

    private SMIMECounter() {
    }

    public static SMIMECounter getInstance() {
        return INSTANCE;
    }

    /** Counts one operation with the given code. */
    public void trigger(int code) {
        counts.computeIfAbsent(code, c -> new AtomicLong()).incrementAndGet();
    }

    public long getCount(int code) {
        AtomicLong n = counts.get(code);
        return n == null ? 0 : n.get();
    }
}
