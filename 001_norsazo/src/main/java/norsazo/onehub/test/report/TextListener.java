package norsazo.onehub.test.report;

import java.io.PrintStream;

/**
 * Prints a dot per test, the failures with their traces and the run time, as the JUnit text
 * runner does.
 */
public class TextListener extends org.junit.internal.TextListener {

    public TextListener(PrintStream writer) {
        super(writer);
    }
}
