package com.solrator.toolkit.exceptions;

/**
 * A Microsoft CryptoAPI (MSCAPI) operation failed. The system error is the Windows error code the
 * failing call reported (see com.solrator.toolkit.capi.Error), or 0 when there was none.
 */
public class CapiException extends ExceptionWithInnerException {

    private int systemError;

    public CapiException(String message) {
        super(message);
    }

    public CapiException(String message, Throwable inner) {
        super(message, inner);
        if (inner instanceof CapiException) {
            this.systemError = ((CapiException) inner).systemError;
        }
    }

    public int getSystemError() {
        return systemError;
    }
}
