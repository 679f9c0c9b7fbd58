package com.solrator.toolkit.exceptions;

/**
 * A time stamp token could not be obtained or is not valid.
 */
public class TimeStampException extends ExceptionWithInnerException {

    public TimeStampException(String message) {
        super(message);
    }
}
