package com.solrator.toolkit.exceptions;

/**
 * Base of the toolkit's checked exceptions: an exception that carries the exception that caused it
 * (its inner exception) and can report the messages of the whole chain.
 */
public class ExceptionWithInnerException extends Exception {

    public ExceptionWithInnerException(String message) {
        super(message);
    }

    public ExceptionWithInnerException(String message, Throwable inner) {
        super(message, inner);
    }

    /** The messages of this exception and of each inner exception, outermost first. */
    public String getMessageChain() {
        return getMessageChain(this);
    }

    /**
     * The messages of the given exception and of each exception that caused it, outermost first,
     * separated by ": ". An exception without message contributes its class name.
     */
    public static String getMessageChain(Throwable t) {
        StringBuffer sb = new StringBuffer();
        for (Throwable e = t; e != null; e = (e.getCause() == e) ? null : e.getCause()) {
            if (sb.length() > 0) {
                sb.append(": ");
            }
            sb.append(e.getMessage() != null ? e.getMessage() : e.getClass().getName());
        }
        return sb.toString();
    }
}
