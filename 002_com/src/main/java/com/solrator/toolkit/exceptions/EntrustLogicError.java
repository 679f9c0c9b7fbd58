package com.solrator.toolkit.exceptions;

/**
 * An internal state the toolkit's logic should never reach.
 */
public class EntrustLogicError extends RuntimeException {

    public EntrustLogicError() {
        super();
    }

    public EntrustLogicError(String message) {
        super(message);
    }
}
