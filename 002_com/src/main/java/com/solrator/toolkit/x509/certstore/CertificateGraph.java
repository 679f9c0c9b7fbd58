package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;

import iaik.x509.X509Certificate;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The certificates known to the toolkit, shared by every {@link CollectionCS} of the process
 * (see {@link #Graph()}), with an edge from each certificate to each certificate that issued it:
 * the issuer's subject is the certificate's issuer and the issuer's key verifies the
 * certificate's signature.
 */
public class CertificateGraph extends CertificateStore {

    private static final CertificateGraph GRAPH = new CertificateGraph();

    /** Nodes by certificate, in the order they were added. */
    private final Map nodes = new LinkedHashMap();

    /** Lists of nodes by subject name. */
    private final Map bySubject = new HashMap();

    /** The graph shared by the process. */
    public static CertificateGraph Graph() {
        return GRAPH;
    }

    /**
     * Adds a certificate and connects it with the certificates it issued and that issued it.
     *
     * @param cert the certificate.
     * @param connect whether to connect the edges of the node.
     * @return false if the certificate could not be added (null or unreadable), true otherwise,
     *         also when it was already in the graph.
     */
    public synchronized boolean addNode(X509Certificate cert, boolean connect) {
        if (cert == null) {
            return false;
        }
        try {
            if (cert.getSubjectDN() == null || cert.getIssuerDN() == null || cert.getPublicKey() == null) {
                return false;
            }
        } catch (RuntimeException e) {
            return false;
        }
        if (nodes.containsKey(cert)) {
            return true;
        }
        CertificateNode node = new CertificateNode(cert);
        nodes.put(cert, node);
        List same = (List) bySubject.get(cert.getSubjectDN());
        if (same == null) {
            same = new ArrayList();
            bySubject.put(cert.getSubjectDN(), same);
        }
        same.add(node);
        if (connect) {
            for (Iterator it = new ArrayList(nodes.values()).iterator(); it.hasNext();) {
                CertificateNode other = (CertificateNode) it.next();
                if (other == node) {
                    continue;
                }
                if (issued(other.certificate, cert)) {
                    node.addParent(other);
                }
                if (issued(cert, other.certificate)) {
                    other.addParent(node);
                }
            }
        }
        return true;
    }

    /**
     * Adds a certificate and connects it.
     *
     * @return true if the certificate was new to the graph.
     */
    public synchronized boolean addCertificate(X509Certificate cert) {
        if (cert == null || nodes.containsKey(cert)) {
            return false;
        }
        return addNode(cert, true);
    }

    /** Removes a certificate and its edges. */
    public synchronized void removeCertificate(X509Certificate cert) {
        CertificateNode node = (CertificateNode) nodes.remove(cert);
        if (node == null) {
            return;
        }
        List same = (List) bySubject.get(cert.getSubjectDN());
        if (same != null) {
            same.remove(node);
            if (same.isEmpty()) {
                bySubject.remove(cert.getSubjectDN());
            }
        }
        for (Iterator it = node.getParents().iterator(); it.hasNext();) {
            node.removeParent((CertificateNode) it.next());
        }
        node.lockChildren();
        CertificateNode[] children;
        try {
            children = (CertificateNode[]) node.children.toArray(new CertificateNode[0]);
        } finally {
            node.unlockChildren();
        }
        for (int i = 0; i < children.length; i++) {
            children[i].removeParent(node);
        }
    }

    /** @return the node of the certificate, or null when it is not in the graph. */
    public synchronized CertificateNode getNode(X509Certificate cert) {
        return cert == null ? null : (CertificateNode) nodes.get(cert);
    }

    /**
     * The nodes of the certificates in the graph that issued a certificate (which need not be
     * in the graph itself).
     */
    public synchronized List getIssuerNodes(X509Certificate cert) {
        List issuers = new ArrayList();
        List candidates = (List) bySubject.get(cert.getIssuerDN());
        if (candidates != null) {
            for (Iterator it = candidates.iterator(); it.hasNext();) {
                CertificateNode n = (CertificateNode) it.next();
                if (!n.certificate.equals(cert) && issued(n.certificate, cert)) {
                    issuers.add(n);
                }
            }
        }
        return issuers;
    }

    /** @return the certificates in the graph with the given subject, or null when there are none. */
    public synchronized CertificateSet findCerts(Principal subject) {
        List same = (List) bySubject.get(subject);
        if (same == null || same.isEmpty()) {
            return null;
        }
        X509Certificate[] certs = new X509Certificate[same.size()];
        for (int i = 0; i < certs.length; i++) {
            certs[i] = ((CertificateNode) same.get(i)).certificate;
        }
        return new CertificateSet(certs);
    }

    /** @return every certificate in the graph. */
    public synchronized X509Certificate[] getCertificates() {
        return (X509Certificate[]) nodes.keySet().toArray(new X509Certificate[0]);
    }

    /** Whether issuer's subject is cert's issuer and issuer's key verifies cert's signature. */
    private static boolean issued(X509Certificate issuer, X509Certificate cert) {
        if (!issuer.getSubjectDN().equals(cert.getIssuerDN())) {
            return false;
        }
        try {
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
