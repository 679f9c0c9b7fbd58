package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.exceptions.CertificationException;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;

import java.security.Principal;

/**
 * A source of certificates looked up by subject name: the certificate graph, the directory,
 * cross-certificate caches, HTTP locations. {@link CollectionCS} queries a list of them while it
 * builds certificate chains.
 */
public abstract class CertificateStore {

    /**
     * Finds the certificates whose subject is the given name.
     *
     * @return the certificates found, or null when there are none.
     * @exception CertificationException when the store cannot be searched.
     */
    public abstract CertificateSet findCerts(Principal subject) throws CertificationException;

    /**
     * Finds the certificates at a location named by a general name. This store answers
     * directory names; other kinds of names give null.
     */
    public CertificateSet findCerts(GeneralName location) throws CertificationException {
        if (location != null && location.getType() == GeneralName.directoryName
                && location.getName() instanceof Name) {
            return findCerts((Name) location.getName());
        }
        return null;
    }

    /**
     * Finds the certificates whose subject is the given name, as {@link #findCerts(Principal)},
     * but a store that cannot be searched counts as holding none.
     *
     * @return the certificates found, or null.
     */
    public CertificateSet find(Principal subject) {
        try {
            CertificateSet set = findCerts(subject);
            return set == null || set.size() == 0 ? null : set;
        } catch (CertificationException e) {
            return null;
        }
    }
}
