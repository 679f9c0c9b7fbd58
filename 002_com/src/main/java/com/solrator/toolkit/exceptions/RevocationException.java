package com.solrator.toolkit.exceptions;

import iaik.x509.RevokedCertificate;
import iaik.x509.X509Certificate;

import java.util.Date;

/**
 * A certificate is revoked. It names the certificate and the revocation entry found for it.
 */
public class RevocationException extends CertificationException {

    private X509Certificate certificate;

    private RevokedCertificate revokedCertificate;

    public RevocationException(String message, Exception inner, X509Certificate certificate,
                               RevokedCertificate revokedCertificate) {
        super(message, inner);
        this.certificate = certificate;
        this.revokedCertificate = revokedCertificate;
    }

    /** The revoked certificate. */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /** When the certificate was revoked, or null when the entry is unknown. */
    public Date getRevocationDate() {
        return revokedCertificate == null ? null : revokedCertificate.getRevocationDate();
    }
}
