package com.solrator.toolkit.x509;

import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.x509.policies.ClientSettings;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A connection secured by SSL whose server chain is validated against given trust roots and
 * which may authenticate with client credentials.
 */
public interface LdapSSL {

    /** @return the client's certificate chain, or null when none was set. */
    X509Certificate[] getClientCredentials();

    /** @return the trust roots the server chain is validated against. */
    X509Certificate[] getTrustRoots();

    /**
     * Sets the trust roots; the last element is the root of trust of the chain verifier.
     *
     * @param settings the client settings the verifier uses, or null.
     */
    void setTrustRoots(X509Certificate[] trustRoots, ClientSettings settings)
            throws CertificateException, CertificationRootException;
}
