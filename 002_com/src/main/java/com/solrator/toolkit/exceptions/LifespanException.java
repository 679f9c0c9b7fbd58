package com.solrator.toolkit.exceptions;

/**
 * A certificate is expired or not yet valid.
 */
public class LifespanException extends CertificationException {

    public LifespanException(String message) {
        super(message);
    }

    public LifespanException(String message, Throwable inner) {
        super(message, inner);
    }
}
