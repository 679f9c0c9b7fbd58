package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

/**
 * The certificates the directory holds in an entry: its CA certificates and user certificates.
 * Without a directory (offline) it holds none.
 */
public class DirectoryCS extends CertificateStore {

    static final String[] ATTRIBUTES = {"cACertificate", "userCertificate"};

    final ValidationInfo info;

    public DirectoryCS(ValidationInfo info) {
        this.info = info;
    }

    public CertificateSet findCerts(Principal subject) throws CertificationException {
        LdapDirectory dir = info.getDirectory();
        if (dir == null || subject == null) {
            return null;
        }
        String dn = subject instanceof Name ? ((Name) subject).getRFC2253String() : subject.getName();
        List certs = new ArrayList();
        for (int i = 0; i < ATTRIBUTES.length; i++) {
            addCertificates(read(dir, dn, ATTRIBUTES[i]), certs);
        }
        return certs.isEmpty() ? null : new CertificateSet((X509Certificate[]) certs.toArray(new X509Certificate[0]));
    }

    /** Reads an attribute; a directory failure becomes a CertificationException caused by it. */
    static byte[][] read(LdapDirectory dir, String dn, String attribute) throws CertificationException {
        try {
            return dir.getAttr(dn, attribute);
        } catch (NamingException e) {
            throw new CertificationException("Could not read '" + attribute + "' of '" + dn + "' from the directory", e);
        }
    }

    /** Decodes each value as a certificate; values that are not certificates are skipped. */
    static void addCertificates(byte[][] values, List certs) {
        if (values == null) {
            return;
        }
        for (int i = 0; i < values.length; i++) {
            try {
                X509Certificate c = new X509Certificate(values[i]);
                if (!certs.contains(c)) {
                    certs.add(c);
                }
            } catch (Exception e) {
                // not a certificate
            }
        }
    }
}
