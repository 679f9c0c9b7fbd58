/*
 * Writes trace lines to an OutputStream supplied by setStream, and drops output while no stream is
 * set. Each message, entry or exit line is optionally preceded by a date, thread and log-name
 * prefix and is flushed at once. Every write and stream change synchronizes on the lock object,
 * which is only ever the instance's runtime class. All instances of the same class therefore
 * serialize on one monitor. Messages are filtered by comparing the log's own trace level with the
 * message level, and entry and exit lines with FINER.
 */
package com.solrator.toolkit.tracing;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

public class OutputStreamTraceLog extends TraceLog {
    private Object lock;
    private PrintWriter writer;

    public OutputStreamTraceLog(String name) {
        super(name);
        // The lock is the Class object, not this instance, so instances of the same class share
        // it.
        this.lock = getClass();
    }

    public void setStream(OutputStream outputStream) {
        // A null stream disables output, because every write method checks the writer for null.
        synchronized (this.lock) {
            if (outputStream == null) {
                this.writer = null;
                this.lock = getClass();
            } else {
                // Earlier writers are not closed here, but every write flushes, so nothing stays
                // buffered in a replaced writer.
                this.writer = new PrintWriter(outputStream);
            }
        }
    }

    public void trace(Object obj) {
        // The one- and two-argument overloads delegate with TraceLevel.BASIC.
        trace(obj, null, TraceLevel.BASIC);
    }

    public void trace(Object obj, Throwable th) {
        trace(obj, th, TraceLevel.BASIC);
    }

    public void trace(Object obj, TraceLevel traceLevel) {
        trace(obj, null, traceLevel);
    }

    private String buildPrefix() {
        StringBuffer stringBuffer = new StringBuffer();
        // Medium style for both date and time. A prefix looks like "[<date
        // time>][Thread id 7][name] ".
        stringBuffer.append(new StringBuffer().append("[").append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date())).append("]").toString());
        stringBuffer.append(new StringBuffer().append("[Thread id ").append(Thread.currentThread().getId()).append("]").toString());
        stringBuffer.append(new StringBuffer().append("[").append(getTraceLogName()).append("] ").toString());
        return stringBuffer.toString();
    }

    public void trace(Object obj, Throwable th, TraceLevel traceLevel) {
        synchronized (this.lock) {
            // A NONE message is never written, whatever the log's level is. Other messages pass
            // only when the log's level isFinerThan the message level and a writer exists.
            if (traceLevel != TraceLevel.NONE && getTraceLevel().isFinerThan(traceLevel) && this.writer != null) {
                // Without a log name, no prefix is written and the line starts with the message.
                if (getTraceLogName() != null) {
                    this.writer.print(buildPrefix());
                }
                // A null message prints as "null", the usual behaviour of
                // PrintWriter.println(Object).
                this.writer.println(obj);
                if (th != null) {
                    // The stack trace follows the message on the same writer and inside the same
                    // lock, so lines from other threads cannot interleave with it.
                    th.printStackTrace(this.writer);
                }
                // Flushing after each message makes the line visible at once even though
                // PrintWriter buffers.
                this.writer.flush();
            }
        }
    }

    public void entering(String className, String methodName) {
        synchronized (this.lock) {
            // Entry and exit lines are written only when the level passes isFinerThan(FINER); the
            // class part is left out when className is null.
            if (getTraceLevel().isFinerThan(TraceLevel.FINER) && this.writer != null) {
                if (getTraceLogName() != null) {
                    this.writer.print(buildPrefix());
                }
                if (className != null) {
                    this.writer.print(new StringBuffer().append("Class ").append(className).append(" ").toString());
                }
                this.writer.println(new StringBuffer().append("entering method ").append(methodName).toString());
                this.writer.flush();
            }
        }
    }

    public void entering(String className, String methodName, Object parameter) {
        synchronized (this.lock) {
            if (getTraceLevel().isFinerThan(TraceLevel.FINER) && this.writer != null) {
                if (getTraceLogName() != null) {
                    this.writer.print(buildPrefix());
                }
                if (className != null) {
                    this.writer.print(new StringBuffer().append("Class ").append(className).append(" ").toString());
                }
                // The parameter is appended on the same line, e.g. "entering method open
                // parameter=x".
                this.writer.println(new StringBuffer().append("entering method ").append(methodName).append(" parameter=").append(parameter).toString());
                this.writer.flush();
            }
        }
    }

    public void entering(String className, String methodName, Object[] parameters) {
        synchronized (this.lock) {
            if (getTraceLevel().isFinerThan(TraceLevel.FINER) && this.writer != null) {
                if (getTraceLogName() != null) {
                    this.writer.print(buildPrefix());
                }
                if (className != null) {
                    this.writer.print(new StringBuffer().append("Class ").append(className).append(" ").toString());
                }
                this.writer.println(new StringBuffer().append("entering method ").append(methodName).toString());
                if (parameters != null) {
                    // Each parameter goes on its own line, indexed from 0, e.g. "  Parameter 0:
                    // x". A null array writes only the entering line.
                    for (int i = 0; i < parameters.length; i++) {
                        this.writer.print(new StringBuffer().append("  Parameter ").append(i).append(": ").toString());
                        this.writer.println(parameters[i]);
                    }
                }
                this.writer.flush();
            }
        }
    }

    public void exiting(String className, String methodName) {
        synchronized (this.lock) {
            if (getTraceLevel().isFinerThan(TraceLevel.FINER) && this.writer != null) {
                if (getTraceLogName() != null) {
                    this.writer.print(buildPrefix());
                }
                if (className != null) {
                    this.writer.print(new StringBuffer().append("Class ").append(className).append(" ").toString());
                }
                this.writer.println(new StringBuffer().append("exiting method ").append(methodName).toString());
                this.writer.flush();
            }
        }
    }

    public void exiting(String className, String methodName, Object result) {
        synchronized (this.lock) {
            if (getTraceLevel().isFinerThan(TraceLevel.FINER) && this.writer != null) {
                if (getTraceLogName() != null) {
                    this.writer.print(buildPrefix());
                }
                if (className != null) {
                    this.writer.print(new StringBuffer().append("Class ").append(className).append(" ").toString());
                }
                // The result follows the method name after a comma, e.g. "exiting method open,
                // result=true".
                this.writer.println(new StringBuffer().append("exiting method ").append(methodName).append(", result=").append(result).toString());
                this.writer.flush();
            }
        }
    }
}
