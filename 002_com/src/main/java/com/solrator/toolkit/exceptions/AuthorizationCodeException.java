package com.solrator.toolkit.exceptions;

/**
 * The authorization code (reference number and code) is not valid; a PKIX-CMP failure before anything is sent.
 */
public class AuthorizationCodeException extends EntrustPKIXCMPException {

    public AuthorizationCodeException(String message) {
        super(message);
    }
}
