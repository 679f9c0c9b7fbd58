package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A user's cross-certificate cache (the .xcc file): certificates kept between sessions so
 * chains can be built without the directory. The file holds a DER SEQUENCE OF Certificate.
 */
public class ArchiveCertCache extends CertificateStore {

    /** Write every certificate of the cache. */
    public static final int ALL_CERTS = 0;

    /** Write only cross-certificates: CA certificates issued by another CA. */
    public static final int CROSS_CERT_ONLY = 1;

    private final Set certs = new LinkedHashSet();

    public ArchiveCertCache() {
    }

    /** Reads a cache written by {@link #write}. */
    public ArchiveCertCache(InputStream in) throws IOException, CodingException, CertificateException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            bytes.write(buf, 0, n);
        }
        if (bytes.size() == 0) {
            return;
        }
        ASN1Object seq = DerCoder.decode(bytes.toByteArray());
        for (int i = 0; i < seq.countComponents(); i++) {
            certs.add(new X509Certificate(DerCoder.encode(seq.getComponentAt(i))));
        }
    }

    public synchronized void addCertificate(X509Certificate cert) {
        if (cert != null) {
            certs.add(cert);
        }
    }

    /** Adds the certificates of the process's certificate graph (the memory cache). */
    public synchronized void addMemoryCache() {
        X509Certificate[] mem = CertificateGraph.Graph().getCertificates();
        for (int i = 0; i < mem.length; i++) {
            certs.add(mem[i]);
        }
    }

    /**
     * Writes the cache.
     *
     * @param mode {@link #CROSS_CERT_ONLY} or {@link #ALL_CERTS}.
     */
    public synchronized void write(OutputStream out, int mode) throws IOException {
        SEQUENCE seq = new SEQUENCE();
        for (Iterator it = certs.iterator(); it.hasNext();) {
            X509Certificate c = (X509Certificate) it.next();
            if (mode == CROSS_CERT_ONLY && (c.isSelfIssued() || !X509Certificate.isCertIssuingCaCert(c, false))) {
                continue;
            }
            seq.addComponent(c.toASN1Object());
        }
        out.write(DerCoder.encode(seq));
        out.flush();
    }

    public synchronized CertificateSet findCerts(Principal subject) {
        List found = new ArrayList();
        for (Iterator it = certs.iterator(); it.hasNext();) {
            X509Certificate c = (X509Certificate) it.next();
            if (c.getSubjectDN().equals(subject)) {
                found.add(c);
            }
        }
        return found.isEmpty() ? null : new CertificateSet((X509Certificate[]) found.toArray(new X509Certificate[0]));
    }
}
