package com.solrator.toolkit.tracing;

/**
 * A named trace log. Messages carry a level and are written only when the log's level is that
 * level or finer; the log starts at NONE. Subclasses decide where the lines go.
 */
public abstract class TraceLog {

    private final String name;

    private TraceLevel traceLevel = TraceLevel.NONE;

    public TraceLog(String name) {
        this.name = name;
    }

    public String getTraceLogName() {
        return name;
    }

    public TraceLevel getTraceLevel() {
        return traceLevel;
    }

    public void setTraceLevel(TraceLevel traceLevel) {
        this.traceLevel = traceLevel;
    }

    public boolean isBasicTraceEnabled() {
        return traceLevel.isFinerThan(TraceLevel.BASIC);
    }

    public boolean isFineTraceEnabled() {
        return traceLevel.isFinerThan(TraceLevel.FINE);
    }

    public boolean isFinerTraceEnabled() {
        return traceLevel.isFinerThan(TraceLevel.FINER);
    }

    public boolean isFinestTraceEnabled() {
        return traceLevel.isFinerThan(TraceLevel.FINEST);
    }

    /** Traces the object at level BASIC. */
    public abstract void trace(Object obj);

    /** Traces the object and the exception's stack at level BASIC. */
    public abstract void trace(Object obj, Throwable th);

    public abstract void trace(Object obj, TraceLevel traceLevel);

    public abstract void trace(Object obj, Throwable th, TraceLevel traceLevel);

    /** Traces entry into a method of a class, at level FINER. */
    public abstract void entering(String className, String methodName);

    public abstract void entering(String className, String methodName, Object parameter);

    public abstract void entering(String className, String methodName, Object[] parameters);

    /** Traces exit from a method of a class, at level FINER. */
    public abstract void exiting(String className, String methodName);

    public abstract void exiting(String className, String methodName, Object result);
}
