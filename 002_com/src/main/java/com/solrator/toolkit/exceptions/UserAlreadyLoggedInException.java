package com.solrator.toolkit.exceptions;

/**
 * The user is already logged in.
 */
public class UserAlreadyLoggedInException extends UserException {

    public UserAlreadyLoggedInException(String message) {
        super(message);
    }
}
