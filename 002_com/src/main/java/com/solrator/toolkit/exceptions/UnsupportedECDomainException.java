package com.solrator.toolkit.exceptions;

/**
 * The elliptic curve domain parameters are not supported.
 */
public class UnsupportedECDomainException extends KeyGenerationException {

    public UnsupportedECDomainException(String message) {
        super(message);
    }
}
