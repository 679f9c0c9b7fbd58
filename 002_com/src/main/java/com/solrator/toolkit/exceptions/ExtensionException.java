package com.solrator.toolkit.exceptions;

/**
 * A certificate extension breaks the validation rules.
 */
public class ExtensionException extends CertificationException {

    public ExtensionException(String message) {
        super(message);
    }
}
