package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.security.PublicKey;
import java.security.SignatureException;

/**
 * Describes a P10 certificate request. This class is used in conjunction
 * with the <code>EntrustP10CertRetriever</code> class.
 * 
 * <p>At a minimum the certificate request for a certificate must contain:
 * <ul><li>certificate definition id
 * <li>public key to be certified
 * </ul>
 * @see com.solrator.toolkit.credentials.EntrustP10CertRetriever
 */
public class EntrustP10CertReqInfo extends EntrustPKIXCMPInjectedCertReqInfo
{
    private X509Certificate userCertificate;

    /**
     * Constructs an EntrustP10CertReqInfo
     * @param key - public key to be certified.
     * @param certDefnId - certificate definition identifiying the certificate
     * definition in the user's certificate type for which certification is 
     * being requested.
     * @param ext - X509Extensions to be passed to the certification authority.
     */
    public EntrustP10CertReqInfo (PublicKey key, String certDefnId, X509Extensions ext)
    {
        // A null String id is passed on as null, so the other constructor rejects it with
        // IllegalArgumentException rather than failing while building an EntrustCertInfoId.
        this(key, certDefnId==null ?null :new EntrustCertInfoId(certDefnId, null), ext);
    }
    /**
     * The key is required, but ext may be null and is stored as given.
     */
    public EntrustP10CertReqInfo (PublicKey key, EntrustCertInfoId certDefnId, X509Extensions ext)
    {
        // The definition id is checked first, so when both arguments are null the error names the
        // definition id.
        super(certDefnId);

        if (key == null)
        {
            throw new IllegalArgumentException("The public key being certified is required");
        }

        setPublicKey(key);
        setX509Extensions(ext);
    }
    /**
     * Constructs an EntrustP10CertReqInfo
     * @param req - self-signed P10 certificate request.
     * @param certDefnId - certificate definition identifiying the certificate
     * definition in the user's certificate type for which certification is 
     * being requested.
     */
    public EntrustP10CertReqInfo (CertificateRequest req, String certDefnId)
    {
        this (req, certDefnId==null ?null :new EntrustCertInfoId(certDefnId, null));
    }
    /**
     * The public key is taken from the request. The request must pass its own signature check.
     * Extensions come only from its single 'extensionRequest' attribute; without that attribute
     * they stay null.
     */
    public EntrustP10CertReqInfo (CertificateRequest req, EntrustCertInfoId certDefnId)
    {
        super(certDefnId);

        if(req == null)
        {
            throw new IllegalArgumentException("The P10 certificate request is required");
        }
        PublicKey publicKey = req.getPublicKey();
        if(publicKey == null)
        {
            throw new IllegalArgumentException("The P10 certificate request must contain a public key");
        }
        setPublicKey(publicKey);

        boolean verified;
        try
        {
            // Both a SignatureException and a false result reject the request, so only a request
            // that verifies is ever accepted.
            verified = req.verify();
        }
        catch(SignatureException ex)
        {
            throw new IllegalArgumentException("The P10 certificate request signature verification failed (certificate request may have been tampered or may not be self signed): "+ex.toString());            
        }
        if(verified == false)
        {
            throw new IllegalArgumentException("Signature not valid (certificate request may have been tampered or may not be self signed)");
        }

        Attribute[] exts = req.getAttributes(ObjectID.extensionRequest);
        if(exts!=null && exts.length!=0)
        {
            // A second 'extensionRequest' attribute is rejected rather than merged.
            if(exts.length > 1)
            {
                throw new IllegalArgumentException("Invalid attributes in P10 certificate request: Multiple 'extensionRequest' attributes found; only a single 'extensionRequest' attribute is permitted");
            }
            ASN1Object[] obs = exts[0].getValue();
            // Used only in the error message below. A null value array counts as zero values.
            int count = (obs == null) ?0 :obs.length;
            // Exactly one value is accepted. Zero, null or two or more values are rejected.
            if(obs!=null && obs.length==1)
            {
                try
                {
                    setX509Extensions(new X509Extensions(obs[0]));
                }
                catch(X509ExtensionException ex)
                {
                    throw new IllegalArgumentException("Invalid attributes in P10 certificate request: " + ex.toString());
                }
            }
            else
            {
                throw new IllegalArgumentException("Invalid attributes in P10 certificate request: 'extensionRequest' attributes must have a single attribute value; "+count+" values found");
            } 
        }
    }
    /** 
     * Gets the user certificate.
     * @return user certificate, or null if a user certificate was not returned
     * for this certificate definition.
     * @see com.solrator.toolkit.credentials.EntrustP10CertRetriever#retrieveUserCerts(SecureStringBuffer, AuthorizationCode, EntrustP10CertReqInfo[] )
     */
    public X509Certificate getUserCertificate()
    {
        return this.userCertificate; 
    }
    // a P10 request carries no POP signing key
    @Override
    POPOSigningKey getPOPOSigningKey()
    {
        return null;
    }
    /**
     * Set by EntrustP10CertRetriever only after a returned certificate's public key matches this
     * request's key.
     */
    void setUserCertificate(X509Certificate cert)
    {
        this.userCertificate = cert;
    }
}
