package com.solrator.toolkit.x509;

import com.solrator.toolkit.x509.certstore.CollectionCS;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.revocation.RevocationChecker;
import com.solrator.toolkit.x509.revocation.RevocationManager;
import com.solrator.toolkit.x509.testlets.ExtensionTester;

import iaik.x509.X509Certificate;

/**
 * What the certificate and revocation stores need to know while they validate: the root of
 * trust, the store that builds chains, the revocation checking, the extension tests and the
 * client settings. {@link CertVerifier} is the implementation.
 */
public interface ValidationInfo {

    /** The certificate all chains are built up to. */
    X509Certificate getRootOfTrust();

    /** The store that builds and validates certificate chains. */
    CollectionCS getCertificateStore();

    /** The checker run on each certificate of a chain that is built. */
    RevocationChecker getRevocationChecker();

    /** The manager holding the configured revocation checkers. */
    RevocationManager getRevocationManager();

    /** The tests run on the extensions of certificates and CRLs. */
    ExtensionTester getExtensionTester();

    /** The client policy settings, or null when none were given. */
    ClientSettings getClientSettings();

    /** Whether version 1 certificates count as CA certificates. */
    boolean getForceV1CertAsCA();

    /** The directory certificates and CRLs are looked up in, or null when offline. */
    LdapDirectory getDirectory();
}
