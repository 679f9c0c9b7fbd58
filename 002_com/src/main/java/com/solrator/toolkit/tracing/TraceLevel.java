package com.solrator.toolkit.tracing;

/**
 * How much a trace log writes, from NONE (nothing) through BASIC, FINE and FINER to FINEST
 * (everything).
 */
public final class TraceLevel {

    public static final TraceLevel NONE = new TraceLevel("NONE", 0);
    public static final TraceLevel BASIC = new TraceLevel("BASIC", 1);
    public static final TraceLevel FINE = new TraceLevel("FINE", 2);
    public static final TraceLevel FINER = new TraceLevel("FINER", 3);
    public static final TraceLevel FINEST = new TraceLevel("FINEST", 4);

    private final String name;
    private final int value;

    private TraceLevel(String name, int value) {
        this.name = name;
        this.value = value;
    }

    /**
     * True when this level is the given level or a finer one, so that a log at this level writes
     * messages of the given level.
     */
    public boolean isFinerThan(TraceLevel level) {
        return this.value >= level.value;
    }

    public String toString() {
        return name;
    }
}
