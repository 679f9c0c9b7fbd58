package com.solrator.toolkit.exceptions;

/**
 * The operation needs a logged-in user.
 */
public class UserNotLoggedInException extends UserException {

    public UserNotLoggedInException(String message) {
        super(message);
    }
}
