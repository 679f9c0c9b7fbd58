/*
 * Asks a group of OCSP responders in the given order, using one OCSPRevocationChecker per non-null
 * configuration. The first good answer ends the check, and a RevocationException is rethrown at
 * once. Any other CertificationException is kept while the next responder is tried. When all of
 * them fail, the last failure is thrown.
 */
package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.KeyAndCertContainer;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.x509.CertVerifier;

import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of locally configured OCSP responders (UserRevocationInfo.addOCSPGroup) that stand
 * for one another: they are asked in turn until one gives the certificate's status.
 */
public class MultiOCSPLocalRevocationChecker implements RevocationChecker {

    private final List checkers = new ArrayList();

    public MultiOCSPLocalRevocationChecker(OCSPConfiguration[] configurations, KeyAndCertContainer container,
            CertVerifier verifier) {
        // A null array or null entries just leave fewer checkers; an empty group fails every
        // check.
        for (int i = 0; configurations != null && i < configurations.length; i++) {
            if (configurations[i] != null) {
                checkers.add(new OCSPRevocationChecker(configurations[i], container, verifier));
            }
        }
    }

    public void check(X509Certificate cert, X509Certificate[] chain, int position) throws CertificationException {
        CertificationException failure = null;
        for (int i = 0; i < checkers.size(); i++) {
            try {
                ((RevocationChecker) checkers.get(i)).check(cert, chain, position);
                return;
            } catch (RevocationException re) {
                // Caught before its superclass CertificationException, so a revoked certificate is
                // never treated as a responder that could not tell.
                throw re;
            } catch (CertificationException ce) {
                failure = ce;
            }
        }
        if (failure != null) {
            throw failure;
        }
        // Reached only when no checkers exist, since otherwise a failure was recorded.
        throw new CertificationException("No OCSP responder is configured in the group");
    }

    public void check(X509Certificate[] chain) throws CertificationException {
        // A null chain checks nothing. The loop runs from the last index down to 0, from the end
        // entity toward the root under the interface's ordering, and the first exception stops it.
        for (int i = chain == null ? -1 : chain.length - 1; i >= 0; i--) {
            check(chain[i], chain, i);
        }
    }
}
