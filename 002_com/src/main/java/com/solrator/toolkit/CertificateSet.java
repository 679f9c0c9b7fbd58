package com.solrator.toolkit;

import iaik.x509.X509Certificate;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A set of X.509 certificates, each held once, in the order they were added. The certificate
 * stores answer their look-ups with it.
 */
public class CertificateSet {
    private static final String ELEMENT_CLASS = "iaik.x509.X509Certificate";

    private final Class elementClass;
    private final Vector certificates = new Vector();

    /**
     * Creates an empty set.
     * @exception ClassNotFoundException the certificate class cannot be loaded
     */
    public CertificateSet() throws ClassNotFoundException {
        elementClass = Class.forName(ELEMENT_CLASS);
    }

    /** Creates a set of the given certificates (<code>null</code> entries are skipped). */
    public CertificateSet(X509Certificate[] certs) {
        elementClass = X509Certificate.class;
        if (certs != null) {
            for (int i = 0; i < certs.length; i++) {
                if (certs[i] != null) addElement(certs[i]);
            }
        }
    }

    /** Adds the certificate unless an equal one is already held. */
    public synchronized void addElement(X509Certificate cert) {
        if (cert == null) throw new IllegalArgumentException("'cert' cannot be null");
        if (!elementClass.isInstance(cert)) throw new IllegalArgumentException("Not a " + elementClass.getName());
        if (!certificates.contains(cert)) certificates.addElement(cert);
    }

    public synchronized Enumeration elements() {
        return ((Vector) certificates.clone()).elements();
    }

    public synchronized X509Certificate[] getCertificates() {
        X509Certificate[] result = new X509Certificate[certificates.size()];
        certificates.copyInto(result);
        return result;
    }

    public synchronized int size() {
        return certificates.size();
    }

    /** A new set holding the certificates of this set and of the other one. */
    public CertificateSet union(CertificateSet other) {
        CertificateSet result = new CertificateSet(getCertificates());
        if (other != null) {
            X509Certificate[] more = other.getCertificates();
            for (int i = 0; i < more.length; i++) result.addElement(more[i]);
        }
        return result;
    }

    /** Joins two sets, either of which may be <code>null</code>; <code>null</code> if both are. */
    public static CertificateSet joinsets(CertificateSet first, CertificateSet second) {
        if (first == null) return second;
        if (second == null) return first;
        return first.union(second);
    }
}
