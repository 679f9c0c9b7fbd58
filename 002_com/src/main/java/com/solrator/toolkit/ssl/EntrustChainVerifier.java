package com.solrator.toolkit.ssl;

import com.solrator.toolkit.User;
import com.solrator.toolkit.x509.CertVerifier;

import iaik.security.ssl.ChainVerifier;
import iaik.x509.X509Certificate;

import java.security.Principal;

/**
 * Checks the certificate chain an SSL peer presents with the toolkit's own certificate
 * validation: that of a logged-in User, or a CertVerifier with its trust root. The peer's
 * certificate is accepted when a valid chain leads from the trust root to it.
 */
public class EntrustChainVerifier extends ChainVerifier {

    private final CertVerifier certVerifier;
    private final X509Certificate trustRoot;
    private final User user;

    public EntrustChainVerifier(CertVerifier certVerifier, X509Certificate trustRoot) {
        this.certVerifier = certVerifier;
        this.trustRoot = trustRoot;
        this.user = null;
    }

    public EntrustChainVerifier(User user) {
        this.certVerifier = null;
        this.trustRoot = null;
        this.user = user;
    }

    /** The subject of the trust root, which a certificate request names; null if unknown. */
    @Override
    public Principal[] getTrustedPrincipalsArray() {
        try {
            X509Certificate root = user != null ? user.getCaCertificate() : trustRoot;
            return root == null ? null : new Principal[] { root.getSubjectDN() };
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean verifyChain(java.security.cert.X509Certificate[] chain, Object transport) {
        if (chain == null || chain.length == 0) {
            return false;
        }
        try {
            X509Certificate peer = chain[0] instanceof X509Certificate ? (X509Certificate) chain[0]
                    : new X509Certificate(chain[0].getEncoded());
            if (user != null) {
                user.getCertVerifier().getCertificateStore().validate(peer);
            } else {
                certVerifier.validate(peer);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
