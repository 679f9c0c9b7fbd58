package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CertChainContext;
import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertPropertyId;
import com.solrator.toolkit.capi.CertStore;
import com.solrator.toolkit.capi.CertStoreProvType;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.tracing.TraceLevel;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;
import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A collection of existing CapiIdentities matching some criteria.
 * <p>
 * This collection can be obtained programmatically by calling
 * {@link CapiIdentities#findIdentities()} or {@link CapiIdentities#findIdentities(CapiCertFilter)}
 * or {@link CapiIdentities#findIdentities(CapiCertFilter, CapiIdentityFilter)}
 */
public class CapiIdentities extends AbstractCollection implements CapiIdentityFilter
{
    /**
     * Identities in the order first seen; each one collects every certificate grouped under it.
     */
    private List identities = new LinkedList();

    /**
     * Instances come only from the static find methods, which fill the list through addIdentity.
     */
    private CapiIdentities()
    {}

    void addIdentity(CapiIdentity capiIdentity)
    {
        identities.add(capiIdentity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator iterator()
    {
        return new IdentityIterator(identities);
    }

    /**
     * Return the number of Capi identities found
     * @return the number of identities
     */
    @Override
    public int size()
    {
        return identities.size();
    }

    /**
     * Search through the list of {@link CapiIdentity} objects looking for one which
     * matches the CapiContainerName specified.  If a match is
     * found the relevant {@link CapiIdentity} is returned.
     * @param containerToMatch the key container to match to an identity.
     * @return null if no matching identity was found
     */
    public CapiIdentity findMatchingIdentity(CapiContainerName containerToMatch)
    {
        // Returns the first identity whose container belongs to the same identity; later matches
        // are ignored.
        Iterator iter = identities.iterator();
        while (iter.hasNext())
        {
            CapiIdentity identity = (CapiIdentity) iter.next();
            // Check to see if there is a match
            if (identity.getContainerName().belongsToSameIdentity(containerToMatch))
            {
                return identity;
            }
        }
        return null;
    }

    /**
     * Search through the list of CapiIdentity objects looking for one which
     * matches the candidate specified.  If a match is
     * found the relevant CapiIdentity is returned.
     *
     * @param candidate the certificate and key info to match to an identity.
     * @param filter an optional client specified filter. Set to null to use this collection's matching.
     * @return null if no matching identity was found
     */
    public CapiIdentity findMatchingIdentity(CapiCertificateAndKeyInfo candidate, CapiIdentityFilter filter)
    {
        CapiIdentity capiIdentity = null;
        Iterator iter = identities.iterator();
        // With no filter, this collection's own matchIdentity rules apply.
        if (filter == null)
            filter = this;
        while (iter.hasNext())
        {
            capiIdentity = (CapiIdentity) iter.next();
            //Check to see if there is a match
            if (filter.matchIdentity(capiIdentity, candidate))
                return capiIdentity;
        }// While more Identities
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public boolean matchIdentity(CapiIdentity identity,
                                 CapiCertificateAndKeyInfo candidate)
    {
        //Check to see if there is a match
        if (identity.getContainerName().belongsToSameIdentity(candidate.getContainerName()))
        {
            return true;
        }
        // A certificate whose key is in a key container may also join an identity with the same
        // subject and issuer DNs, even when container names differ. Both DNs are compared
        // case-insensitively on their comparable strings.
        if (candidate.getContainerName() instanceof CapiKeyContainerName)
        {
            String csubject = ((Name)candidate.getCertificate().getSubjectDN()).getComparableString();
            if (identity.getDistinguishedName().getComparableString().equalsIgnoreCase(csubject))
            {
                String cissuer = ((Name)candidate.getCertificate().getIssuerDN()).getComparableString();
                if (identity.getDistinguishedIssuerName().getComparableString().equalsIgnoreCase(cissuer))
                    return true;
            }
        }
        return false;
    }

    /* --- Utility methods --- */

    /**
     * Search through the current users certificate store and return all the key/certificate
     * combinations possessed by them.
     * <p>
     * @return a CapiIdentities object which is a collection of CapiIdentity objects.
     * @throws CapiException if the certificate store cannot be opened.
     */
    public static CapiIdentities findIdentities() throws CapiException
    {
        // Unlike findIdentities(null), this passes candidates through an UnverifiedCertFilter
        // instead of accepting every certificate.
        Initializer.getInstance().setProviders();
        return groupIdentities(enumerateCertificates(new UnverifiedCertFilter(null)), null);

    }

    /**
     * Search through the certificate store and return the CapiIdentity
     * associated with the certificate matched by the provided filter.
     * <p>
     *
     * @param filter the criteria to use when searching for the identity
     * @return null if nothing is found
     * @throws CapiException if the certificate store cannot be opened.
     */
    public static CapiIdentity findIdentity(CapiCertFilter filter) throws CapiException
    {
        Initializer.getInstance().setProviders();
        CapiIdentities identities = findIdentities(filter);
        if (identities != null)
        {
            // Only the first identity is returned; any others are just traced.
            if (identities.size() > 1)
            {
                CapiCredentialWriter.log.trace("More than 1 Identity returned for this CertContext", TraceLevel.FINEST);
            }
            Iterator iter = identities.iterator();
            if (iter != null && iter.hasNext())
            {
                return (CapiIdentity) iter.next();
            }
        }
        return null;
    }

    /**
     * Return all the identities in the Windows certificate store which match the given filter.
     *
     * @param filter the filter to be used, or null to accept all certificates
     * @return the matching identities
     * @throws CapiException if the certificate store cannot be opened.
     */
    public static CapiIdentities findIdentities(CapiCertFilter filter) throws CapiException
    {
        Initializer.getInstance().setProviders();
        return groupIdentities(enumerateCertificates(filter), null);
    }

    /**
     * Return all the identities in the Windows certificate store which match the given filter.
     *
     * @param certFilter the filter to be used, or null to accept all certificates
     * @param identityFilter the filter to be used to group the certificates. Null can be provided
     * to accept the default matching behavior.
     * @return the matching identities
     * @throws CapiException if the certificate store cannot be opened.
     */
    public static CapiIdentities findIdentities(CapiCertFilter certFilter, CapiIdentityFilter identityFilter) throws CapiException
    {
        Initializer.getInstance().setProviders();
        return groupIdentities(enumerateCertificates(certFilter), identityFilter);

    }

    static CryptKeyProvInfo findKeyProvInfo(CertContext currentContext)
    {
        CryptKeyProvInfo cryptKeyProvInfo = null;
        try
        {
            // Failure to read the key-provider property yields null. Callers treat that
            // certificate as having no private key.
            cryptKeyProvInfo = (CryptKeyProvInfo) currentContext.getCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID);
        }
        catch (CapiException ce)
        {
            CapiCredentialWriter.log.trace("Exception thrown when looking for private key: " + ce.getMessage(), TraceLevel.FINEST);
        }
        return cryptKeyProvInfo;
    }

    static List buildChainToRoot(CertContext certContext)
    {
        CertChainContext chainCtx = null;
        try
        {
            // A failed chain build is only traced; the certificate then gets a null chain.
            chainCtx = certContext.getCertificateChain(null, null, 0);
        }
        catch (CapiException ce)
        {
            CapiCredentialWriter.log.trace("No Chain to the Root found for this user");
        }

        List chainToRoot = null;
        // A chain of fewer than two certificates yields null rather than a one-element list.
        if (chainCtx != null && chainCtx.getCertChain().size() >= 2)
        {
            // --- Not self-signed root; build chain to root ---
            Iterator it = chainCtx.getCertChain().iterator();
            chainToRoot = new LinkedList();
            while (it.hasNext())
            {
                try
                {
                    chainToRoot.add(new X509Certificate(((CertContext)it.next()).getCertBytes()));
                }
                catch (CertificateException ex)
                {
                    CapiCredentialWriter.log.trace("Error occurred when decoding certificate: " + ex.getMessage(), ex);
                    //We found a bad encoding in the CertChainContext return null
                    chainCtx.close();
                    return null;
                }
            }
        } // Find CertChain
        // Cleanup
        if (chainCtx != null)
            chainCtx.close();
        return chainToRoot;
    }

    static CapiCertificateAndKeyInfo buildCertificateAndKeyInfo(CertContext certContext)
        throws CapiException
    {
        // Stays null for certificates with no key-provider info, so those never become identities.
        CapiCertificateAndKeyInfo result = null;
        CryptKeyProvInfo cryptKeyProvInfo = findKeyProvInfo(certContext);
        if (cryptKeyProvInfo != null)
        {
            List chainToRoot = buildChainToRoot(certContext);
            result = new CapiCertificateAndKeyInfo(certContext, cryptKeyProvInfo, chainToRoot);
        }
        return result;
    }

    /**
     * Open the CertStore which stores the identities and return it.  Caller
     * of function should close the store.
     * @param storeName the name of the system store
     * @return the opened CertStore
     */
    public static CertStore getIdentityCertStore(String storeName) throws CapiException
    {
        // Returns whatever CertStore.openStore gives; callers treat null as failure to open.
        return CertStore.openStore(CertStoreProvType.CERT_STORE_PROV_SYSTEM, 0, null, 66048, storeName);
    }

    private static List enumerateCertificates(CapiCertFilter filter)
        throws CapiException
    {
        List identitiesList = new LinkedList();
        CertStore capiCertStore = null;
        CertContext currentContext = null;

        try
        {
            // --- Iterate through currentUser's certificates
            capiCertStore = getIdentityCertStore("MY");
            if (capiCertStore == null) {
                throw new CapiException("Could not open \"MY\" certificate store");
            }
            // For each certificate
            while (null != (currentContext = capiCertStore.enumCertificatesInStore(currentContext)))
            {
                if (filter == null || filter.acceptCertificate(currentContext, capiCertStore))
                {
                    try
                    {
                        CapiCertificateAndKeyInfo info = buildCertificateAndKeyInfo(currentContext);
                        // info may be null for a certificate without key-provider info;
                        // groupIdentities skips such entries.
                        identitiesList.add(info);
                    }
                    catch (CapiException ce)
                    {
                        // A certificate whose info cannot be built is skipped; enumeration
                        // continues.
                        CapiCredentialWriter.log.trace("Exception thrown when looking for acceptable certificates in Capi: "
                                                       + ce.getMessage(), TraceLevel.FINEST);
                    }
                }
            }
        }
        finally {
            if(currentContext != null) {
                currentContext.close();
            }
            if(capiCertStore != null) {
                capiCertStore.close();
            }
        }

        return identitiesList;
    }

    private static CapiIdentities groupIdentities(List identitiesList, CapiIdentityFilter filter)
    {
        CapiIdentities result = new CapiIdentities();
        Iterator iter = identitiesList.iterator();
        while (iter.hasNext())
        {
            CapiCertificateAndKeyInfo candidate = (CapiCertificateAndKeyInfo)iter.next();
            if (candidate != null)
            {
                // Grouping depends on order: each candidate joins the first identity the filter
                // matches, otherwise it starts a new identity.
                CapiIdentity match = result.findMatchingIdentity(candidate, filter);
                //No Match add to end of list
                if (match == null)
                {
                    CapiIdentity newCapiIdentity = new CapiIdentity(candidate);
                    result.addIdentity(newCapiIdentity);
                }
                else
                {
                    match.addCertificateAndKeyInfo(candidate);
                }
            }
        }
        return result;
    }

}
