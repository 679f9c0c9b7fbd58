package com.solrator.toolkit.exceptions;

/**
 * The password given does not open the credentials, or breaks the password rules.
 */
public class UserBadPasswordException extends UserException {

    public UserBadPasswordException(String message) {
        super(message);
    }
}
