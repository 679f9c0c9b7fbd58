package com.solrator.toolkit.exceptions;

/**
 * The authorization code (reference number and code) is not valid.
 */
public class AuthorizationCodeException extends ExceptionWithInnerException {

    public AuthorizationCodeException(String message) {
        super(message);
    }
}
