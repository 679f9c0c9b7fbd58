package com.solrator.toolkit.exceptions;

/**
 * Recovering the user's keys failed; a fatal failure of the user's digital identity.
 */
public class UserRecoverException extends UserFatalException {

    public UserRecoverException(String message) {
        super(message);
    }

    public UserRecoverException(String message, Throwable inner) {
        super(message, inner);
    }
}
