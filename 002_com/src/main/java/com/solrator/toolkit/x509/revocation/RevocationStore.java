package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.exceptions.CertificationException;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;

import java.util.List;

/**
 * A source of CRLs searched by {@link CollectionRS}: the memory cache, the directory, HTTP
 * distribution points. A store made from a class name (see {@link CRLConfig}) has a public
 * constructor taking a ValidationInfo.
 */
public abstract class RevocationStore {

    /**
     * Finds the CRLs of a kind published under one of the names of a distribution point.
     *
     * @param found the list the CRLs found are added to (as iaik.x509.X509CRL objects).
     * @param type the kind of CRL.
     * @param names the names of the distribution point.
     * @return the name the CRLs were found under, or null when none were found.
     * @exception CertificationException when the store fails.
     */
    public abstract GeneralName getCrlsByType(List found, CRLType type, GeneralNames names) throws CertificationException;

    /** A name of the store for traces, e.g. "memory CRL cache". */
    public abstract String getName();
}
