package com.solrator.toolkit.roaming;

import com.solrator.toolkit.exceptions.ExceptionWithInnerException;

/**
 * The roaming server refused a request, or its configuration is missing or invalid.
 */
public class RoamingException extends ExceptionWithInnerException {

    public RoamingException(String message) {
        super(message);
    }

    public RoamingException(String message, Throwable inner) {
        super(message, inner);
    }
}
