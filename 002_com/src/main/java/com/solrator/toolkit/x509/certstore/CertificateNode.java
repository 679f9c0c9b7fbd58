package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.LifespanException;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.x509.X509Certificate;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A node of the {@link CertificateGraph}: a certificate, the nodes of the certificates that
 * issued it (its parents, held weakly) and the nodes of the certificates it issued (its
 * children). A node without certificate is the root node of a {@link CollectionCS}: its
 * children are that store's trusted certificates.
 */
public class CertificateNode {

    /** The certificate of this node; null for a root node. */
    public final X509Certificate certificate;

    /** The nodes this node is a parent of. */
    public final Vector children = new Vector();

    /** References to the parent nodes; a cleared reference is dropped when seen. */
    public final List parentRefs = new ArrayList();

    private final ReentrantLock parentLock = new ReentrantLock();

    private final ReentrantLock childLock = new ReentrantLock();

    public CertificateNode(X509Certificate certificate) {
        this.certificate = certificate;
    }

    /** Makes the given node a parent of this one, once. */
    public void addParent(CertificateNode parent) {
        lockParents();
        try {
            for (Iterator it = parentRefs.iterator(); it.hasNext();) {
                Object p = ((Reference) it.next()).get();
                if (p == null) {
                    it.remove();
                } else if (p == parent) {
                    return;
                }
            }
            parentRefs.add(new WeakReference(parent));
        } finally {
            unlockParents();
        }
        parent.lockChildren();
        try {
            if (!parent.children.contains(this)) {
                parent.children.addElement(this);
            }
        } finally {
            parent.unlockChildren();
        }
    }

    /** Removes the given node from the parents of this one. */
    void removeParent(CertificateNode parent) {
        lockParents();
        try {
            for (Iterator it = parentRefs.iterator(); it.hasNext();) {
                Object p = ((Reference) it.next()).get();
                if (p == null || p == parent) {
                    it.remove();
                }
            }
        } finally {
            unlockParents();
        }
        parent.lockChildren();
        try {
            parent.children.removeElement(this);
        } finally {
            parent.unlockChildren();
        }
    }

    /** The parent nodes still referenced. */
    List getParents() {
        List parents = new ArrayList();
        lockParents();
        try {
            for (Iterator it = parentRefs.iterator(); it.hasNext();) {
                Object p = ((Reference) it.next()).get();
                if (p == null) {
                    it.remove();
                } else {
                    parents.add(p);
                }
            }
        } finally {
            unlockParents();
        }
        return parents;
    }

    public void lockParents() {
        parentLock.lock();
    }

    public void unlockParents() {
        parentLock.unlock();
    }

    public void lockChildren() {
        childLock.lock();
    }

    public void unlockChildren() {
        childLock.unlock();
    }

    /** Releases the locks the current thread still holds on this node. */
    public void release() {
        while (parentLock.isHeldByCurrentThread()) {
            parentLock.unlock();
        }
        while (childLock.isHeldByCurrentThread()) {
            childLock.unlock();
        }
    }

    /**
     * Searches a chain from a node up to this (root) node: a path of parents, each certificate
     * within its validity period, whose extensions pass the tests and which is not revoked.
     *
     * @param start the node the chain ends with.
     * @param path the certificates below start already on the path (null to begin).
     * @param info the validation settings.
     * @param wanted the certificate being validated; when start issued it, the chain's extensions
     *        are tested with it below the chain.
     * @param checkedCerts certificates already found unusable in this validation.
     * @return the chain from the trusted certificate to start's certificate, or null.
     * @exception CertificationException when the only way up fails.
     */
    public X509Certificate[] findChain(CertificateNode start, List path, ValidationInfo info,
            X509Certificate wanted, Set checkedCerts) throws CertificationException {
        List upward = new ArrayList();
        if (path != null) {
            upward.addAll(path);
        }
        X509Certificate[] chain = search(start, upward, info, checkedCerts);
        if (chain != null && wanted != null && !wanted.equals(chain[chain.length - 1])) {
            // The chain is for a certificate below it: its extensions must allow that one too.
            X509Certificate[] extended = new X509Certificate[chain.length + 1];
            System.arraycopy(chain, 0, extended, 0, chain.length);
            extended[chain.length] = wanted;
            info.getExtensionTester().validate(wanted, extended);
        }
        return chain;
    }

    // upward holds the nodes below 'node', nearest last; the chain is returned root first
    private X509Certificate[] search(CertificateNode node, List upward, ValidationInfo info, Set checkedCerts)
            throws CertificationException {
        if (node == null || node.certificate == null || upward.contains(node)) {
            return null;
        }
        if (checkedCerts.contains(node.certificate)) {
            return null;
        }
        try {
            node.certificate.checkValidity();
        } catch (CertificateExpiredException e) {
            checkedCerts.add(node.certificate);
            throw new LifespanException("certificate expired on " + node.certificate.getNotAfter(), e);
        } catch (CertificateNotYetValidException e) {
            checkedCerts.add(node.certificate);
            throw new LifespanException("certificate not valid until " + node.certificate.getNotBefore(), e);
        }
        List parents = node.getParents();
        if (parents.contains(this)) {
            // A trusted certificate: the chain starts here; test what lies below it.
            X509Certificate[] chain = new X509Certificate[upward.size() + 1];
            chain[0] = node.certificate;
            for (int i = 0; i < upward.size(); i++) {
                chain[i + 1] = ((CertificateNode) upward.get(upward.size() - 1 - i)).certificate;
            }
            for (int i = 1; i < chain.length; i++) {
                X509Certificate[] prefix = new X509Certificate[i + 1];
                System.arraycopy(chain, 0, prefix, 0, i + 1);
                info.getExtensionTester().validate(chain[i], prefix);
                info.getRevocationChecker().check(chain[i], prefix, i);
            }
            return chain;
        }
        CertificationException failure = null;
        upward.add(node);
        try {
            for (Iterator it = parents.iterator(); it.hasNext();) {
                CertificateNode parent = (CertificateNode) it.next();
                try {
                    X509Certificate[] chain = search(parent, upward, info, checkedCerts);
                    if (chain != null) {
                        return chain;
                    }
                } catch (CertificationException e) {
                    failure = e;
                }
            }
        } finally {
            upward.remove(upward.size() - 1);
        }
        if (failure != null && parents.size() == 1) {
            throw failure;
        }
        return null;
    }

    /** A short description of a certificate for traces. */
    public static String describe(X509Certificate cert) {
        if (cert == null) {
            return "(no certificate)";
        }
        return "certificate with subject '" + cert.getSubjectDN() + "', issuer '" + cert.getIssuerDN()
                + "' and serial number " + cert.getSerialNumber();
    }

    public String toString() {
        return certificate == null ? "root node" : describe(certificate);
    }
}
