package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.asn1.ObjectID;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Tests the extensions of the certificates of a chain and of CRLs: the issuers' basic
 * constraints and key usage, and that every critical extension is one the toolkit processes or
 * one a registered {@link ExtensionTestlet} tests.
 */
public class ExtensionTester {

    /** Certificate extensions processed by the toolkit itself. */
    private static final Set KNOWN_CERT_EXTENSIONS = new HashSet(Arrays.asList(new String[]{
        "2.5.29.14", "2.5.29.15", "2.5.29.16", "2.5.29.17", "2.5.29.18", "2.5.29.19",
        "2.5.29.31", "2.5.29.32", "2.5.29.35", "2.5.29.37", "2.5.29.46",
        "1.3.6.1.5.5.7.1.1", "1.3.6.1.5.5.7.1.11", "1.3.6.1.5.5.7.1.3"}));

    /** CRL extensions processed by the toolkit itself. */
    private static final Set KNOWN_CRL_EXTENSIONS = new HashSet(Arrays.asList(new String[]{
        "2.5.29.20", "2.5.29.27", "2.5.29.28", "2.5.29.35", "2.5.29.46", "2.5.29.18"}));

    /** Registered testlets by object identifier string. */
    private final Hashtable testlets = new Hashtable();

    /**
     * Registers a testlet for an extension; a later registration for the same oid replaces it.
     */
    public void addTestlet(ExtensionTestlet testlet, ObjectID oid) {
        testlets.put(oid.getID(), testlet);
    }

    /**
     * Tests a certificate as the last element of its chain.
     *
     * @param cert the certificate to test.
     * @param chain its chain, from the root of trust to the certificate.
     * @exception ExtensionException when an extension does not allow the chain.
     */
    public void validate(X509Certificate cert, X509Certificate[] chain) throws ExtensionException {
        // The issuer is the element before the certificate in the chain.
        int pos = indexOf(chain, cert);
        if (pos > 0) {
            X509Certificate issuer = chain[pos - 1];
            KeyUsage ku = issuer.getKeyUsageExtension();
            if (ku != null && !ku.isSet(KeyUsage.keyCertSign)) {
                throw new ExtensionException("The issuer certificate '" + issuer.getSubjectDN()
                        + "' may not sign certificates (key usage)");
            }
            // Every CA above the certificate limits the CA certificates below it.
            for (int i = 0; i < pos; i++) {
                int pathLen = chain[i].getBasicConstraints();
                int below = 0;
                for (int j = i + 1; j < pos; j++) {
                    if (!chain[j].isSelfIssued()) {
                        below++;
                    }
                }
                if (pathLen >= 0 && pathLen != Integer.MAX_VALUE && below > pathLen) {
                    throw new ExtensionException("The path length constraint of '" + chain[i].getSubjectDN()
                            + "' is exceeded");
                }
            }
        }
        testCritical(cert.getCriticalExtensionOIDs(), KNOWN_CERT_EXTENSIONS, "certificate");
        Set present = new HashSet();
        if (cert.getCriticalExtensionOIDs() != null) {
            present.addAll(cert.getCriticalExtensionOIDs());
        }
        if (cert.getNonCriticalExtensionOIDs() != null) {
            present.addAll(cert.getNonCriticalExtensionOIDs());
        }
        for (Iterator it = present.iterator(); it.hasNext();) {
            ExtensionTestlet testlet = (ExtensionTestlet) testlets.get(it.next());
            if (testlet != null) {
                testlet.test(cert, chain);
            }
        }
    }

    /**
     * Tests a CRL with the certificate of its issuer: the issuer must be allowed to sign CRLs and
     * the CRL may hold no critical extension the toolkit does not process.
     */
    public void validate(X509CRL crl, X509Certificate issuer) throws ExtensionException {
        if (issuer != null) {
            KeyUsage ku = issuer.getKeyUsageExtension();
            if (ku != null && !ku.isSet(KeyUsage.cRLSign)) {
                throw new ExtensionException("The CRL issuer '" + issuer.getSubjectDN() + "' may not sign CRLs (key usage)");
            }
        }
        testCritical(crl.getCriticalExtensionOIDs(), KNOWN_CRL_EXTENSIONS, "CRL");
    }

    private void testCritical(Set critical, Set known, String what) throws ExtensionException {
        if (critical == null) {
            return;
        }
        for (Iterator it = critical.iterator(); it.hasNext();) {
            String oid = (String) it.next();
            if (!known.contains(oid) && !testlets.containsKey(oid)) {
                throw new ExtensionException("The " + what + " contains the unsupported critical extension " + oid);
            }
        }
    }

    private static int indexOf(X509Certificate[] chain, X509Certificate cert) {
        if (chain == null) {
            return -1;
        }
        for (int i = chain.length - 1; i >= 0; i--) {
            if (cert.equals(chain[i])) {
                return i;
            }
        }
        return -1;
    }
}
