package com.solrator.toolkit.credentials;

/**
 * Decides whether a certificate with its key belongs to an identity being grouped from MS-CAPI.
 */
public interface CapiIdentityFilter
{
    boolean matchIdentity(CapiIdentity identity, CapiCertificateAndKeyInfo candidate);
}
