package com.solrator.toolkit.exceptions;

/**
 * The URL names a protocol the toolkit cannot use.
 */
public class UnknownURLProtocolException extends ExceptionWithInnerException {

    public UnknownURLProtocolException(String message) {
        super(message);
    }
}
