package com.solrator.toolkit.exceptions;

/**
 * The root of trust is missing or is not valid.
 */
public class CertificationRootException extends CertificationException {

    public CertificationRootException(String message) {
        super(message);
    }
}
