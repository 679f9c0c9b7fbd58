package com.solrator.toolkit.exceptions;

/**
 * A User operation failed and cannot be retried as it stands.
 */
public class UserFatalException extends UserException {

    public UserFatalException(String message) {
        super(message);
    }

    public UserFatalException(String message, Throwable inner) {
        super(message, inner);
    }
}
