package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CertChainContext;
import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertStore;
import com.solrator.toolkit.exceptions.CapiException;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;
import java.util.List;

/**
 * Accepts a certificate when it has a chain of at least two certificates,
 * or when its issuer is one of a given list of names.
 * @nooverview
 */
public class UnverifiedCertFilter implements CapiCertFilter {
    
    /**
     * If this is null, only the chain test in acceptCertificate can accept a certificate.
     */
    private List issuerNames = null;
    
    /** 
     * 
     * @param issuerNames - a List of Name instances representing the issuers 
     * of certificates we want to read.
     */
    
    public UnverifiedCertFilter(List issuerNames)
    {
         this.issuerNames = issuerNames;
    }
    
    /**
     * Returns false for a null argument and for bytes that do not parse as X.509. It never throws.
     */
    private boolean isIssuerListed(CertContext cert, List issuerNames)
    {
        
        if ((cert == null) || (issuerNames == null))
        {
            return false;
        }
        
        X509Certificate testCert = null;
        
        try
        {
            testCert = new X509Certificate(cert.getCertBytes());
        } catch (CertificateException e) {
            return false;
        }
        
        // Matching relies on the equals of the Name objects held in the list.
        if (issuerNames.contains((Name) testCert.getIssuerDN()) == false)
        {
            return false;
        }

        
        return true;
    }
    
    /**
     * A certificate with a chain of two or more entries is accepted without any issuer check. The
     * issuer list is used only as a fallback.
     */
    public boolean acceptCertificate(CertContext cert, CertStore certStore) {
        
        CertChainContext chain = null;
        try
        {
            chain = cert.getCertificateChain(null,null, 0);
        }
        catch(CapiException ce)
        {
            CapiCredentialWriter.log.trace("No Chain to the Root found for this user");
        }
        
        if (chain != null)
        {
            List certList = chain.getCertChain();
            int certListLength = certList.size();
            chain.close();
            
            if (certListLength >= 2)
               return true;  // the certificate chains through at least one other certificate
        }
        
        return isIssuerListed(cert, this.issuerNames);
        
    }

}
