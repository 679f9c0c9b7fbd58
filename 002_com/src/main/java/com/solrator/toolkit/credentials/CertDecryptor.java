package com.solrator.toolkit.credentials;

import iaik.x509.X509Certificate;

import java.security.PrivateKey;

/**
 * Receives what a PKIX-CMP EncryptedValue decrypts to: a private key when one is expected,
 * otherwise a certificate; and, when asked to retain it, the symmetric key that protected it,
 * which then serves as the transaction's protection key.
 */
final class CertDecryptor {
    private final boolean privateKeyExpected;
    private final boolean symmetricKeyRetained;
    private PrivateKey privateKey;
    private X509Certificate certificate;
    private byte[] symmetricKey;

    CertDecryptor(boolean privateKeyExpected, boolean symmetricKeyRetained) {
        this.privateKeyExpected = privateKeyExpected;
        this.symmetricKeyRetained = symmetricKeyRetained;
    }

    boolean isPrivateKeyExpected() {
        return privateKeyExpected;
    }

    boolean isSymmetricKeyRetained() {
        return symmetricKeyRetained;
    }

    void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    PrivateKey getPrivateKey() {
        return privateKey;
    }

    void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    X509Certificate getCertificate() {
        return certificate;
    }

    void setSymmetricKey(byte[] symmetricKey) {
        this.symmetricKey = symmetricKey;
    }

    /** The retained symmetric key, or <code>null</code>. */
    byte[] getProtectionKey() {
        return symmetricKey;
    }
}
