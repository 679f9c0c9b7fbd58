package com.solrator.toolkit.x509;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.naming.NamingException;

/**
 * A directory the toolkit reads entries from: certificates, cross-certificates and CRLs
 * of a distinguished name.
 */
public interface LdapDirectory {

    /**
     * Reads the values of one attribute of a directory entry.
     *
     * @param dn the distinguished name of the entry (RFC 2253).
     * @param attribute the attribute name, e.g. "userCertificate" or "certificateRevocationList".
     * @return the attribute values, or null when the entry or attribute is absent.
     * @throws NamingException when the directory cannot be read.
     */
    byte[][] getAttr(String dn, String attribute) throws NamingException;

    /** @return true if a connection with the directory can be made. */
    boolean isAvailable();

    /** Sets the certificate, its CA certificate and key the client authenticates with. */
    void setClientCredentials(X509Certificate clientCert, X509Certificate caCert, PrivateKey clientPrivateKey);
}
