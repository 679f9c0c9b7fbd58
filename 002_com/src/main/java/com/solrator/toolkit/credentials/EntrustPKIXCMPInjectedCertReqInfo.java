/*
 * Holds the data for one certificate request, shared with the request flow in this package:
 * definition and type ids, a key pair, POP signing key, archive options, extensions, event reason,
 * a previous certificate and a key update count. A request starts either from a definition id or
 * from an existing key entry for a key update. prepareKeys then uses the policy's definition
 * settings, or name-based fallbacks, to choose key usage, backup and where keys are generated. It
 * overwrites the key pair when client generation applies, and always overwrites the extensions and
 * archive options, so values set before the call may be replaced.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventReason;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;
import com.solrator.toolkit.asn1.crmf.regCtrl.PKIArchiveOptions;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustAsymKeyType;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;
import iaik.x509.extensions.KeyUsage;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;

/**
 * Stores information describing a certificate request. This is the base-class
 * of the EntrustP10CertReqInfo class.
 * @see com.solrator.toolkit.credentials.EntrustP10CertReqInfo
 */
public class EntrustPKIXCMPInjectedCertReqInfo
{
    /**
     * Set only by the key-entry constructor or by setCertificateTypeId; otherwise stays null.
     */
    private EntrustCertInfoId  certificateTypeId;
    private EntrustCertInfoId  certDefnId;
    private PublicKey          publicKey;
    private PrivateKey         privateKey;
    private POPOSigningKey     popoSigningKey;
    private PKIArchiveOptions  pkiArchiveOptions;
    private X509Extensions     x509Extensions;
    private EntrustEventReason eventReason;
    /**
     * Previous certificate in a key update stream; prepareKeys reads its public key to keep an EC
     * key type.
     */
    private X509Certificate    certificate;
    /**
     * Null when no count was supplied; prepareKeys passes 0 in that case, or the count plus one.
     */
    private Integer            keyUpdateCount;

    /**
     * A null definition id throws IllegalArgumentException through setCertDefnId.
     */
    EntrustPKIXCMPInjectedCertReqInfo(EntrustCertInfoId certDefnId)
    {
        setCertDefnId(certDefnId);
    }
    
    EntrustPKIXCMPInjectedCertReqInfo(EntrustCertInfoId certDefnId, EntrustEventReason eventReason)
    {
        setCertDefnId(certDefnId);
        setEventReason(eventReason);
    }

    /**
     * Key update form: the ids are copied straight from the entry's stored state rather than
     * through the setters, and the entry's certificate becomes the previous certificate.
     */
    EntrustPKIXCMPInjectedCertReqInfo(KeyEntry keyInfo, EntrustEventReason eventReason, Integer keyUpdateCount)
    {
        CertDefnState cdState = keyInfo.getOtherData();

        // a key update must be based on the latest key/certificate in the stream
        if(cdState.isArchived())
        {
            throw new IllegalArgumentException("Key management request information for a key update operation must contain the latest certificate in the stream, however key/certificate '"+keyInfo.getKeyIdentifier()+"' indicates that it has been superseeded");
        }

        this.certificateTypeId = cdState.getCtiInfoId();
        this.certDefnId        = cdState.getCdiInfoId();
        this.certificate       = keyInfo.getCertificate();
        this.keyUpdateCount    = keyUpdateCount;

        setEventReason(eventReason);
    }
    EntrustCertInfoId getCertificateTypeId()
    {
        return this.certificateTypeId;
    }
    /**
     * Unlike the key-entry constructor's direct assignment, this setter rejects null.
     */
    void setCertificateTypeId(EntrustCertInfoId certificateTypeId)
    {
        if(certificateTypeId == null)
        {
            throw new IllegalArgumentException("A certificate type identifier is required, but null was found");
        }
        this.certificateTypeId = certificateTypeId;
    }

    /**
    * Gets the certificate request's certificate definition identifier. 
    */
    public EntrustCertInfoId getCertDefnId()
    {
        return this.certDefnId;
    }
    /** 
    * Sets the certificate request's certificate definition identifier. 
    */
    void setCertDefnId(EntrustCertInfoId certDefnId)
    {
        if(certDefnId == null)
        {
          throw new IllegalArgumentException("The certificate definition identifier is required, but null was found");
        }
        this.certDefnId = certDefnId;
    }

    /** 
    * Gets the certificate request's public key. 
    * Returns null if the public key was not provided.
    */
    public PublicKey getPublicKey()
    {
        return this.publicKey;
    }
    /** 
    * Sets the certificate request's public key. 
    */
    void setPublicKey(PublicKey key)
    {
        // prepareKeys overwrites this when keys are generated on the client.
        this.publicKey = key;
    }
    
    /** 
    * Gets the certificate request's private key. 
    * Returns null if the private key was not provided.
    */
    PrivateKey getPrivateKey()
    {
        return this.privateKey;
    }
    
    /**
     * Returns the POP signing key.
     */
    POPOSigningKey getPOPOSigningKey()
    {
        return this.popoSigningKey;
    }

    void setPOPOSigningKey(POPOSigningKey popoSigningKey)
    {
        this.popoSigningKey = popoSigningKey;
    }

    /** 
    * Gets the certificate request's X509 extensions.
    * Returns null if the X509 extensions were not provided.
    */
    public X509Extensions getX509Extensions()
    {
        return this.x509Extensions;
    }
    
    /** 
    * Sets the certificate request's X509 extensions.
    */
    public void setX509Extensions(X509Extensions extensions)
    {
        // prepareKeys replaces whatever is set here with a freshly built extension set.
        this.x509Extensions = extensions;
    }
    
    X509Certificate getCertificate()
    {
        return this.certificate;
    }
    void setCertificate(X509Certificate cert)
    {
        this.certificate = cert;
    }
    Integer getKeyUpdateCount()
    {
        return this.keyUpdateCount;
    }
    void setKeyUpdateCount(Integer keyUpdateCount)
    {
        this.keyUpdateCount = keyUpdateCount;
    }

    EntrustEventReason getEventReason()
    {
        return this.eventReason;
    }
    void setEventReason(EntrustEventReason eventReason)
    {
        this.eventReason = eventReason;
    }
    PKIArchiveOptions getPKIArchiveOptions()
    {
        return this.pkiArchiveOptions;
    }
    void setPKIArchiveOptions(PKIArchiveOptions pkiArchiveOptions)
    {
        this.pkiArchiveOptions = pkiArchiveOptions;
    }

    // determines the key type, generates the key pair when keys are generated on the client,
    // and sets up the key usage extension and the archive options.
    void prepareKeys(KeyGenerationUtil keyGenUtil, ClientSettings clientSettings, EntrustCertTypeSettings policy, X509Certificate[] chain, Map reqPublicKeys)
    throws EntrustPKIXCMPException
    {
        // A null policy, or a definition missing from it, leaves the settings null and selects one
        // of the name-based fallbacks below.
        EntrustCertDefnSettings certDefnSettings = policy==null ?null :policy.getCertdefn(this.certDefnId);
        EntrustAsymKeyType defaultKeyType = null;
        String  keyUsage           = null;
        boolean keyBackupAllowed   = false;
        boolean keyClientGeneration = false;

        if(certDefnSettings != null)
        {
            keyUsage          = certDefnSettings.getKeyUsage();
            keyBackupAllowed  = certDefnSettings.isKeyBackup();
            keyClientGeneration = certDefnSettings.isKeyClientGen();
            defaultKeyType    = EventServerTransaction.toAsymKeyType(certDefnSettings);
            // When the policy gives no key type, the usage decides: "verification" takes the
            // client's signing key type, and any other usage takes the encryption key type.
            if(defaultKeyType == null) // policy does not have a key type defined
            {
                if(keyUsage.equalsIgnoreCase("verification"))
                {
                    defaultKeyType = PkixCmpTransaction.getSigningKeyType(clientSettings);
                }
                else
                {
                    defaultKeyType = PkixCmpTransaction.getEncryptionKeyType(clientSettings);
                }
            }
        }
        else if("Encryption".equalsIgnoreCase(this.certDefnId.getName()))
        {
            // Without policy settings, a definition named "Encryption" in any letter case is
            // treated as an encryption key.
            keyUsage = "encryption";
            keyBackupAllowed = clientSettings.getKeyBackupAllowed();
            // Example: if the client settings allow key backup, no key is generated here,
            // privateKey stays null, and the archive options later carry only the backup flag.
            keyClientGeneration = !keyBackupAllowed; // only create keys on the client if not key backup
            defaultKeyType    = PkixCmpTransaction.getEncryptionKeyType(clientSettings);
        }
        else // everything gets a verification key!
        {
            // Any other definition name without policy settings gets a client-generated signing
            // key that is never backed up.
            keyUsage = "verification";
            keyClientGeneration = true;
            keyBackupAllowed = false;
            defaultKeyType    = PkixCmpTransaction.getSigningKeyType(clientSettings);
        }

        // generate keys on the client only if client key generation applies
        if(keyClientGeneration)
        {
            EntrustAsymKeyType requiredKey = null;
            if(reqPublicKeys != null)
            {
                // reqPublicKeys is looked up by the algorithm name of the default type; a hit
                // replaces the default key type.
                requiredKey = (EntrustAsymKeyType) reqPublicKeys.get(defaultKeyType.getKeyAlgorithm());
            }
            if(requiredKey == null)
            {
                // check the key type from the previous certificate
                if(this.certificate!=null && "ECDSA".equalsIgnoreCase(defaultKeyType.getKeyAlgorithm()))
                {
                    try
                    {
                        // For an ECDSA default with a previous certificate, the old key's type is
                        // reused if it is an EC type, so the new key matches it; any failure
                        // reading it is wrapped.
                        EntrustAsymKeyType k = EntrustAsymKeyType.getInstance(this.certificate.getPublicKey());
                        if(k.isEcKeyType())
                        {
                            requiredKey = k;
                        }
                    }
                    catch(Exception ex)
                    {
                        throw new EntrustPKIXCMPException("Unable to determine key type of the key in the certificate being updated", ex);
                    }
                }
            }
            // A required key type, from the map or the previous certificate, takes precedence over
            // the policy default.
            if(requiredKey != null)
            {
                defaultKeyType = requiredKey;
            }

            Throwable causedBy = null;
            KeyPair kp;
            try
            {
                if(keyGenUtil != null)
                {
                    // Example: a keyUpdateCount of 2 passes 3 to the generator; a null count
                    // passes 0.
                    kp = keyGenUtil.generateKeyPair(new KeyGenerationParams(defaultKeyType, keyUsage, policy, certDefnSettings, clientSettings, (this.keyUpdateCount==null ?0 :this.keyUpdateCount.intValue()+1), keyBackupAllowed));
                }
                else
                {
                    // Without a supplied utility, a software key pair of the chosen type is
                    // generated.
                    kp = PkixCmpTransaction.generateSoftwareKeyPair(defaultKeyType);
                }
                // This exception is thrown inside the try, so the catch below rewraps it with the
                // detailed message.
                if(kp == null)
                {
                    throw new EntrustPKIXCMPException("Invalid key pair generation utility; call to generate key pair returned null");
                }
            }
            catch(Exception ex)
            {
                // The message names the algorithm, size, parameter class (or "null") and usage to
                // identify which generation failed.
                String message = "Unable to generate user's key-pair (algorithm: '"+defaultKeyType.getKeyAlgorithm()+"', strength: "+defaultKeyType.getKeySizeBits()+", parameters: "+(defaultKeyType.getKeyParams()==null ?"null" :defaultKeyType.getKeyParams().getClass().getName())+", key usage: '"+keyUsage+"')";
                throw new EntrustPKIXCMPException(message, ex);
            }
            this.publicKey  = kp.getPublic();
            this.privateKey = kp.getPrivate();
        }
        // Replaces any extensions set earlier, including those read from a P10 request.
        this.x509Extensions = new X509Extensions();
        // add a key usage extension if the key usage policy attribute does not exist
        if(certDefnSettings!=null && certDefnSettings.getAttribute(ObjectID.EntrustCertDefn.keyUsagePolicy)==null)
        {
            // A key usage extension is added only when definition settings exist and lack the
            // keyUsagePolicy attribute; otherwise the extensions stay empty.
            String keyUsg = certDefnSettings.getKeyUsage();
            try
            {
                // key usage bits
                if(keyUsg.equalsIgnoreCase("encryption"))
                {
                    this.x509Extensions.addExtension(new KeyUsage(4));
                }
                else if(keyUsg.equalsIgnoreCase("verification"))
                {
                    this.x509Extensions.addExtension(new KeyUsage(1));
                }
                else
                {
                    // Any usage other than encryption or verification gets 5, the two earlier
                    // values 4 and 1 combined.
                    this.x509Extensions.addExtension(new KeyUsage(5));
                }
            }
            catch(X509ExtensionException ex)
            {
                // Failing to add an extension is reported unchecked rather than as a request
                // failure.
                throw new RuntimeException("Logic error:"+ex.toString());
            }
        }
        // privateKey is only ever assigned by client generation above, so backup material exists
        // only for client-generated keys.
        if(keyBackupAllowed && this.privateKey!=null)
        {
            Throwable causedBy = null;
            EncryptedValue encKey;
            try
            {
                // The private key is encrypted with the client's protocol symmetric algorithms,
                // using the supplied certificate chain.
                encKey = PkixCmpTransaction.encryptPrivateKey(this.privateKey, clientSettings.getProtocolSymmetricEncAlgs(), chain);
            }
            catch(Exception ex)
            {
                throw new EntrustPKIXCMPException("Unable to encrypt the client generated private key that requires backup", ex);
            }

            this.pkiArchiveOptions = new PKIArchiveOptions(0, encKey);
        }
        else
        {
            // Example: backup allowed but no client key (server generation) records a true flag
            // with no key material; backup not allowed records false.
            this.pkiArchiveOptions = new PKIArchiveOptions(2, Boolean.valueOf(keyBackupAllowed));
        }
    }
}
