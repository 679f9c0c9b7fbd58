package com.solrator.toolkit.x509;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.x509.certstore.CollectionCS;
import com.solrator.toolkit.x509.certstore.ValidationConfig;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.revocation.CollectionRS;
import com.solrator.toolkit.x509.revocation.RevocationChecker;
import com.solrator.toolkit.x509.revocation.RevocationManager;
import com.solrator.toolkit.x509.testlets.ExtensionTester;

import iaik.x509.X509Certificate;

/**
 * Validates certificates: builds a chain from a certificate up to a trusted certificate
 * ({@link CollectionCS}), tests the extensions of each certificate ({@link ExtensionTester}) and
 * checks that none is revoked (the {@link RevocationManager} made from the
 * {@link UserRevocationInfo}, or the CRL store {@link CollectionRS} alone).
 */
public class CertVerifier implements ValidationInfo {

    /** The system property making version 1 certificates count as CA certificates. */
    static final String FORCE_V1_PROPERTY = "com.solrator.toolkit.x509.CertVerifier.forceV1CertsAsCA";

    private final X509Certificate rootOfTrust;

    private final ClientSettings clientSettings;

    private final boolean forceV1CertAsCA;

    private LdapDirectory directory;

    private final ExtensionTester extensionTester;

    private final CollectionCS certificateStore;

    private final CollectionRS revocationStore;

    private final RevocationManager revocationManager;

    /**
     * @param rootOfTrust the trusted certificate chains are built up to.
     * @param directory the directory certificates and CRLs are looked up in, or null (offline).
     * @param settings the client policy settings, or null.
     * @param revocationInfo the revocation configuration, or null for CRL checking alone.
     */
    public CertVerifier(X509Certificate rootOfTrust, LdapDirectory directory, ClientSettings settings,
            UserRevocationInfo revocationInfo) {
        if (rootOfTrust == null) {
            throw new NullPointerException("A root of trust is required");
        }
        this.rootOfTrust = rootOfTrust;
        this.directory = directory;
        this.clientSettings = settings;
        this.forceV1CertAsCA = readForceV1CertsAsCAUsage();
        this.extensionTester = new ExtensionTester();
        this.certificateStore = new CollectionCS(this);
        this.revocationStore = new CollectionRS(this);
        // CRLs are required when there is a directory to fetch them from.
        this.revocationStore.requireCRL(directory != null);
        RevocationManager manager = revocationInfo == null ? null : revocationInfo.createRevocationManager(this);
        if (manager == null) {
            manager = new RevocationManager(this);
            manager.addRevocationChecker(revocationStore);
        }
        this.revocationManager = manager;
    }

    public CertVerifier(X509Certificate rootOfTrust, LdapDirectory directory, ClientSettings settings) {
        this(rootOfTrust, directory, settings, null);
    }

    /**
     * @param trustRoots the trusted certificates; the last one is the root of trust.
     */
    public CertVerifier(X509Certificate[] trustRoots, LdapDirectory directory, ClientSettings settings,
            UserRevocationInfo revocationInfo) {
        this(trustRoots[trustRoots.length - 1], directory, settings, revocationInfo);
        X509Certificate[] others = new X509Certificate[trustRoots.length - 1];
        System.arraycopy(trustRoots, 0, others, 0, others.length);
        certificateStore.addTrustedCertificates(others);
    }

    public CertVerifier(X509Certificate[] trustRoots, LdapDirectory directory, ClientSettings settings) {
        this(trustRoots, directory, settings, null);
    }

    /**
     * Whether version 1 certificates count as CA certificates by default: the system property
     * com.solrator.toolkit.x509.CertVerifier.forceV1CertsAsCA set to "true".
     */
    public static boolean readForceV1CertsAsCAUsage() {
        return "true".equalsIgnoreCase(System.getProperty(FORCE_V1_PROPERTY));
    }

    /**
     * Validates a certificate.
     *
     * @return the chain from the root of trust to the certificate.
     * @exception CertificationException when no valid chain is found or a certificate is revoked.
     */
    public X509Certificate[] validate(X509Certificate cert) throws CertificationException {
        return certificateStore.validate(cert);
    }

    /** Sets the directory; null means offline. */
    public void setDirectory(LdapDirectory directory) {
        this.directory = directory;
    }

    public LdapDirectory getDirectory() {
        return directory;
    }

    /** Configures the certificate stores and extension following of the certificate store. */
    public void setValidationConfig(ValidationConfig config) {
        certificateStore.setValidationConfig(config);
    }

    public X509Certificate getRootOfTrust() {
        return rootOfTrust;
    }

    public CollectionCS getCertificateStore() {
        return certificateStore;
    }

    public CollectionRS getRevocationStore() {
        return revocationStore;
    }

    public RevocationManager getRevocationManager() {
        return revocationManager;
    }

    public RevocationChecker getRevocationChecker() {
        return revocationManager;
    }

    public ExtensionTester getExtensionTester() {
        return extensionTester;
    }

    public ClientSettings getClientSettings() {
        return clientSettings;
    }

    public boolean getForceV1CertAsCA() {
        return forceV1CertAsCA;
    }
}
