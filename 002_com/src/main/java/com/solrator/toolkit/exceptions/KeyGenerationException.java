package com.solrator.toolkit.exceptions;

/**
 * A key or key pair could not be generated.
 */
public class KeyGenerationException extends ExceptionWithInnerException {

    public KeyGenerationException(String message) {
        super(message);
    }

    public KeyGenerationException(String message, Throwable inner) {
        super(message, inner);
    }
}
