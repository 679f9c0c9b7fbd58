package com.solrator.toolkit.exceptions;

/**
 * A User operation failed.
 */
public class UserFailureException extends UserException {

    public UserFailureException(String message) {
        super(message);
    }
}
