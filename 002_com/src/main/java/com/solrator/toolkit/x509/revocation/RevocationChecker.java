package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.x509.X509Certificate;

/**
 * Checks whether certificates are revoked: from CRLs ({@link CollectionRS}), OCSP responders
 * ({@link OCSPRevocationChecker}) or several checkers in turn ({@link RevocationManager}).
 * Chains are ordered from the root of trust: cert[i] is signed by cert[i-1].
 */
public interface RevocationChecker {

    /** The trace log of the revocation checkers. */
    TraceLog LOG = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.revocation", "Revocation");

    /**
     * Checks one certificate.
     *
     * @param cert the certificate.
     * @param chain its chain, or null.
     * @param position the position of the certificate in the chain.
     * @exception CertificationException when the certificate is revoked (a RevocationException)
     *            or its status cannot be found.
     */
    void check(X509Certificate cert, X509Certificate[] chain, int position) throws CertificationException;

    /** Checks each certificate of a chain. */
    void check(X509Certificate[] chain) throws CertificationException;
}
