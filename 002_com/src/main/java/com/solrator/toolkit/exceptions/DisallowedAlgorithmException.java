package com.solrator.toolkit.exceptions;

/**
 * The policy does not allow the algorithm.
 */
public class DisallowedAlgorithmException extends ExceptionWithInnerException {

    public DisallowedAlgorithmException(String message) {
        super(message);
    }

    public DisallowedAlgorithmException(String message, Throwable inner) {
        super(message, inner);
    }
}
