/*
 * Fetches certificates from an HTTP or HTTPS URI general name, parsing the response with the JDK's
 * X.509 certificate factory and rewrapping each one as an IAIK certificate. Lookup by subject
 * always gives null, so only the location overload can return certificates. Other name types,
 * other schemes and empty responses also give null. Any connection, read or parse failure becomes
 * a CertificationException naming the URI.
 */
package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.GeneralName;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The certificates at an HTTP location named by a certificate's AuthorityInfoAccess or
 * SubjectInfoAccess extension: one DER certificate or a PKCS#7 certificates-only message.
 * It cannot be searched by subject name.
 */
public class HTTPCS extends CertificateStore {

    /**
     * Ten seconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 10000;

    public HTTPCS(ValidationInfo info) {
    }

    public CertificateSet findCerts(Principal subject) {
        return null;
    }

    public CertificateSet findCerts(GeneralName location) throws CertificationException {
        if (location == null || location.getType() != GeneralName.uniformResourceIdentifier) {
            return null;
        }
        String uri = String.valueOf(location.getName());
        if (!uri.regionMatches(true, 0, "http:", 0, 5) && !uri.regionMatches(true, 0, "https:", 0, 6)) {
            return null;
        }
        try {
            URLConnection con = new URL(uri).openConnection();
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);
            List certs = new ArrayList();
            InputStream in = con.getInputStream();
            try {
                Collection found = CertificateFactory.getInstance("X.509").generateCertificates(in);
                for (Iterator it = found.iterator(); it.hasNext();) {
                    // Re-encoding turns the JDK certificate into the IAIK type that CertificateSet
                    // is built from.
                    certs.add(new X509Certificate(((Certificate) it.next()).getEncoded()));
                }
            } finally {
                // Closing in finally frees the stream even when parsing throws.
                in.close();
            }
            return certs.isEmpty() ? null : new CertificateSet((X509Certificate[]) certs.toArray(new X509Certificate[0]));
        } catch (Exception e) {
            throw new CertificationException("Could not read certificates from '" + uri + "'", e);
        }
    }
}
