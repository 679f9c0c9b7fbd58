package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.CertOrEncCert;
import com.solrator.toolkit.asn1.cmpv1.CertRepMessage;
import com.solrator.toolkit.asn1.cmpv1.CertResponse;
import com.solrator.toolkit.asn1.cmpv1.CertifiedKeyPair;
import com.solrator.toolkit.asn1.cmpv1.ErrorMsgContent;
import com.solrator.toolkit.asn1.cmpv1.KeyRecRepContent;
import com.solrator.toolkit.asn1.cmpv1.PKIBody;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.asn1.cmpv1.PKIStatusInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventInfo;
import com.solrator.toolkit.asn1.crmf.CertReqMsg;
import com.solrator.toolkit.asn1.crmf.CertRequest;
import com.solrator.toolkit.asn1.crmf.CertTemplate;
import com.solrator.toolkit.asn1.crmf.Controls;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;
import com.solrator.toolkit.asn1.crmf.regCtrl.OldCertId;
import com.solrator.toolkit.asn1.crmf.regCtrl.PKIArchiveOptions;
import com.solrator.toolkit.asn1.crmf.regCtrl.PKIPublicationInfo;
import com.solrator.toolkit.asn1.crmf.regCtrl.ProtocolEncrKey;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.KeyGenerationException;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.policies.EntrustAsymKeyType;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.KeyUsage;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Implementation of PKIX-CMP key transactions.
 */
final class CmpKeyTransaction extends PkixCmpTransaction
{
    /**
     * These IDs are the keys of every reqInfoMap used here, and they decide which request builder
     * and which response checks apply.
     */
    private static final EntrustCertInfoId encryptionCertInfoId = new EntrustCertInfoId("Encryption");
    private static final EntrustCertInfoId verificationCertInfoId = new EntrustCertInfoId("Verification");

    /**
     * Set only by decryptCertificate and cleared whenever a new request is built. While it is
     * non-null, confirmation and error messages are MACed with it instead of the auth code or a
     * signature.
     */
    private byte[] protectionKey;

    /**
     * Constructs a key-transaction object that uses the manager transport to communicate
     * with the server.
     */
    CmpKeyTransaction(ManagerTransport transport)
    {
        super(transport);
        transactionMode = MODE_LIMITED;
    }

    /**
     * Constructs a key-transaction object without a manager transport.
     */
    CmpKeyTransaction()
    {
        transactionMode = MODE_LIMITED;
    }

    /**
     * Initializes the key transaction by establishing user information and reference data
     * required for subsequent messages to succeed.
     *
     * @param USRsigKey A unique private key of the subject of the entity making the request.
     * @param USRsigCert The certificate that contains the signature verification public key that
     * corresponds to the signature key.
     * @param validationInfo Specifies the user status date to use when validating the user certificate.
     * @param USRdn The fully-distinguished name of the user.
     * @param CAdn The distinguished name of the CA that is the target of the session.
     *
     * @throws EntrustPKIXCMPException To indicate that a general error has occurred. The nested
     * exception contains the details of the error.
     */
    void initialize(PrivateKey USRsigKey, X509Certificate USRsigCert, ValidationInfo validationInfo,
                    Name USRdn, Name CAdn)
        throws EntrustPKIXCMPException
    {
        runGeneralMessageInit(USRsigKey, USRsigCert, validationInfo, USRdn, CAdn, null);
    }

    /**
     * Initializes the object for, and then sends the Key-Update request.
     *
     * @param reqInfo The holder of the request parameters. All relevant fields must be present. It
     * must be for either the <i>verification</i> or the <i>encryption</i> certificate definition.
     * @param USRsigKey The authenticated user's private signing key; pass <b>null</b> to use the
     * signing key already held by this session.
     * @param USRsigCert The actively maintained pkix-cmp certificate; pass <b>null</b> to use the
     * certificate already held by this session. Both values must be given to replace the held ones.
     * @param protocolKey The client's protocol encryption key. Can be <b>null</b> to indicate the
     * server must use the value of the PublicKey field specified in the <i>reqInfo</i> object.
     * @param newKey The protocol decryption key used when processing the response.
     *
     * @throws EntrustPKIXCMPException To indicate that a general error has occurred. The nested
     * exception contains the details of the error.
     * @throws IllegalArgumentException If there is a problem with the given parameters.
     * @throws IllegalStateException If invoked in the wrong sequence.
     */
    void keyUpdate(EntrustPKIXCMPInjectedCertReqInfo reqInfo, PrivateKey USRsigKey, X509Certificate USRsigCert,
                   PublicKey protocolKey, PrivateKey newKey)
        throws EntrustPKIXCMPException
    {
        if (reqInfo == null) {
            throw new IllegalArgumentException("Certificate request information is required but was not provided");
        }
        if (state != STATE_INIT_USER_READY) {
            throw new IllegalStateException("Before a Key-Update transaction can be done, a General Message " +
                                            "transaction for an initialized user must be successfully completed");
        }
        // The held key and certificate are replaced only when both are given; a single non-null
        // value is ignored and the held pair is used.
        if (USRsigKey != null && USRsigCert != null) {
            userSigningKey = USRsigKey;
            userVerifyCert = USRsigCert;
        }

        PKIMessage respMessage = null;

        // Build the request and send it
        PKIMessage reqMessage;
        try {
            reqMessage = createKeyUpdateRequest(reqInfo, userSigningKey, userVerifyCert, protocolKey);
            sendMessage(reqMessage);

        } catch (EntrustPKIXCMPException e) {

            resetOnError();
            throw new EntrustPKIXCMPException("PKIX-CMP error during Key Update", e);
        }

        // The state is advanced only after the request has been sent; a failure while building or
        // sending resets the session first.
        state = STATE_PENDING_CONFIRM;

        // Receive the response
        try {
            respMessage = receiveMessage();

            Map reqInfoMap = new HashMap();
            // processKeyRecoveryResponse takes a map keyed by definition ID, so the single request
            // information is stored under its own ID.
            reqInfoMap.put(reqInfo.getCertDefnId(), reqInfo);
            
            processKeyRecoveryResponse(reqMessage, respMessage, validationInfo, reqInfoMap, newKey);

        } catch (EntrustPKIXCMPException e) {

            if (!e.causedBySecurityManagerError()) {
                // Do not send error if there was an error at the server
                sendError(e.getMessageChain());
            }

            resetOnError();
            throw new EntrustPKIXCMPException("PKIX-CMP error during Key Update", e);
        }
    }

    /**
     * Returns the protocol mode associated with this session.
     */
    @Override
    int getTransactionType()
    {
        // Returns the same value both constructors store in transactionMode; the two must stay
        // equal.
        return MODE_LIMITED;
    }

    /**
     * Builds an initialization request message holding a signing/verification and a
     * decryption/encryption certificate request.
     *
     * @param issuedRef The CA issued reference number for the initialization.
     * @param issuedAuth The CA issued authentication code used for initialization.
     * @param reqInfoMap The holder of the certificate request parameters. All relevant fields
     * must be present. This map can have two entries: <i>verification</i> and <i>encryption</i>.
     * Both entries must provide a value object.
     * @param protocolKey The client's protocol encryption key. Can be <b>null</b> to indicate the
     * server must use the value of the PublicKey field specified in the encryption request
     * information.
     */
    @Override
    PKIMessage buildInitializationRequest(SecureStringBuffer issuedRef, SecureStringBuffer issuedAuth,
                                          Map reqInfoMap, PublicKey protocolKey)
        throws EntrustPKIXCMPException
    {
        try {
            // A new 16-byte sender nonce is drawn for every request, and the recipient nonce is
            // cleared because this message starts a new exchange.
            senderNonce = new byte[NONCE_LENGTH];

            random.nextBytes(senderNonce);
            recipNonce = null;

            // The transaction ID is the decimal form of four random bytes
            byte[] genBytes = new byte[4];
            random.nextBytes(genBytes);
            // Four bytes are read as a signed integer and made positive, giving 0 to 2147483648.
            // For example, FF FF FF FF reads as -1 and becomes "1", and 80 00 00 00 becomes
            // "2147483648".
            transactionId = Util.toASCIIBytes((new BigInteger(genBytes)).abs().toString());

            // Build the header using the issued reference and authentication code
            PKIHeader header = buildHeader(issuedRef, null, null, null, null);

            // Cleared so that a protection key obtained in an earlier exchange does not protect
            // this exchange's confirmation or error message.
            protectionKey = null;

            // Build the certificate request to be inserted into the body
            CertReqMsg[] certReqBody = new CertReqMsg[2];

            EntrustPKIXCMPInjectedCertReqInfo info = (EntrustPKIXCMPInjectedCertReqInfo)(reqInfoMap.get(verificationCertInfoId));
            if (info == null) {
                throw new EntrustPKIXCMPException("Certificate request information for the signing/verification key/certificate was not provided but is required");
            }
            // Request IDs 0 and 1 set here are matched against the response IDs in
            // processCertResponses. The proof of possession uses the issued auth code with no
            // subject DN.
            certReqBody[0] = createSigningCertRequest(0, issuedAuth, null, info, protocolKey);

            info = (EntrustPKIXCMPInjectedCertReqInfo)(reqInfoMap.get(encryptionCertInfoId));
            if (info == null) {
                throw new EntrustPKIXCMPException("Certificate request information for the decryption/encryption key/certificate was not provided but is required");
            }
            // Either the encryption public key or a protocol key must be present, since a null
            // protocol key tells the server to use the public key from the request information.
            if (info.getPublicKey() == null && protocolKey == null) {
                throw new EntrustPKIXCMPException("A client protocol encryption key was not provided but is required");
            }
            certReqBody[1] = createEncryptionCertRequest(1, info, protocolKey);

            PKIBody body = new PKIBody(0, certReqBody);
            PKIMessage pkiMessage = new PKIMessage(header, body);

            // Protect the message
            byte[] bodyBytes = DerCoder.encode(pkiMessage.toASN1Object());
            // The issued authentication code is the MAC secret. The MAC covers the DER encoding of
            // the message before protection is attached, so the header and body must not change
            // after this line.
            pkiMessage.setProtection(computePbmMac(bodyBytes, issuedAuth.toUSASCIIByteArray(), header.getProtectionAlg()));

            return pkiMessage;

        } catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException("Unable to generate the initialization request", e);
        }
    }

    /**
     * Builds a key-recovery request message. This method will generate certificate request
     * information for the signing/verification certificate and for the decryption/encryption
     * certificate (if key backup is not allowed).
     *
     * @param issuedRef The CA issued reference number used to initiate key-recovery.
     * @param issuedAuth The CA issued authentication code used to initiate key-recovery.
     * @param reqInfoMap The holder of the certificate request parameters. All relevant fields
     * must be present. This map can have two entries: <i>verification</i> and <i>encryption</i>.
     * Both entries must provide a value object.
     * @param protocolKey The client's protocol encryption key. It is required.
     */
    @Override
    PKIMessage buildKeyRecoveryRequest(SecureStringBuffer issuedRef, SecureStringBuffer issuedAuth,
                                       Map reqInfoMap, PublicKey protocolKey)
        throws EntrustPKIXCMPException
    {
        try {
            senderNonce = new byte[NONCE_LENGTH];

            random.nextBytes(senderNonce);

            recipNonce = null;

            // The transaction ID is the decimal form of four random bytes
            byte[] genBytes = new byte[4];
            random.nextBytes(genBytes);
            transactionId = Util.toASCIIBytes((new BigInteger(genBytes)).abs().toString());

            // Build the header using the issued reference and authentication code
            PKIHeader header = buildHeader(issuedRef, null, null, null, null);

            protectionKey = null;

            // Build the certificate request to be inserted into the body
            CertReqMsg[] certReqBody;

            // Unlike initialization, key recovery always requires a protocol key, and it is
            // checked before any request is built.
            if (protocolKey == null) {
                throw new EntrustPKIXCMPException("A client protocol encryption key was not provided but is required");
            }

            EntrustPKIXCMPInjectedCertReqInfo info = (EntrustPKIXCMPInjectedCertReqInfo)(reqInfoMap.get(verificationCertInfoId));
            if (info == null) {
                throw new EntrustPKIXCMPException("Certificate request information for the signing/verification key/certificate was not provided but is required");
            }

            // With key backup allowed only the signing request is sent and the encryption keys are
            // expected from backup. Without it the client also supplies its own encryption key
            // pair in a second request.
            if (clientSettings.getKeyBackupAllowed()) {

                certReqBody = new CertReqMsg[1];

                certReqBody[0] = createSigningCertRequest(0, issuedAuth, null, info, protocolKey);

            } else {

                certReqBody = new CertReqMsg[2];

                certReqBody[0] = createSigningCertRequest(0, issuedAuth, null, info, protocolKey);

                info = (EntrustPKIXCMPInjectedCertReqInfo)(reqInfoMap.get(encryptionCertInfoId));
                if (info == null) {
                    throw new EntrustPKIXCMPException("Certificate request information for the decryption/encryption key/certificate was not provided but is required");
                }
                certReqBody[1] = createEncryptionCertRequest(1, info, protocolKey);
            }

            PKIBody body = new PKIBody(9, certReqBody);
            PKIMessage pkiMessage = new PKIMessage(header, body);

            // Protect the message
            byte[] bodyBytes = DerCoder.encode(pkiMessage.toASN1Object());
            pkiMessage.setProtection(computePbmMac(bodyBytes, issuedAuth.toUSASCIIByteArray(), header.getProtectionAlg()));

            return pkiMessage;

        } catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException("Unable to generate the key-recovery request", e);
        }
    }

    /**
     * Builds a key-update request message for the certificate definition given by the
     * request information.
     *
     * @param reqInfo The holder of the request parameters. All relevant fields must be present.
     * @param USRsigKey The authenticated user's private signing key.
     * @param USRsigCert The actively maintained cmp certificate.
     * @param protocolKey The clients protocol encryption key. Can be <b>null</b> to indicate
     * the server must use the value of the PublicKey field in the reqInfo parameter.
     */
    PKIMessage createKeyUpdateRequest(EntrustPKIXCMPInjectedCertReqInfo reqInfo, PrivateKey USRsigKey,
                                      X509Certificate USRsigCert, PublicKey protocolKey)
        throws EntrustPKIXCMPException
    {
        try {
            senderNonce = new byte[NONCE_LENGTH];

            random.nextBytes(senderNonce);

            recipNonce = null;

            // The transaction ID is the decimal form of four random bytes
            byte[] genBytes = new byte[4];
            random.nextBytes(genBytes);
            transactionId = Util.toASCIIBytes((new BigInteger(genBytes)).abs().toString());

            // Build the header
            PKIHeader header = buildHeader(null, USRsigKey, USRsigCert, userDN, caDN);

            protectionKey = null;

            // Build the certificate request to be inserted into the body
            CertReqMsg[] certReqBody = new CertReqMsg[1];

            EntrustCertInfoId defnId = reqInfo.getCertDefnId();

            if (verificationCertInfoId.isEquivalent(defnId)) {
                // For key update the proof of possession uses the subject DN of the current
                // certificate instead of an auth code, so USRsigCert must not be null.
                certReqBody[0] = createSigningCertRequest(0, null, USRsigCert.getSubjectDN(), reqInfo, protocolKey);
            } else if (encryptionCertInfoId.isEquivalent(defnId)) {
                certReqBody[0] = createEncryptionCertRequest(0, reqInfo, protocolKey);
                // The check follows the build but throws before the message is returned, so no
                // request lacking both keys leaves this method. With backup disabled,
                // createEncryptionCertRequest already rejects a missing public key.
                if (reqInfo.getPublicKey() == null && protocolKey == null) {
                    throw new EntrustPKIXCMPException("A client protocol encryption key was not provided but is required");
                }
            } else {
                // Only the verification and encryption definitions are accepted.
                throw new EntrustPKIXCMPException("Key management request information was provided with an unknown certificate definition identifier '" + defnId.toMessageString() + "'");
            }
            PKIBody body = new PKIBody(7, certReqBody);
            PKIMessage pkiMessage = new PKIMessage(header, body);

            protectMessageWithKey(pkiMessage, USRsigKey);

            return pkiMessage;

        } catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException("Unable to generate the key-update request", e);
        }
    }

    /**
     * Builds a confirmation for the state of the initialization or key management exchange.
     * The header uses the reference number when it is set, otherwise it is built for the user's
     * signing key. The message is protected using the protection key when one is set, otherwise
     * using the authCode when it is set, otherwise it is signed with the user's signing key.
     */
    @Override
    PKIMessage buildConfirmation()
        throws EntrustPKIXCMPException
    {
        try {
            PKIHeader header;
            // When refNum is set, the header keeps the protection algorithm from buildHeader. The
            // password-based algorithm with the zeroed salt is installed only on the signing-key
            // header path.
            if (refNum != null) {
                header = buildHeader(refNum, null, null, null, null);
            } else {
                header = buildHeader(null, userSigningKey, userVerifyCert, userDN, caDN);
                if (protectionKey != null) {
                    // A protection key is set, so protect with a password-based MAC using a zeroed salt
                    byte[] pbmDataSalt = new byte[SALT_SIZE];
                    header.setProtectionAlg(buildPbmProtectionAlg(pbmDataSalt));
                }
            }

            // The confirmation body has no content
            PKIBody body = new PKIBody(19, null);
            PKIMessage pkiMessage = new PKIMessage(header, body);
            // Protection precedence is the protection key, then authCode, then a signature with
            // userSigningKey. The MAC covers the DER encoding before protection is attached, so
            // the header and body must already be final.
            if (protectionKey != null) {
                byte[] bodyBytes = DerCoder.encode(pkiMessage.toASN1Object());
                pkiMessage.setProtection(computePbmMac(bodyBytes, protectionKey, header.getProtectionAlg()));
            } else if (authCode != null) {
                byte[] bodyBytes = DerCoder.encode(pkiMessage.toASN1Object());
                pkiMessage.setProtection(computePbmMac(bodyBytes, authCode.toUSASCIIByteArray(), header.getProtectionAlg()));
            } else {
                protectMessageWithKey(pkiMessage, userSigningKey);
            }

            return pkiMessage;

        } catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException("Unable to generate the confirmation", e);
        }
    }

    /**
     * Builds an error message for the state of the initialization or key management exchange.
     * The header uses the reference number when it is set, otherwise it is built for the user's
     * signing key. The message is protected using the protection key when one is set, otherwise
     * using the authCode when it is set, otherwise it is signed with the user's signing key.
     */
    @Override
    PKIMessage buildErrorMessage(String errorMessage)
        throws EntrustPKIXCMPException
    {
        try {
            PKIHeader header;
            if (refNum != null) {
                header = buildHeader(refNum, null, null, null, null);
            } else {
                header = buildHeader(null, userSigningKey, userVerifyCert, userDN, caDN);
                if (protectionKey != null) {
                    // A protection key is set, so protect with a password-based MAC using a zeroed salt
                    byte[] pbmDataSalt = new byte[SALT_SIZE];
                    header.setProtectionAlg(buildPbmProtectionAlg(pbmDataSalt));
                }
            }

            ErrorMsgContent errorContent = new ErrorMsgContent(new PKIStatusInfo(2));
            errorContent.setErrorCode(NEG_BIG_VALUE);
            // The given text is added to the error details alongside the fixed status and error
            // code.
            errorContent.addErrorDetails(errorMessage);
            PKIBody body = new PKIBody(23, errorContent);
            PKIMessage pkiMessage = new PKIMessage(header, body);
            // Same protection precedence and encoding rule as buildConfirmation.
            if (protectionKey != null) {
                byte[] bodyBytes = DerCoder.encode(pkiMessage.toASN1Object());
                pkiMessage.setProtection(computePbmMac(bodyBytes, protectionKey, header.getProtectionAlg()));
            } else if (authCode != null) {
                byte[] bodyBytes = DerCoder.encode(pkiMessage.toASN1Object());
                pkiMessage.setProtection(computePbmMac(bodyBytes, authCode.toUSASCIIByteArray(), header.getProtectionAlg()));
            } else {
                protectMessageWithKey(pkiMessage, userSigningKey);
            }

            return pkiMessage;

        } catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException("Unable to generate the error", e);
        }
    }

    /**
     * Builds a certificate request that corresponds to the signing/verification certificate.
     * This method must always and only be used to generate requests for certificates that
     * correspond to client generated keys.
     *
     * @param certReqId The certificate request ID associated with this request.
     * @param authCode The authentication code used when building the proof of possession.
     * @param USRdn The subject DN used when building the proof of possession.
     * @param reqInfo The holder of all relevant parameters that describe the requested certificate.
     * This must include the signing public key and the signing private key.
     * @param protocolKey The client's protocol encryption key. Can be <b>null</b> to indicate the
     * server must use the value of the PublicKey field specified in the reqInfo object.
     *
     * @see EntrustPKIXCMPInjectedCertReqInfo
     */
    private CertReqMsg createSigningCertRequest(int certReqId, SecureStringBuffer authCode, Principal USRdn,
                                                EntrustPKIXCMPInjectedCertReqInfo reqInfo, PublicKey protocolKey)
        throws EntrustPKIXCMPException
    {
        try {

            CertTemplate certTemplate = new CertTemplate();
            certTemplate.setVersion(2); // X.509v3

            // Build the public key section from the public key provided
            PublicKey publicKey = reqInfo.getPublicKey();
            // Both keys are required: the public key goes into the template and the private key
            // signs the proof of possession.
            if (publicKey == null) {
                throw new EntrustPKIXCMPException("The verification public key was not provided by is required");
            }

            PrivateKey signKey = reqInfo.getPrivateKey();
            if (signKey == null) {
                throw new EntrustPKIXCMPException("The signing private was not provided by is required");
            }
            certTemplate.setPublicKey(publicKey);

            // Request the digital signature key usage
            try {
                certTemplate.addExtension(new KeyUsage(KeyUsage.digitalSignature));
            } catch (X509ExtensionException e) {
                // The key usage is a fixed value, so an extension error is treated as a
                // programming error and thrown unchecked.
                throw new RuntimeException("Logic error:" + e.toString());
            }

            CertRequest certReq = new CertRequest(BigInteger.valueOf(certReqId), certTemplate);

            // Set the publication and archive controls
            Controls controls = new Controls(new PKIPublicationInfo(false));
            // Signing requests always pass false for publication and FALSE for archiving, unlike
            // encryption requests.
            controls.addControl(new PKIArchiveOptions(2, Boolean.FALSE));

            // Add the protocol encryption key if it is not null
            if (protocolKey != null) {
                controls.addControl(new ProtocolEncrKey(protocolKey));
            }
            // Add oldCertID if old certificate is not Null
            X509Certificate oldCert = reqInfo.getCertificate();
            // The old certificate ID is added only when the request information holds a
            // certificate.
            if (oldCert != null) {
                OldCertId oldCertId = new OldCertId(oldCert);
                controls.addControl(oldCertId);
            }
            certReq.setControls(controls);
            // The proof of possession set next is what processCertResponses uses to recognise this
            // as the signing request.
            CertReqMsg certReqMsg = new CertReqMsg(certReq);

            // Build the ProofOfPossession object for the signing key-pair
            certReqMsg.setPOP(buildProofOfPossession(publicKey, signKey, authCode, USRdn));

            return certReqMsg;

        } catch (EntrustPKIXCMPException e) {

            throw new EntrustPKIXCMPException("Error occured while generating a certificate request that corresponds to the signing key-pair", e);
        }
    }

    /**
     * Builds a certificate request that corresponds to the decryption/encryption certificate.
     * When key backup is not allowed, the request information must hold the client generated
     * public and private keys.
     *
     * @param certReqId The certificate request ID associated with this request.
     * @param reqInfo The holder of all relevant parameters that describe the requested certificate.
     * @param protocolKey The client's protocol encryption key. Can be <b>null</b> to indicate
     * the server must use the value of the PublicKey field specified in the reqInfo object.
     *
     * @see EntrustPKIXCMPInjectedCertReqInfo
     */
    private CertReqMsg createEncryptionCertRequest(int certReqId, EntrustPKIXCMPInjectedCertReqInfo reqInfo,
                                                   PublicKey protocolKey)
        throws EntrustPKIXCMPException
    {
        CertTemplate certTemplate = new CertTemplate();
        certTemplate.setVersion(2); // X.509v3

        // Build the public key section from the public key provided
        PublicKey publicKey = reqInfo.getPublicKey();
        PrivateKey decryptKey = reqInfo.getPrivateKey();

        boolean keyBackupAllowed = clientSettings.getKeyBackupAllowed();
        // The keys are mandatory only when backup is disabled. With backup allowed, a missing
        // public key leaves the template without one.
        if (!keyBackupAllowed) {
            if (publicKey == null) {
                throw new EntrustPKIXCMPException("The encryption public key was not provided by is required");
            }
            if (decryptKey == null) {
                throw new EntrustPKIXCMPException("The decryption private was not provided by is required");
            }
        }
        if (publicKey != null) {
            certTemplate.setPublicKey(publicKey);
        }
        // Request the key encipherment key usage
        try {
            certTemplate.addExtension(new KeyUsage(KeyUsage.keyEncipherment));
        } catch (X509ExtensionException e) {
            throw new RuntimeException("Logic error:" + e.toString());
        }

        CertRequest certReq = new CertRequest(BigInteger.valueOf(certReqId), certTemplate);

        // Set the publication and archive controls
        Controls controls = new Controls(new PKIPublicationInfo(true));

        // The archive flag follows the key backup setting, which also decides how responses are
        // checked for a returned private key.
        controls.addControl(new PKIArchiveOptions(2, Boolean.valueOf(keyBackupAllowed)));
        // Add the protocol encryption key if it is not null
        if (protocolKey != null) {
            controls.addControl(new ProtocolEncrKey(protocolKey));
        }
        // Add oldCertID if oldcertificate is not Null
        X509Certificate oldCert = reqInfo.getCertificate();
        if (oldCert != null) {
            OldCertId oldCertId = new OldCertId(oldCert);
            controls.addControl(oldCertId);
        }
        certReq.setControls(controls);
        // No proof of possession is attached; processCertResponses relies on this to identify the
        // encryption response.
        return new CertReqMsg(certReq);
    }

    /**
     * Handles a response returned from the server whose body holds key-recovery content.
     *
     * @param reqMessage The request sent to the server that resulted in the response message.
     * @param respMessage The response message received from the server.
     * @param refNum The issued reference number that was used to protect the message.
     * @param reqInfoMap The holder of all relevant parameters that describe the certificates sent
     * with the request message. This must include the signing public key and private key; if key-
     * backup is disabled, this must also include the decryption public key and private key.
     * @param protocolKey The protocol decryption key paired with the protocol encryption key
     * sent with the request message.
     */
    @Override
    void handleResponse(PKIMessage reqMessage, PKIMessage respMessage, SecureStringBuffer refNum,
                        Map reqInfoMap, PrivateKey protocolKey)
        throws EntrustPKIXCMPException
    {
        // Check the status, transaction ids, and nonces
        checkResponseBody(reqMessage, respMessage, refNum, null);
        // The request body is read as certificate request messages and the response body as
        // key-recovery content; any other body type fails the cast.
        extractKeysFromKeyRecRep((CertReqMsg[])reqMessage.getBody().getValue(),
                                 (KeyRecRepContent)(respMessage.getBody().getValue()),
                                 reqInfoMap, protocolKey);
    }

    /**
     * Processes the certificate response message associated with an initialize request.
     *
     * @param certReqMsg The body of a request message.
     * @param certRepMsg The body of the response.
     * @param reqInfoMap The holder of all relevant parameters that describe the certificates sent
     * with the request message. This must include the signing public key and private key; if key-
     * backup is disabled, this must also include the decryption public key and private key.
     * @param protocolKey The protocol decryption key paired with the protocol encryption key
     * sent with the request message.
     */
    @Override
    void processCertResponses(CertReqMsg[] certReqMsg, CertRepMessage certRepMsg, Map reqInfoMap, PrivateKey protocolKey)
        throws EntrustPKIXCMPException
    {
        try {
            CertResponse[] responses = certRepMsg.getResponse();

            int numOfCertReqs = certReqMsg.length;
            int numberOfCerts = responses.length;
            // Every request needs exactly one response; for example, two requests answered by one
            // response are rejected before anything is stored.
            if (numOfCertReqs != numberOfCerts) {
                throw new EntrustPKIXCMPException("Wrong number of certificate responses received; expecting one certificate response for every certificate request sent: " + "found = " + numberOfCerts + ", expected = " + numOfCertReqs);
            }

            // A new list is started for each reply; credentials stored before a failing entry
            // remain in it.
            caCertList = new LinkedList();
            for (int i = 0; i < numOfCertReqs; i++) {
                CertResponse response = null;
                CertReqMsg reqPart = certReqMsg[i];
                BigInteger certReqId = reqPart.getCertReq().getCertReqId();
                // Get the certificate response associated with the given request, checking the
                // response at the same index first
                if (certReqId.compareTo(responses[i].getCertReqId()) != 0) {
                    for (int j = 0; j < numberOfCerts; j++) {
                        if (certReqId.compareTo(responses[j].getCertReqId()) == 0) {
                            response = responses[j];
                            break;
                        }
                    }
                    if (response == null) {
                        throw new EntrustPKIXCMPException("A certificate response was not received for the certificate request sent with ID = " + certReqId);
                    }
                } else {
                    response = responses[i];
                }

                // Only createSigningCertRequest attaches a proof of possession, so its presence
                // tells the signing request from the encryption request. Adding a proof of
                // possession to encryption requests would send their responses down the signing
                // checks.
                boolean isSigningCert = reqPart.getPOP() != null;
                EntrustCertInfoId defnId;
                if (isSigningCert) {
                    defnId = verificationCertInfoId;
                } else {
                    defnId = encryptionCertInfoId;
                }
                EntrustPKIXCMPInjectedCertReqInfo certInfo = (EntrustPKIXCMPInjectedCertReqInfo)reqInfoMap.get(defnId);
                if (certInfo == null) {
                    throw new EntrustPKIXCMPException("Unable to locate injected certificate request information that corresponds to response '" + certReqId + "' (the " + defnId.getName().toLowerCase() + " certificate");
                }

                CredentialRecord credential = new CredentialRecord(null, defnId);

                try {
                    checkStatus(response.getStatus());

                    CertifiedKeyPair keyPair = response.getCertifiedKeyPair();

                    CertOrEncCert certOrEncryptedCert;
                    try {
                        certOrEncryptedCert = keyPair.getCertOrEncCert();
                    } catch (NullPointerException e) {
                        // The response may carry no certified key pair
                        throw new EntrustPKIXCMPException("The response does not contain a certificate", e);
                    }

                    // Generate the key pair and certificate fields
                    X509Certificate cert = null;
                    PrivateKey privateKey = null;
                    if (isSigningCert) {
                        privateKey = certInfo.getPrivateKey();
                        if (privateKey == null) {
                            throw new EntrustPKIXCMPException("Unable to find the client generated signing private key");
                        }
                        if (keyPair.getPrivateKey() != null) {
                            // A signing private key must never come from the server
                            throw new EntrustPKIXCMPException("A server generated signing private key was recieved; this is incorrect, signing/verification keys must always be client generated");
                        }
                        if (certOrEncryptedCert.getType() == 0) {
                            cert = (X509Certificate)(certOrEncryptedCert.getValue());
                        } else {
                            // the signing cert should never be encrypted
                            throw new EntrustPKIXCMPException("The verification certificate was received in encrypted format, expected plaintext format");
                        }
                    } else {
                        if (!clientSettings.getKeyBackupAllowed()) {
                            privateKey = certInfo.getPrivateKey();
                            if (privateKey == null) {
                                throw new EntrustPKIXCMPException("Unable to find the client generated decryption private key");
                            }
                            if (keyPair.getPrivateKey() != null) {
                                // A decryption private key must not come from the server when key backup is disabled
                                throw new EntrustPKIXCMPException("A server generated decryption private key was recieved; this is incorrect, encryption/decryption keys must be client generated when key backup is disabled");
                            }
                            // With client-generated keys the certificate arrives encrypted and is
                            // decrypted with the client's own decryption key. This also sets the
                            // protection key that buildConfirmation and buildErrorMessage use, so
                            // a confirmation built before this step would be protected
                            // differently.
                            if (certOrEncryptedCert.getType() == 1) {
                                try {
                                    cert = decryptCertificate((EncryptedValue)certOrEncryptedCert.getValue(), privateKey);
                                } catch (EntrustPKIXCMPException e) {
                                    throw new EntrustPKIXCMPException("Failed to decrypt the encrypted encryption certificate", e);
                                }
                            } else {
                                // Encryption cert should be encrypted if using client generated keys
                                throw new EntrustPKIXCMPException("The encryption certificate was received in plain-text format, expecting encrypted format");
                            }
                        } else {
                            if (certOrEncryptedCert.getType() == 0) {
                                cert = (X509Certificate)(certOrEncryptedCert.getValue());
                            } else {
                                // Encryption cert should not be encrypted when backup is allowed
                                throw new EntrustPKIXCMPException("The encryption certificate was received in encrypted format, expecting plain-text format");
                            }
                            // Under key backup the decryption key comes from the server, encrypted
                            // for the protocol encryption key sent with the request, so it is
                            // decrypted with protocolKey. A response without it is rejected.
                            EncryptedValue privateKeyEnc = keyPair.getPrivateKey();
                            if (privateKeyEnc != null) {
                                try {
                                    privateKey = decryptPrivateKey(privateKeyEnc, protocolKey);
                                } catch (EntrustPKIXCMPException e) {
                                    throw new EntrustPKIXCMPException("Failed to decrypt the encrypted server-generated private key", e);
                                }
                            } else {
                                throw new EntrustPKIXCMPException("The private decryption key was not contianed in the response, however, it was expected");
                            }
                        }
                    }
                    credential.setCertificate(cert);
                    credential.setPrivateKey(privateKey);

                    caCertList.add(credential);

                } catch (EntrustPKIXCMPException e) {
                    throw new EntrustPKIXCMPException("There is a problem with certificate response '" + certReqId + "', corresponding to the '" + defnId.getName().toLowerCase() + "' certificate'", e);
                }
            }
            // The CA certificate is selected only after every response has been processed without
            // error.
            selectImmediateCaCert(certRepMsg.getCaPubs());

        } catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException("Unable to extract keys and certificates from response", e);
        }
    }

    /**
     * Loads the returned key and certificate material into the caCertList of credentials.
     * The entries of the key-pair history are added first, followed by the new signing
     * credential. History entries beyond the number of requested certificates are treated
     * as keys recovered from backup and must carry a private key.
     *
     * @param certReqBody The body of the request.
     * @param keyRecRep The body of the response to a key-recovery request.
     * @param reqInfoMap The holder of all relevant parameters that describe the certificates sent
     * with the request message. This must include the signing public key and private key; if key-
     * backup is disabled, this must also include the decryption public key and private key.
     * @param protocolKey The protocol decryption key paired with the protocol encryption key
     * sent with the request message.
     */
    private void extractKeysFromKeyRecRep(CertReqMsg[] certReqBody, KeyRecRepContent keyRecRep, Map reqInfoMap, PrivateKey protocolKey)
        throws EntrustPKIXCMPException
    {
        try {
            checkStatus(keyRecRep.getStatus());

            CertifiedKeyPair[] keyPairHist = keyRecRep.getKeyPairHist();
            X509Certificate newSignCert = keyRecRep.getNewSigCert();
            int numKeyPairHistitems = 0;

            if (keyPairHist != null) {
                numKeyPairHistitems = keyPairHist.length;
            }

            int totalCertsReturned = numKeyPairHistitems;
            if (newSignCert != null) {
                ++totalCertsReturned;
            }

            int numCertReqs = certReqBody.length;
            // The count includes the new signing certificate, so two requests are met by one
            // history entry plus a new signing certificate.
            if (totalCertsReturned < numCertReqs) {
                throw new EntrustPKIXCMPException("The response must contain at least as many keys/certificates as were requested: found = " + numKeyPairHistitems + ", expected = " + numCertReqs);
            }
            // At least one encryption entry is required even when the new signing certificate
            // alone would satisfy the count.
            if (numKeyPairHistitems < 1) {
                throw new EntrustPKIXCMPException("The response must contain at least on encryption key/certificate");
            }

            // The list is replaced before any entry is checked; when a later check fails, it keeps
            // the credentials added so far.
            caCertList = new LinkedList();

            // This is checked only after the counts, so a reply holding enough history entries but
            // no signing certificate still reaches here and fails.
            if (newSignCert == null) {
                throw new EntrustPKIXCMPException("The verification certificate was not received");
            }
            EntrustCertInfoId signDefnId = verificationCertInfoId;
            EntrustPKIXCMPInjectedCertReqInfo signInfo = (EntrustPKIXCMPInjectedCertReqInfo)reqInfoMap.get(signDefnId);
            if (signInfo == null) {
                throw new EntrustPKIXCMPException("Unable to find the signing certificate request information");
            }
            PrivateKey signKey = signInfo.getPrivateKey();
            if (signKey == null) {
                throw new EntrustPKIXCMPException("Unable to find the client-generated signing private key");
            }
            CredentialRecord newSignedCredential = new CredentialRecord(null, signDefnId);
            newSignedCredential.setCertificate(newSignCert);
            newSignedCredential.setPrivateKey(signKey);

            EntrustCertInfoId defnId = encryptionCertInfoId;
            PrivateKey recoveredKey = null;
            boolean keyBackupAllowed = clientSettings.getKeyBackupAllowed();
            // With key backup disabled the client generated the decryption key, so it must be
            // present in the request information. With backup allowed recoveredKey stays null
            // and each history entry supplies its own key.
            if (!keyBackupAllowed) {
                EntrustPKIXCMPInjectedCertReqInfo certInfo = (EntrustPKIXCMPInjectedCertReqInfo)reqInfoMap.get(defnId);
                if (certInfo == null) {
                    throw new EntrustPKIXCMPException("Unable to find the encryption certificate request information");
                }
                recoveredKey = certInfo.getPrivateKey();
                if (recoveredKey == null) {
                    throw new EntrustPKIXCMPException("Unable to find the client-generated decryption private key");
                }
            }

            // Entries before this index are recovered from backup; the remaining ones answer the requests
            int certsNotBeingArchived = totalCertsReturned - numCertReqs;
            // Worked example: with key backup disabled two requests are sent. A reply with three
            // history entries plus a new signing certificate totals four, so the cut-off is 4 - 2
            // = 2. Entries 0 and 1 are recovered keys and entry 2 answers the encryption request.
            // With backup allowed only the signing request is sent, so with three entries the
            // cut-off is 3 and every history entry counts as recovered.
            for (int i = 0; i < numKeyPairHistitems; i++) {
                boolean useCertificateForResponse = (i >= certsNotBeingArchived);
                PrivateKey entryKey = recoveredKey;

                CredentialRecord credential = new CredentialRecord(null, defnId);

                // Get the certificate
                CertOrEncCert certOrEncryptedCert = keyPairHist[i].getCertOrEncCert();
                X509Certificate cert = null;
                // A plain-text certificate is accepted at any position. An encrypted one is
                // accepted only for an entry that answers the request while backup is disabled,
                // and is decrypted with recoveredKey; that decryption also sets the protection key
                // used by later confirmation and error messages.
                if (certOrEncryptedCert.getType() == 0) {
                    cert = (X509Certificate)(certOrEncryptedCert.getValue());

                } else if (!useCertificateForResponse) {
                    throw new EntrustPKIXCMPException("An encryption certificate being recovered from backup was received in encrypted format, expected plain-text format");
                } else if (recoveredKey == null) {
                    throw new EntrustPKIXCMPException("The encryption certificate for a key-backup user was received in encrypted format, expected plain-text format");
                } else {

                    EncryptedValue ev = (EncryptedValue)certOrEncryptedCert.getValue();

                    try {
                        cert = decryptCertificate(ev, recoveredKey);

                    } catch (EntrustPKIXCMPException e) {
                        throw new EntrustPKIXCMPException("Failed to decrypt the encrypted encryption certificate", e);
                    }
                }
                credential.setCertificate(cert);

                // Determine the encrypted private keys and certificates that should be stored
                EncryptedValue recoveredKeyEnc = keyPairHist[i].getPrivateKey();
                try {
                    if (recoveredKeyEnc != null) {
                        // An entry that answers the encryption request must carry no private key
                        // when backup is disabled, because that key was generated by the client.
                        // Recovered entries, and all entries under key backup, must carry one, and
                        // it is decrypted with the protocol decryption key.
                        if (useCertificateForResponse && !keyBackupAllowed) {
                            throw new EntrustPKIXCMPException("A private key was found in the response, but not expected");
                        }
                        try {
                            entryKey = decryptPrivateKey(recoveredKeyEnc, protocolKey);

                        } catch (EntrustPKIXCMPException e) {
                            throw new EntrustPKIXCMPException("Invalid private key received", e);
                        }
                    } else {
                        if (!useCertificateForResponse || keyBackupAllowed) {
                            throw new EntrustPKIXCMPException("A private key was not found in the response, but required");
                        }
                    }
                } catch (EntrustPKIXCMPException e) {
                    throw new EntrustPKIXCMPException("A error occured while parsing the private key that corresponds to certificate '" + cert.getSerialNumber() + "'", e);
                }
                credential.setPrivateKey(entryKey);

                caCertList.add(credential);
            }
            // The signing credential is added after every history entry, so caCertList holds the
            // history entries in response order followed by the signing credential.
            caCertList.add(newSignedCredential);
            selectImmediateCaCert(keyRecRep.getCaCerts());

        } catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException("Unable to extract keys and certificates from response", e);
        }
    }

    /**
     * Returns the default event that the request message should be logged against.
     * This implementation does not return any thing.
     */
    @Override
    final EntrustEventInfo getEventInfo()
    {
        return null;
    }

    /**
     * Generates the protocol encryption key-pair. A key type is chosen when a recovery key is
     * needed and for every request information that holds no public key; the strongest of the
     * chosen key types is used.
     *
     * @return The new key-pair; <b>null</b> if no key type was chosen.
     */
    @Override
    KeyPair generateKeyPair(boolean recoveryKeyNeeded, Iterator keyParamIter, KeyGenerationUtil keyGenerator)
        throws EntrustPKIXCMPException
    {
        EntrustAsymKeyType selectedKeyType = null;
        if (recoveryKeyNeeded) {
            selectedKeyType = getStrongestRecoveryKeyType();
            // With no recovery key type, the stronger of the encryption key type and the user
            // encryption key type is used, starting the comparison from null.
            if (selectedKeyType == null) {
                // The strongest supported fallback strategy
                EntrustAsymKeyType keyType = selectedKeyType;
                keyType = selectStrongerKeyType(keyType, getEncryptionKeyType(clientSettings));
                keyType = selectStrongerKeyType(keyType, getUserEncKeyType(clientSettings));
                selectedKeyType = keyType;
            }
        }
        if (keyParamIter != null) {
            while (keyParamIter.hasNext()) {
                EntrustPKIXCMPInjectedCertReqInfo keyParam = (EntrustPKIXCMPInjectedCertReqInfo)(keyParamIter.next());
                // Only request information without a public key needs this key pair; entries that
                // bring their own key do not affect the choice.
                if (keyParam != null && keyParam.getPublicKey() == null) {
                    // Prefer an EC encryption key type when supported, otherwise the user encryption key type
                    EntrustAsymKeyType keyType = null;
                    // An EC type is taken from the encryption key type only when
                    // supportsKeyGenLevelOne is true. Otherwise, or for a non-EC type, the user
                    // encryption key type is used.
                    if (supportsKeyGenLevelOne()) {
                        keyType = getEncryptionKeyType(clientSettings);
                        if (keyType != null && !keyType.isEcKeyType()) {
                            keyType = null;
                        }
                    }
                    if (keyType == null) {
                        keyType = getUserEncKeyType(clientSettings);
                    }
                    selectedKeyType = selectStrongerKeyType(selectedKeyType, keyType);
                }
            }
        }

        // No key pair is generated when nothing called for one, for example with no recovery key
        // needed and every entry already holding a public key.
        if (selectedKeyType == null) {
            return null;
        }

        try {
            // A supplied key generator takes precedence over software generation.
            if (keyGenerator != null) {
                return keyGenerator.generateKeyPair(new KeyGenerationParams(selectedKeyType, "encryption"));
            } else {
                return generateSoftwareKeyPair(selectedKeyType);
            }
        } catch (KeyGenerationException e) {
            throw new EntrustPKIXCMPException("Unable to generate protocol encryption key-pair", e);
        }
    }

    /**
     * Converts data in the given encryption structure into a certificate. In addition, this
     * method sets the protection key for this transaction from the decrypted data.
     */
    private X509Certificate decryptCertificate(EncryptedValue encryptedValue, PrivateKey decryptionKey)
        throws EntrustPKIXCMPException
    {
        CertDecryptor decryptor = new CertDecryptor(false, true);
        decryptInto(encryptedValue, decryptionKey, decryptor);
        // Each decrypted certificate overwrites the protection key, so after several decryptions
        // the last one is kept.
        protectionKey = decryptor.getProtectionKey();
        return decryptor.getCertificate();
    }
}
