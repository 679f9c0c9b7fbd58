package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;

import iaik.x509.X509Certificate;

import java.security.PrivateKey;

/**
 * Holds a signing key with its verification certificate and the chain of CA certificates above it,
 * as a logged-in {@link User} does. The OCSP revocation checkers sign their requests with it.
 */
public interface KeyAndCertContainer {
    PrivateKey getSigningKey() throws UserNotLoggedInException;

    X509Certificate getVerificationCertificate() throws UserNotLoggedInException;

    X509Certificate[] getCaCertificateChain() throws UserFatalException, UserNotLoggedInException;
}
