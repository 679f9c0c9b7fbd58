/*
 * Drives a trace log from TraceLogFactory through several levels while capturing its output in
 * memory. It checks which messages appear at NONE, FINE and FINEST, and how entering, exiting and
 * exception traces are written. It also checks that removing the stream stops all output without
 * an error.
 */
package com.solrator.toolkit.tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class OutputStreamTraceLogTest {

    @Test
    public void writesMessagesUpToItsLevelAndFiltersFinerOnes() throws Exception {
        TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("test.tracing", "TraceTest");
        // The factory returns the same instance for the same package name whatever the second
        // argument, so the log keeps the TraceTest tag from the first call, as the "[TraceTest]
        // basic line" check shows.
        assertSame(log, TraceLogFactory.getInstance().getTraceLogInstance("test.tracing", "other"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((OutputStreamTraceLog) log).setStream(out);

        // At the starting level, NONE, this message is dropped; the assertion on "silent" confirms
        // it.
        log.trace("silent at NONE");
        log.setTraceLevel(TraceLevel.FINE);
        // A message without a level shows up at FINE, as does the explicit FINE one; the FINEST
        // one is filtered out.
        log.trace("basic line");
        log.trace("fine line", TraceLevel.FINE);
        log.trace("finest line", TraceLevel.FINEST);
        // Entering traces are not written at FINE; they appear only once the level is raised to
        // FINEST below.
        log.entering("Cls", "m");
        // The exception is written with its class name and message, and at BASIC it passes the
        // FINE level.
        log.trace("failure", new IllegalStateException("boom"), TraceLevel.BASIC);

        String text = out.toString("UTF-8");
        assertFalse(text.contains("silent"));
        assertTrue(text.contains("[TraceTest] basic line"));
        assertTrue(text.contains("fine line"));
        assertFalse(text.contains("finest line"));
        assertFalse(text.contains("entering method"));
        assertTrue(text.contains("java.lang.IllegalStateException: boom"));
        assertTrue(log.isFineTraceEnabled());
        assertFalse(log.isFinerTraceEnabled());

        log.setTraceLevel(TraceLevel.FINEST);
        // At FINEST each parameter is listed under the entering line as "  Parameter 0: a",
        // counting from 0.
        log.entering("Cls", "m", new Object[] {"a"});
        // A null class and a null result are both accepted; the result is printed as
        // "result=null".
        log.exiting(null, "m", null);
        text = out.toString("UTF-8");
        assertTrue(text.contains("Class Cls entering method m"));
        assertTrue(text.contains("  Parameter 0: a"));
        assertTrue(text.contains("exiting method m, result=null"));

        ((OutputStreamTraceLog) log).setStream(null);
        // With the stream set to null the trace call neither writes nor throws, so the captured
        // text stays as it was.
        log.trace("after stream removed");
        assertEquals(text, out.toString("UTF-8"));
    }
}
