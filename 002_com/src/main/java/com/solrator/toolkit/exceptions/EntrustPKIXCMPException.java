package com.solrator.toolkit.exceptions;

/**
 * A PKIX-CMP exchange with the CA (the Security Manager) failed. An exception built from an error
 * the Security Manager itself reported (an ErrorMsgContent in its response), or from a refusal
 * because the user is disabled, says so; an exception wrapping such a one reports the same.
 */
public class EntrustPKIXCMPException extends ExceptionWithInnerException {

    private boolean securityManagerError;

    private boolean disabledUser;

    public EntrustPKIXCMPException(String message) {
        super(message);
    }

    public EntrustPKIXCMPException(String message, Throwable inner) {
        super(message, inner);
        if (inner instanceof EntrustPKIXCMPException) {
            this.securityManagerError = ((EntrustPKIXCMPException) inner).securityManagerError;
            this.disabledUser = ((EntrustPKIXCMPException) inner).disabledUser;
        }
    }

    /** An error the Security Manager itself reported in its response. */
    public EntrustPKIXCMPException(String message, com.solrator.toolkit.asn1.cmpv1.ErrorMsgContent errorMsgContent) {
        super(message);
        this.securityManagerError = true;
    }

    public boolean causedBySecurityManagerError() {
        return securityManagerError;
    }

    public boolean causedByDisabledUser() {
        return disabledUser;
    }
}
