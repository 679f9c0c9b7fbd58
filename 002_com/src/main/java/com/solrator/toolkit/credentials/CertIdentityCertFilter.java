package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertFindType;
import com.solrator.toolkit.capi.CertStore;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.exceptions.CapiException;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.Principal;
import java.security.cert.CertificateException;
import java.util.Arrays;

/**
 * A filter which accepts a certificate within a certificate store if it matches a caller-specified
 * Subject DN or key container.
 * <p>
 */
public class CertIdentityCertFilter implements CapiCertFilter
{
    /**
     * At most one of these is set by the constructors. If both stay null, acceptCertificate
     * rejects every certificate.
     */
    private Principal subjectDN;
    private CapiContainerName containerName;

    /**
     * Create a filter which accepts a certificate if it's Subject DN matches the Subject DN of
     * the caller-specified certificate.
     *
     * @param cert the Subject DN will match the Subject DN contained in this certificate.
     * @throws com.solrator.toolkit.exceptions.CapiException if the Subject DN is null
     */
    public CertIdentityCertFilter(X509Certificate cert)
        throws CapiException
    {
        // cert must not be null; a null Subject DN is rejected by the constructor called here.
        this(cert.getSubjectDN());
    }

    /**
     * Create a filter which accepts a certificate if it's Subject DN matches the
     * caller-specified Subject DN.
     *
     * @param subjectDN the Subject DN to be used in the filter
     * @throws com.solrator.toolkit.exceptions.CapiException if caller specifies null
     */
    public CertIdentityCertFilter(Principal subjectDN)
        throws CapiException
    {
        if (subjectDN == null) {
            throw new CapiException("The specified Subject DN may not be null");
        }
        this.subjectDN = subjectDN;
    }

    /**
     * Create a filter which accepts a certificate if its key container matches that of the specified CertContext.
     *
     * @param certContext the CertContext to be used in the filter
     * @throws com.solrator.toolkit.exceptions.CapiException if the certificate information cannot be read
     */
    public CertIdentityCertFilter(CertContext certContext)
        throws CapiException
    {
        // Throws if the certificate cannot be parsed or has an unsupported key. With no
        // key-provider info, containerName stays null and the filter accepts nothing.
        loadContainerName(certContext);
    }

    /**
     * Create a filter which accepts a certificate if it's container matches the
     * container specified.
     *
     * @param containerName the CapiContainerName to be used in the filter
     * @throws com.solrator.toolkit.exceptions.CapiException if caller specifies null
     */
    public CertIdentityCertFilter(CapiContainerName containerName)
        throws CapiException
    {
        if (containerName == null) {
            throw new CapiException("The specified CapiContainerName may not be null");
        }
        this.containerName = containerName;
    }

    /**
     * Create a filter which accepts a certificate only if its key container matches that of
     * the certificate in the store with the given fingerprint.
     *
     * @param digestAlgID the digest algorithm of the fingerprint
     * @param digestValue the fingerprint value
     * @throws com.solrator.toolkit.exceptions.CapiException if caller specifies null or no matching certificate is found
     */
    public CertIdentityCertFilter(AlgorithmID digestAlgID, byte[] digestValue)
        throws CapiException
    {
        if ((digestAlgID == null) || (digestValue == null)) {
            throw new CapiException("DigestAlgID or digestValue cannot be null");
        }
        CertContext currentContext = null;
        CertStore certStore = null;
        try
        {
            certStore = CapiIdentities.getIdentityCertStore("MY");
            if (certStore == null) {
                throw new CapiException("Could not open \"MY\" certificate store");
            }

            // SHA-1 fingerprints can be looked up directly in the store
            if (digestAlgID.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha1))
            {
                // A miss here falls through to the full scan below, which also handles SHA-1.
                CertContext separateContext = certStore.findCertificateInStore(0,
                                                                               CertFindType.CERT_FIND_SHA1_HASH,
                                                                               digestValue,
                                                                               null);
                if (separateContext != null && separateContext.getCertBytes() != null)
                {
                    currentContext = separateContext;
                    loadContainerName(separateContext);
                    return; //Found matching certificate
                } // else just iterate through certificates
                if (separateContext != null) {
                    separateContext.close();
                }
            } // else just iterate through certificates

            // Fingerprints are computed per certificate with the JCA name of digestAlgID and
            // compared byte for byte.
            while (null != (currentContext = certStore.enumCertificatesInStore(currentContext)))
            {
                try {
                    X509Certificate cert = null;
                    cert = new X509Certificate(currentContext.getCertBytes());
                    byte[] digestVal = cert.getFingerprint(digestAlgID.getJCAAlgName());
                    if (Arrays.equals(digestVal, digestValue))
                    {
                        //Found matching certificate
                        loadContainerName(currentContext);
                        // The matched context is closed in the finally block, after
                        // loadContainerName has used it.
                        return;
                    }
                }
                catch (Exception e)
                {
                    // Skip certificates that cannot be decoded or digested
                }
            }

            // Could not find matching CertContext Throw an exception
            throw new CapiException("There is no Certificate in CAPI with matching digestAlgID '" +
                                    digestAlgID + "' and value '" +
                                    Util.toASCIIString(
                                     Util.Base64Encode(digestValue)) + "'");
        }
        finally {
            if(currentContext != null) {
                currentContext.close();
            }
            if(certStore != null) {
                certStore.close();
            }
        }
    } // End of Constructor


    /**
     * Leaves containerName unchanged, null when called from a constructor, if the certificate has
     * no key-provider info.
     */
    private void loadContainerName(CertContext certContext)
        throws CapiException
    {
        // Check for matching container name
        CapiCertificateAndKeyInfo info = CapiIdentities.buildCertificateAndKeyInfo(certContext);
        if (info != null)
        {
            containerName = info.getContainerName();
        }
    }


    /**
     * {@inheritDoc}
     */
    public boolean acceptCertificate(CertContext certContext, CertStore certStore)
    {
        if (subjectDN == null && containerName == null)
        {
            CapiCredentialWriter.log.trace("Could not determine if Certificate was acceptable because Subject Name and CapiContainer name were null!");
            return false;
        }
        // Check the Subject Name
        if (subjectDN != null) {
            // When a Subject DN is set it alone decides; the container name is not consulted.
            X509Certificate cert = null;
            try
            {
                cert = new X509Certificate(certContext.getCertBytes());
                // Uses the Principal's equals, not the case-insensitive comparable-string match
                // used when grouping identities.
                if (!cert.getSubjectDN().equals(subjectDN)) {
                    return false;
                }
            }
            catch (CertificateException ce)
            {
                CapiCredentialWriter.log.trace("Could not decode certificate from CAPI: " + ce.getMessage());
                return false;
            }
            return true;
        }

        // Check for matching container name
        if (containerName != null)
        {
            CryptKeyProvInfo cryptKeyProvInfo = CapiIdentities.findKeyProvInfo(certContext);
            // A certificate without key-provider info can never match a container.
            if (cryptKeyProvInfo == null) {
                return false;
            }
            if (!containerName.matchesContainerName(cryptKeyProvInfo.getContainerName())) {
                return false;
            }
        }
        return true;
    }
}
