package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertStore;

/**
 * Chooses which certificates of the MS-CAPI personal store take part in an identity search.
 */
public interface CapiCertFilter
{
    /**
     * @param certContext a certificate of the store
     * @param certStore the store it was read from
     * @return true when the certificate is to be considered
     */
    boolean acceptCertificate(CertContext certContext, CertStore certStore);
}
