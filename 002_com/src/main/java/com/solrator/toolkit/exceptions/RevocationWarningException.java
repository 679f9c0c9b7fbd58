package com.solrator.toolkit.exceptions;

/**
 * A certificate was revoked, but only after the time it was used at (for example after a time
 * stamp on a signature): the use stays valid and the revocation is reported as a warning.
 */
public class RevocationWarningException extends CertificationException {

    public RevocationWarningException(String message, RevocationException revocation) {
        super(message, revocation);
    }
}
