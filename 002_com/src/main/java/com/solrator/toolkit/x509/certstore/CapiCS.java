/*
 * Searches the CA, ROOT and MY system stores, in that order, for certificates whose subject equals
 * the given principal. Each store is opened, walked one context at a time and closed in a finally
 * block. A certificate found in several stores is returned once. A read or parse error in any
 * store ends the whole search with a CertificationException naming that store; with no match the
 * result is null.
 */
package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertStore;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.exceptions.CertificationException;

import iaik.x509.X509Certificate;

import java.security.Principal;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

/**
 * The certificates of the current user's MS-CAPI system stores (intermediate CAs, trusted roots
 * and the personal store), found by subject. DigitalIdentity attaches it, by name, for users read
 * from MS-CAPI.
 */
public class CapiCS extends CertificateStore {

    private static final String[] STORES = { "CA", "ROOT", "MY" };

    public CertificateSet findCerts(Principal subject) throws CertificationException {
        List found = new ArrayList();
        for (int i = 0; i < STORES.length; i++) {
            CertStore store = null;
            CertContext context = null;
            try {
                store = CertStore.openSystemStore(null, STORES[i]);
                // The context starts null for each store and each call is given the previous one;
                // a null return ends that store's walk.
                while ((context = store.enumCertificatesInStore(context)) != null) {
                    X509Certificate cert = new X509Certificate(context.getCertBytes());
                    if (cert.getSubjectDN().equals(subject) && !found.contains(cert)) {
                        found.add(cert);
                    }
                }
            } catch (CapiException e) {
                throw new CertificationException("Could not read the MSCAPI '" + STORES[i] + "' store", e);
            } catch (CertificateException e) {
                throw new CertificationException("Bad certificate in the MSCAPI '" + STORES[i] + "' store", e);
            } finally {
                // Runs on success and on error; after a full walk context is already null, so only
                // the store is closed.
                close(context, store);
            }
        }
        return found.isEmpty() ? null : new CertificateSet((X509Certificate[]) found.toArray(new X509Certificate[0]));
    }

    private static void close(CertContext context, CertStore store) {
        try {
            if (context != null) {
                context.close();
            }
            if (store != null) {
                store.close();
            }
        } catch (CapiException e) {
            // nothing more to release
        }
    }
}
