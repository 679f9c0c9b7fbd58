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
    // DER-encoded RSA-1024 public key (a protocol encryption key whose private key nobody keeps)
    private static byte[] defaultKey1024Bytes =
    {
        48, -127, -97, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3, -127,
        -115, 0, 48, -127, -119, 2, -127, -127, 0, -110, 94, 31, 59, 89, -124, -96, -40, -31, -16, 84,
        -106, 116, -85, -117, -101, -36, -127, 40, -50, -71, 34, 57, -74, 15, 62, -122, -93, -7, 58, 96,
        -98, 107, 11, -113, 51, 67, -33, -40, 113, -102, 116, 93, 36, -48, -5, 51, 76, 62, 85, 89,
        88, 108, 37, -113, -87, 56, -84, 47, -69, 8, -53, 38, -65, 81, 38, 123, 7, 95, -1, -96,
        -109, -64, -116, 24, 37, 37, -65, 115, 88, -16, -11, 106, 94, -45, -57, 41, -123, 124, 41, 97,
        -41, 108, 113, 46, 38, -49, 53, -14, -77, 39, 97, 95, -23, 56, -33, -48, -48, -105, 40, 106,
        22, 89, -8, 89, -1, -25, 85, -118, -37, 1, -95, -88, -60, -112, -46, 9, -71, 2, 3, 1,
        0, 1
    };
    // DER-encoded RSA-2048 public key (a protocol encryption key whose private key nobody keeps)
    private static byte[] defaultKey2048Bytes =
    {
        48, -126, 1, 34, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3,
        -126, 1, 15, 0, 48, -126, 1, 10, 2, -126, 1, 1, 0, -48, -90, -68, 32, -8, -3, -68,
        100, 103, -114, 66, 77, 80, 24, 73, 57, 73, -116, -34, 4, 15, 70, -118, 30, -127, -40, -11,
        -10, 106, -13, -60, -72, -83, 39, -7, 58, -126, -126, -115, -78, 28, 96, -99, 62, 69, -5, 123,
        -6, 86, 55, -104, -128, 23, 107, -43, -111, -68, -128, -64, -104, 89, 63, 42, 121, 60, -124, 0,
        91, 7, -95, -33, -7, -89, 102, 116, 41, 19, 88, -23, -44, -3, -111, 71, 113, -43, -126, 42,
        -104, 123, 68, 48, -98, 120, -6, 102, 34, -112, -55, 11, 25, 37, 5, -28, -16, -91, -8, -89,
        85, 103, -12, -97, -3, 59, 39, 124, -68, 45, 33, -82, -29, -46, 0, 57, -115, -36, 23, 55,
        -104, -79, -108, 44, -39, 18, 98, 105, 31, 40, 53, -74, -105, -92, 104, 23, -47, -66, 41, -96,
        -40, -91, -19, -114, 127, 103, -77, 17, -69, 35, 11, -46, -98, -125, -122, 34, -70, 21, -5, -83,
        -32, -124, 90, 69, 50, 31, 18, 13, -41, -71, 52, -119, -98, 5, -19, -81, 21, 98, 72, -29,
        24, 45, -14, 63, 100, -25, 98, 70, 43, 77, 80, 24, -59, -9, -88, -119, -126, 36, -80, -56,
        -61, -56, -49, -82, 40, 73, 10, -16, -57, 78, 83, 105, 5, -67, -23, 112, -17, -47, -77, 93,
        125, -100, 118, 124, -90, -96, -108, -46, 12, 91, -12, -38, -55, -66, 56, -2, -27, 86, 73, -83,
        48, -84, 127, 32, -90, 34, -100, -102, 107, 2, 3, 1, 0, 1
    };
    // DER-encoded RSA-3072 public key (a protocol encryption key whose private key nobody keeps)
    private static byte[] defaultKey3072Bytes =
    {
        48, -126, 1, -94, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3,
        -126, 1, -113, 0, 48, -126, 1, -118, 2, -126, 1, -127, 0, -81, 67, 63, -47, -88, 111, 76,
        -28, -29, 95, -74, -112, 3, 19, -61, -50, 113, 82, -118, -92, -1, 110, 72, 89, -86, 62, -108,
        -53, 20, 34, -93, -23, 23, 55, 4, 25, -80, -98, -52, -24, 70, -115, 46, 71, -57, -62, -96,
        -33, 16, 127, 91, 5, -31, -93, -21, 37, 123, -26, -67, 25, -126, -107, -52, -61, -28, 59, -24,
        116, -124, -56, 73, -76, -12, 86, 120, 100, -57, -48, 36, -55, -44, -84, 103, 86, 77, -75, -114,
        -40, 112, -90, 79, 64, 2, -18, -66, -63, 82, 5, 69, 38, 72, 52, 42, -114, -42, 9, -53,
        69, -128, 21, 110, 10, -1, 88, 118, 57, -8, 107, -67, -40, -25, -48, 106, -17, -13, -38, -86,
        5, -47, 19, 105, -80, -27, 92, 121, -72, -12, -47, 7, -49, -62, 63, -31, -47, -57, -21, -112,
        75, -106, 76, 23, 105, -80, -18, 73, 73, 10, -34, 47, -61, 100, -59, 73, 52, -97, 86, -30,
        67, -95, 19, -60, 3, -4, 9, 72, 8, -97, 123, 8, -115, -72, 40, 15, -81, 36, 43, -94,
        110, 31, -118, -94, 126, 108, 48, -91, -88, 18, -64, 80, 22, -36, 53, -61, 108, 115, 12, 27,
        -92, -12, -112, -92, 2, -22, 123, 64, 96, 86, 100, -96, 118, -120, -119, 79, 59, 61, 100, -103,
        69, 13, -102, 13, -49, 55, -29, -113, -24, -94, 32, 119, 106, -90, 32, 72, 0, 26, 6, -103,
        21, 37, 60, 18, 19, 7, -11, 49, 47, 117, -100, 6, -74, -52, 88, -83, 49, -125, -30, 104,
        85, -113, 31, 63, -123, 73, -99, -46, -9, -18, -85, -23, -119, -15, 35, 86, -109, 119, 28, 63,
        -35, 111, -57, -104, 1, -87, -8, -48, 117, -20, 5, -14, -52, -62, -40, -12, 53, 17, 34, 78,
        5, 20, -125, 39, 8, 107, -9, -106, -1, 69, -108, 105, -58, 8, 111, -26, 39, -96, 83, 103,
        -10, 82, -126, -8, -67, 88, 35, -33, 18, 88, 56, -80, -16, 111, 48, -27, 99, -54, 112, 67,
        48, -47, 70, -4, 19, -32, -14, -22, 27, -20, 45, 76, -1, -21, 127, -93, -47, 1, 17, -114,
        83, 63, -15, -106, 88, -23, 90, 105, -127, -115, -58, 27, 124, -108, -93, -33, -107, 2, 3, 1,
        0, 1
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
