package com.solrator.toolkit.exceptions;

/**
 * A certificate is not valid, or could not be validated.
 */
public class CertificationException extends ExceptionWithInnerException {

    public CertificationException(String message) {
        super(message);
    }

    public CertificationException(String message, Throwable inner) {
        super(message, inner);
    }
}
