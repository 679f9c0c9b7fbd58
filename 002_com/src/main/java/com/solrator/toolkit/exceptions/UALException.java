package com.solrator.toolkit.exceptions;

/**
 * The single-login (UAL) credentials cannot be read or written.
 */
public class UALException extends UserFatalException {

    public UALException(String message) {
        super(message);
    }
}
