package com.solrator.toolkit.tracing;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the toolkit's trace logs: one log per key, made on first request and shared after.
 * A log writes to a stream (OutputStreamTraceLog); it stays silent until a level and a stream are
 * set on it.
 */
public class TraceLogFactory {

    private static final TraceLogFactory INSTANCE = new TraceLogFactory();

    private final Map logs = new HashMap();

    protected TraceLogFactory() {
    }

    public static TraceLogFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The log for the key (a class or package name); the name is what its lines show.
     */
    public synchronized TraceLog getTraceLogInstance(String key, String name) {
        TraceLog log = (TraceLog) logs.get(key);
        if (log == null) {
            log = new OutputStreamTraceLog(name);
            logs.put(key, log);
        }
        return log;
    }
}
