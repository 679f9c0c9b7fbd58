package com.solrator.toolkit.exceptions;

/**
 * Recovering the user's keys failed.
 */
public class UserRecoverException extends UserException {

    public UserRecoverException(String message) {
        super(message);
    }

    public UserRecoverException(String message, Throwable inner) {
        super(message, inner);
    }
}
