package com.solrator.toolkit.exceptions;

/**
 * Base of the exceptions a User operation reports.
 */
public class UserException extends ExceptionWithInnerException {

    public UserException(String message) {
        super(message);
    }

    public UserException(String message, Throwable inner) {
        super(message, inner);
    }
}
