package com.solrator.toolkit.exceptions;

/**
 * The user cancelled the operation.
 */
public class UserCancelledException extends UserException {

    public UserCancelledException(String message) {
        super(message);
    }
}
