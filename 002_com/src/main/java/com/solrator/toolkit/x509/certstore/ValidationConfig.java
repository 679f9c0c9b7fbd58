package com.solrator.toolkit.x509.certstore;

/**
 * The configuration of a {@link CollectionCS}: the certificate stores it searches, and whether
 * it follows the AuthorityInfoAccess and SubjectInfoAccess extensions of certificates.
 */
public class ValidationConfig {

    private final CertificateStore[] stores;

    private final boolean allowAIA;

    private final boolean allowSIA;

    public ValidationConfig(CertificateStore[] stores, boolean allowAIAExtensionFollowing,
            boolean allowSIAExtensionFollowing) {
        this.stores = stores == null ? new CertificateStore[0] : stores.clone();
        this.allowAIA = allowAIAExtensionFollowing;
        this.allowSIA = allowSIAExtensionFollowing;
    }

    public CertificateStore[] getCertificateStores() {
        return stores.clone();
    }

    public boolean getAllowAIAExtensionFollowing() {
        return allowAIA;
    }

    public boolean getAllowSIAExtensionFollowing() {
        return allowSIA;
    }
}
