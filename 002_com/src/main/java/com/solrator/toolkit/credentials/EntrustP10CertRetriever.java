package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustState;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.KeyGenerationException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.EntrustAsymKeyType;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.security.rsa.RSAPublicKey;
import iaik.x509.X509Certificate;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Issues a P10 certification request to an Entrust Authority server and
 * returns the requested certificates.
 * <p>
 * A user may participate in multiple certificate definitions; at most one
 * certificate can be requested for each of them.
 * @see com.solrator.toolkit.credentials.EntrustP10CertReqInfo
 */
public class EntrustP10CertRetriever
{
    // placeholder: DER-encoded RSA-1024 public key
    private static byte[] defaultKey1024Bytes =
    {
    };
    // placeholder: DER-encoded RSA-2048 public key
    private static byte[] defaultKey2048Bytes =
    {
    };
    // placeholder: DER-encoded RSA-3072 public key
    private static byte[] defaultKey3072Bytes =
    {
    };
    /**
     * Keys must equal EntrustAsymKeyType.toString(), because getProtocolEncryptionKey looks them
     * up by that string.
     */
    private static final Map protocolKeys = new HashMap(); // {key type name -> PublicKey}
    /**
     * A badly encoded key fails class loading with EntrustLogicError, so no retriever can be
     * created.
     */
    static
    {
        try
        {
            protocolKeys.put("RSA-1024", new RSAPublicKey(defaultKey1024Bytes));
            protocolKeys.put("RSA-2048", new RSAPublicKey(defaultKey2048Bytes));
            protocolKeys.put("RSA-3072", new RSAPublicKey(defaultKey3072Bytes));
        }
        catch(InvalidKeyException ex)
        {
            throw new EntrustLogicError("Default protocol encryption keys are not correctly formatted");
        }
    }

    private EventServerTransaction session;

    /** 
     * Constructs a certificate request.
     * @param mgr connection to Entrust infrastructure.
     * @param u the user.
     */
    public EntrustP10CertRetriever(ManagerTransport mgr, User u)
    {
        this.session = new EventServerTransaction(mgr, u);
    }
    void setRequestedCertificates(List credSpecs)
    {
        this.session.setProtocolSigningAlgs(credSpecs);
    }
    List getRequestedCertificates()
    {
        return this.session.getProtocolSigningAlgs();
    }
    /**
     * Requests the certificate specified by certReqInfo (certification request information) using 
     * the user's reference number and authorization code.
     * <p>
     * @param referenceNumber user's reference number.
     * @param authorizationCode user's authorization code, see 
     * <code>AuthorizationCode</code>.
     * @param certReqInfo a certificate request for the user. The <code>certDefnId</code> parameter 
     * in this <code>EntrustP10CertReqInfo</code> should match a user's certificate definition 
     * in the existing user's certificate type.
     * @exception IllegalArgumentException <code>certReqInfo</code> is null or its certificate
     * definition does not belong to the user's certificate type.
     * @exception EntrustPKIXCMPException if the certificate could not be retrieved.
     * @see com.solrator.toolkit.util.AuthorizationCode
     */
    public void retrieveUserCert(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode, EntrustP10CertReqInfo certReqInfo)
    throws EntrustPKIXCMPException
    {
        // A null certReqInfo becomes a one-element array holding null. That element is skipped, so
        // the call fails with the "null or empty" error.
        retrieveUserCerts(referenceNumber, authorizationCode, new EntrustP10CertReqInfo[]{certReqInfo});
    }
    /**
     * Requests certificates specified by certReqInfo (certification request information) using 
     * the user's reference number and authorization code.
     * <p>
     * @param referenceNumber user's reference number.
     * @param authorizationCode user's authorization code, see 
     * <code>AuthorizationCode</code>.
     * @param certReqInfo an array of certificate requests for the user. The 
     * <code>certDefnId</code> parameter in each <code>EntrustP10CertReqInfo</code> 
     * should match user certificate definition id in the existing user's certificate type. 
     * This array cannot contain any duplicated certificate requests for any single certificate 
     * definition, i.e. only a single <code>EntrustP10CertReqInfo</code> is permitted for any given
     * certificate definition.
     * @exception IllegalArgumentException <code>certReqInfo</code> is null or empty <b>or</b> 
     * has more than one request for any certificate definition.
     * @exception EntrustPKIXCMPException if the certificates could not be retrieved.
     * @see com.solrator.toolkit.util.AuthorizationCode
     */
    public void retrieveUserCerts(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode, EntrustP10CertReqInfo[] certReqInfo)
    throws EntrustPKIXCMPException
    {
        requestUserCerts(referenceNumber, authorizationCode, certReqInfo);
    }
    private void requestUserCerts(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode, EntrustP10CertReqInfo[] certReqInfo)
    throws EntrustPKIXCMPException
    {
        // These checks come before the session starts. A null or empty request array is only
        // detected after the session has been opened.
        if (referenceNumber == null)
        {
            throw new IllegalArgumentException("The user's reference number is required; 'referenceNumber' cannot be null");
        }
        if (authorizationCode == null)
        {
            throw new IllegalArgumentException("The user's authorization code is required; 'authorizationCode' cannot be null");
        }
    
        // The certificate type settings and the event state below are both read from this session,
        // so it must be started first.
        this.session.startUninitializedSession(referenceNumber, authorizationCode.getValidatedAuthorizationCode());

        // map of (CertdefnId -> EntrustP10CertReqInfo)
        Map reqInfoMap = new HashMap(); // {CertdefnId -> EntrustP10CertReqInfo}
        // A null array is treated as zero length and ends in the empty-request error below.
        int reqCount = 0;
        if(certReqInfo != null)
        {
            reqCount = certReqInfo.length;
        }
        // grab the policy
        EntrustCertTypeSettings certTypeSettings = this.session.getCertTypeSettings();

        for(int i = 0; i < reqCount; i++)
        {
            // Null entries are skipped. An array holding only nulls is rejected as empty.
            EntrustP10CertReqInfo certReq = certReqInfo[i];
            // ignore null certreq
            if ( certReq == null)
            {
                continue;
            }

            // ensure the certReq is listed in the user's certificate type.
            EntrustCertDefnSettings cdSettings = certTypeSettings.getCertdefn(certReq.getCertDefnId());
            if(cdSettings==null)
            {
                throw new IllegalArgumentException("A certificate request was provided for a certificate definition that does not belong to the user's certificate type '"+certReq.getCertDefnId().toMessageString()+"'; a user certificate cannot be requested for a certificate definition that is not included in the user's certificate type");
            }
            // reject more than one request for the same certificate definition.
            int size = reqInfoMap.size();
            // Keyed by the policy's definition rather than the request's id. An unchanged map size
            // means the definition was already present, so two requests for one definition are
            // rejected.
            reqInfoMap.put(cdSettings.getCertdefn(), certReq);
            if(size == reqInfoMap.size())
            {
                throw new IllegalArgumentException("More than one certificate was requested for the '"+certReq.getCertDefnId().toMessageString()+"' certificate definition; at most, only one user certificate can be requested for each of the user's certificate definitions");
            }
        }
        if(reqInfoMap.size() == 0)
        {
            throw new IllegalArgumentException("Certification for one or more user certificates must be requested; 'certReqInfo' cannot be null or empty");
        }

        // Only 'added' runs initialization and only 'keyrecover' runs key recovery with a protocol
        // encryption key. Any other state fails after the session was started.
        EntrustState eState = this.session.getEventInfo().getState();
        if(eState.equals(EntrustState.added))
        {
            this.session.runInitialization(reqInfoMap, null, null);
        }
        else if(eState.equals(EntrustState.keyrecover))
        {
            this.session.runKeyRecovery(reqInfoMap, getProtocolEncryptionKey(), null);
        }
        else
        {
            throw new EntrustPKIXCMPException("The user must be either in the 'added' or 'keyrecover' state; actual state was '"+eState.intValue()+"'");
        }
        // Confirmation is sent before the returned certificates are matched, so the errors below
        // come after the server has been confirmed.
        this.session.sendConfirmation();

        // Every returned record must carry a plaintext certificate, including records for
        // definitions that were not requested.
        for(Iterator it=this.session.caCertList.iterator(); it.hasNext(); )
        {
            CredentialRecord record = (CredentialRecord)it.next();
            X509Certificate userCert = record.getCertificate();
            if(userCert == null)
            {
                throw new EntrustPKIXCMPException("A certificate was requested for the '"+record.getSecondaryInfoId().toMessageString()+"' certificate definition, however, the certificate that was returned is not in plaintext format (plaintext format is expected)");
            }
            // The lookup by secondary info id only finds a request if that id equals the policy
            // definition used as the map key. Records for other definitions are ignored.
            EntrustP10CertReqInfo req = (EntrustP10CertReqInfo)reqInfoMap.get(record.getSecondaryInfoId());
            // only accept a certificate that certifies the requested public key
            if(req != null && Arrays.equals(req.getPublicKey().getEncoded(), userCert.getPublicKey().getEncoded()))
            {
                req.setUserCertificate(userCert);
            }
        }
        // Every non-null request must now hold a certificate. A returned certificate with a
        // different public key also ends here.
        for(int i = 0; i < reqCount; i++)
        {
            if(certReqInfo[i] != null && certReqInfo[i].getUserCertificate() == null)
            {
                throw new EntrustPKIXCMPException("A certificate was requested for the '"+certReqInfo[i].getCertDefnId().toMessageString()+"' certificate definition, but was not returned by the Entrust Authority Security Manager (EASM)");
            }
        }
    }
    // return the default protocol encryption key for the protocol key type, or a generated one
    private PublicKey getProtocolEncryptionKey()
    throws EntrustPKIXCMPException
    {
        EntrustAsymKeyType keyType = this.session.getProtocolKeyType(true, null);

        if(keyType.isRsaKeyType())
        {
            // Only RSA types named in protocolKeys use a fixed key. Other RSA sizes and all
            // non-RSA types generate a new pair.
            PublicKey key = (PublicKey) protocolKeys.get(keyType.toString());
    
            // no default key for this key type falls through to key generation
            if(key != null)
            {
                return key;
            }
        }
        // otherwise generate a protocol encryption key
        try
        {
            // Only the public half is returned; the generated private key is not kept.
            return PkixCmpTransaction.generateSoftwareKeyPair(keyType).getPublic();
        }
        catch(KeyGenerationException ex)
        {
            throw new EntrustPKIXCMPException("Unable to generate protocol encryption key-pair", ex);
        }
    }   
}
