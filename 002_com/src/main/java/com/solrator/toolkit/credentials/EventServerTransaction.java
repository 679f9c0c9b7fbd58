package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.CertOrEncCert;
import com.solrator.toolkit.asn1.cmpv1.CertRepMessage;
import com.solrator.toolkit.asn1.cmpv1.CertResponse;
import com.solrator.toolkit.asn1.cmpv1.CertifiedKeyPair;
import com.solrator.toolkit.asn1.cmpv1.ErrorMsgContent;
import com.solrator.toolkit.asn1.cmpv1.InfoTypeAndValue;
import com.solrator.toolkit.asn1.cmpv1.KeyRecRepContent;
import com.solrator.toolkit.asn1.cmpv1.PKIBody;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.asn1.cmpv1.PKIStatusInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertDefnList;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertHash;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertTypeAndDefn;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEncCertPOP;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventCertificate;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventList;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventReason;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventVerCert;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustNewCertDefn;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustProofOfRA;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustProofOfRAInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustReqReason;
import com.solrator.toolkit.asn1.crmf.AttributeTypeAndValue;
import com.solrator.toolkit.asn1.crmf.CertId;
import com.solrator.toolkit.asn1.crmf.CertReqMsg;
import com.solrator.toolkit.asn1.crmf.CertRequest;
import com.solrator.toolkit.asn1.crmf.CertTemplate;
import com.solrator.toolkit.asn1.crmf.Controls;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;
import com.solrator.toolkit.asn1.crmf.ProofOfPossession;
import com.solrator.toolkit.asn1.crmf.regCtrl.OldCertId;
import com.solrator.toolkit.asn1.crmf.regCtrl.PKIArchiveOptions;
import com.solrator.toolkit.asn1.crmf.regCtrl.ProtocolEncrKey;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.KeyGenerationException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.KeyAndCertificate;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.policies.EntrustAsymKeyType;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustSigConfig;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * PKIX-CMP session for Administrator Authenticated (AA) transactions and
 * event server status queries.
 */
class EventServerTransaction extends PkixCmpTransaction {
    // the event indicator extracted from the Entrust Event Certificate
    private BigInteger eventIndicator;

    /**
     * Taken from the event status response. Cleared by clearSessionState.
     */
    private X509Certificate eventVerCert;

    /**
     * A non-null signingKey marks administrator mode throughout this class.
     */
    private PrivateKey signingKey;
    private X509Certificate verificationCert;
    private CertVerifier certVerifier;

    /**
     * Hash algorithm named when the proof of RA digest is unavailable
     */
    private static final AlgorithmID HASH_ALG =
	AlgorithmID.MessageDigestAlgs.id_sha1;

    /**
     * Hashes of the decrypted non-backup encryption certificates
     */
    private EntrustEncCertPOP encCertPop;

    /**
     * This is 2 * 60 * 60 * 1000 = 7,200,000 ms, i.e. two hours. checkValidityPeriod applies it
     * only to notBefore, never to notAfter.
     */
    private static final int CLOCK_SKEW_MS = 2 * 60 * 60 * 1000;

    /**
     * This is shared by all sessions. Its certificate type and definition are the same "Unknown"
     * identifier with value zero.
     */
    private static final EntrustCertTypeAndDefn UNKNOWN_CERT_TYPE_AND_DEFN;

    private static ObjectID EVENT_SIGNING_OID =
	new ObjectID("2.16.840.1.114027.40.3", "entrustEventSigning");

    static {
        EntrustCertInfoId id = new EntrustCertInfoId("Unknown", java.math.BigInteger.ZERO);
        UNKNOWN_CERT_TYPE_AND_DEFN = new EntrustCertTypeAndDefn(id);
        UNKNOWN_CERT_TYPE_AND_DEFN.setCertTypeId(id);
    }



    EventServerTransaction() {
        super();
        transactionMode = MODE_COMPLETE;
    }

    EventServerTransaction(ManagerTransport transport) {
	super(transport);
        transactionMode = MODE_COMPLETE;
    }

    /**
     * The RA's signing key, verification certificate and verifier are captured once, so a later
     * logout does not affect this session.
     */
    EventServerTransaction(ManagerTransport transport, User user) {
	this(transport);
        if (user == null) {
            throw new IllegalArgumentException(
		"An RA user is required (cannot be null)");
        }

        try {
            signingKey = user.getSigningKey();
            verificationCert = user.getVerificationCertificate();
            certVerifier = (CertVerifier) user.getCertVerifier();
        } catch (UserNotLoggedInException e) {
            throw new IllegalArgumentException(
		"The RA user must be logged in");
        }
        if ((signingKey == null) || (verificationCert == null)) {
            throw new IllegalArgumentException(
		"The RA user does not have a signing/verification"
		+ " key/certificate");
        }
    }

    /*
     * General Message transaction, protected by the RA user's signing
     * key (Administrator Authenticated mode).
     */
    void runAdminGeneralMessage(Name userDN, Name caDN,
				EntrustEventIdentifier identifier)
        throws EntrustPKIXCMPException {
        // Only sessions created with an RA user have a signing key.
        if (signingKey == null) {
            throw new EntrustPKIXCMPException(
		"An administrator protected General Message transaction can"
		+ " only be done when PKIX-CMP has be initialized to"
		+ " operate in Administrator Authenticated (AA) mode");
        }
        if (userDN == null) {
            throw new IllegalArgumentException("'userDN' cannot be null");
        }
        if (caDN == null) {
            throw new IllegalArgumentException("'caDN' cannot be null");
        }
        // Earlier session results are dropped before the user and CA DNs are replaced.
        clearSessionState();

        // clear any user signing key and certificate of a previous
        // transaction
        userSigningKey  = null;
        // After an administrator General Message these stay null until doKeyUpdate or
        // doSignedKeyRecovery supplies both a key and a certificate.
        userVerifyCert = null;

        // responses are validated with the RA user's verifier
        validationInfo = certVerifier;
        // These DNs are reused by the later key update and signed key recovery headers.
        this.userDN = userDN;
        this.caDN = caDN;
        refNum = null;
        authCode = null;
        eventIdentifier = identifier;

        try {
            // The general message is built without any secret or user key. Its only authentication
            // is the proof of RA added next.
            PKIMessage request = buildGeneralMessage(
                null, null, null, null, userDN, caDN, null, false);
            addProofOfRA(request.getHeader(), request.getBody());
            sendMessage(request);
            PKIMessage response = receiveMessage();
            processGeneralResponse(request, response, null, validationInfo);
        } catch (EntrustPKIXCMPException e) {
            // On failure, this session's transport is ended and a separate regular General Message
            // is tried with the RA's own key and certificate. That attempt only decides which
            // error to report: every path out of this catch throws.
            managerTransport.endSession();

            // We failed using Administrator Authenticated mode, see if
            // the regular general message for an initialized user
            // succeeds
            EventServerTransaction newSession =
                new EventServerTransaction(managerTransport);

            // pass on the current protection algorithms
            newSession.protocolSigningAlgs = this.protocolSigningAlgs;

            try {
                // The fallback uses the RA verification certificate's subject as the user DN and
                // the CA DN of this call. If it fails, its exception (not the original one)
                // becomes the cause.
                newSession.runGeneralMessageInit(signingKey,
                    verificationCert, certVerifier,
                    (Name) verificationCert.getSubjectDN(), this.caDN, null);
            } catch (EntrustPKIXCMPException e2) {
                throw new EntrustPKIXCMPException(
		    "PKIX-CMP error during the Administrator protected"
		    + " General Message for an initialized user; attempted a"
		    + " regular General Message for an initialized user"
		    + " which also failed", e2);
            } finally {
                // This always resets this session, whether the fallback succeeded or not.
                resetOnError();
            }

            // The regular general message worked; report the failure,
            // with the reason if the Security Manager does not support
            // administrator mode for signed messages
            try {
                // This is checked on the fallback session, whose General Message response supplied
                // the capabilities.
                newSession.checkSignedProofOfRASupport();
            } catch (EntrustPKIXCMPException e3) {
                throw new EntrustPKIXCMPException(
		    "PKIX-CMP error during the Administrator protected"
		    + " General Message for an initialized user", e3);
            }
            // The fallback worked and signed proof of RA is supported, so the original
            // administrator-mode failure is reported as the cause.
            throw new EntrustPKIXCMPException(
		"PKIX-CMP error during the Administrator protected"
		+ " General Message for an initialized user", e);
        }
        // state 2 is set only on success. It is the state that doKeyUpdate and doSignedKeyRecovery
        // require.
        managerTransport.endSession();

        // a General Message for an initialized user is complete
        state = STATE_INIT_USER_READY;
    }

    /**
     * This transaction is called after a successful general message
     * transaction to do a Key Update/Certification.  The client passes
     * in a 'map' of
     * {@link EntrustPKIXCMPInjectedCertReqInfo
     * <code>EntrustPKIXCMPInjectedCertReqInfo</code>} objects that
     * contain the certificate request information.
     *
     * @param requests a map containing certificate request information
     *
     * @param userSigningKey the user's signing key used to protect the
     * message; if this or userVerifyCert is null, the key of the
     * General Message is kept
     *
     * @param userVerifyCert the user's verification certificate; if
     * this or userSigningKey is null, the certificate of the General
     * Message is kept
     *
     * @param protocolPublicKey the public protocol encryption key
     *
     * @param protocolPrivateKey the private protocol encryption key
     * used to decrypt server generated private keys
     *
     * @exception EntrustPKIXCMPException if an error occurs
     */
    void doKeyUpdate(Map requests, PrivateKey userSigningKey,
		     X509Certificate userVerifyCert,
                     PublicKey protocolPublicKey, PrivateKey protocolPrivateKey)
        throws EntrustPKIXCMPException {
        // make sure that we already did a client initialized general
        // message transaction
        if (state != STATE_INIT_USER_READY) {
            throw new IllegalStateException(
		"Before a Key Update/Certification transaction can be done,"
		+ " a General Message transaction for an initialized user"
		+ " must be successfully completed");
        }

        // Both values must be given to take effect. If only one is given, the pair from the
        // General Message is kept. This runs before requests is checked, so a rejected call has
        // still replaced the pair.
        if ((userSigningKey != null) && (userVerifyCert != null)) {
            this.userSigningKey = userSigningKey;
            this.userVerifyCert = userVerifyCert;
        }
        if (requests == null) {
            throw new IllegalArgumentException(
		"The certificate request information cannot be null");
        }
        if (requests.isEmpty()) {
            throw new IllegalArgumentException(
		"The certificate request information must contain at least"
		+ " one request");
        }
        // requests has been checked non-empty, but if every value is null the body still goes out
        // with no CertReqMsg.
        PKIMessage request = null;
        try {
            request = buildKeyUpdateRequest(requests, this.userSigningKey,
		this.userVerifyCert, protocolPublicKey);
            sendMessage(request);
        } catch (EntrustPKIXCMPException e) {
            resetOnError();
            throw new EntrustPKIXCMPException(
		"PKIX-CMP error during Key Update/Certification", e);
        }

        // This state is set once the request is out and before the response is read, so a failure
        // after this point comes from the response side.
        state = STATE_PENDING_CONFIRM;
        try {
            PKIMessage response = receiveMessage();
            processKeyRecoveryResponse(request, response, validationInfo,
                                         requests, protocolPrivateKey);
        } catch (EntrustPKIXCMPException e) {
            // Unless the Security Manager itself reported the error, an error message is sent
            // back before resetting.
            if (!e.causedBySecurityManagerError()) {
                sendError(e.getMessageChain());
            }
            resetOnError();
            throw new EntrustPKIXCMPException(
		"PKIX-CMP error during Key Update/Certification", e);
        }
    }

    /**
     * This transaction is called after a successful general message
     * transaction to do a Signed Key Recovery.  The client passes in a
     * 'map' of
     * {@link EntrustPKIXCMPInjectedCertReqInfo
     * <code>EntrustPKIXCMPInjectedCertReqInfo</code>} objects that
     * contain optional certificate request information.
     *
     * @param requests a map containing certificate request information
     *
     * @param userSigningKey the user's signing key used to protect the
     * message; if this or userVerifyCert is null, the key of the
     * General Message is kept
     *
     * @param userVerifyCert the user's verification certificate; if
     * this or userSigningKey is null, the certificate of the General
     * Message is kept
     *
     * @param protocolPublicKey the public protocol encryption key
     *
     * @param protocolPrivateKey the private protocol encryption key
     * used to decrypt server generated private keys
     *
     * @exception EntrustPKIXCMPException if an error occurs
     */
    void doSignedKeyRecovery(Map requests, PrivateKey userSigningKey,
			 X509Certificate userVerifyCert,
                         PublicKey protocolPublicKey,
                         PrivateKey protocolPrivateKey)
        throws EntrustPKIXCMPException {
        // make sure that we already did a client initialized general
        // message transaction
        if (state != STATE_INIT_USER_READY) {
            throw new IllegalStateException(
		"Before a Signed Key Recovery transaction can be done,"
		+ " a General Message transaction for an initialized user"
		+ " must be successfully completed");
        }
        // certTypeSettings is null when the Security Manager did not provide certificate type
        // settings. Signed key recovery needs them.
        if (certTypeSettings == null) {
            throw new IllegalStateException(
		"A Signed Key Recovery transaction cannot be done with a"
		+ " pre-7.0 Entrust Security Manager");
        }

        // Same rule as in doKeyUpdate: only a complete key/certificate pair replaces the one from
        // the General Message.
        if ((userSigningKey != null) && (userVerifyCert != null)) {
            this.userSigningKey = userSigningKey;
            this.userVerifyCert = userVerifyCert;
        }

        PKIMessage request = null;
        try {
            request = buildSignedKeyRecoveryRequest(
                requests, this.userSigningKey,
                this.userVerifyCert, protocolPublicKey);
            sendMessage(request);
        } catch (EntrustPKIXCMPException e) {
            resetOnError();
            throw new EntrustPKIXCMPException(
		"PKIX-CMP error during Signed Key Recovery", e);
        }

        state = STATE_PENDING_CONFIRM;
        try {
            PKIMessage response = receiveMessage();
            processSignedKeyRecoveryResponse(request, response, validationInfo,
                                             requests, protocolPrivateKey);
        } catch (EntrustPKIXCMPException e) {
            // Same rule as for the key update: only non-Security-Manager errors are sent back.
            if (!e.causedBySecurityManagerError()) {
                sendError(e.getMessageChain());
            }
            resetOnError();
            throw new EntrustPKIXCMPException(
		"PKIX-CMP error during Signed Key Recovery", e);
        }
    }

    /**
     * This transaction is used to query the current value of the
     * Event Server Indicator.
     *
     * @param identifier the event server identifier
     *
     * @param signerCert the event verification certificate, or null to
     * request it from the server
     *
     * @param validationInfo the certificate verification and validation
     * information
     *
     * @param caCert the certificate of the user's CA
     *
     * @exception EntrustPKIXCMPException if an error occurs
     */
    void checkEventServerStatus(EntrustEventIdentifier identifier,
		  X509Certificate signerCert, ValidationInfo validationInfo,
		  X509Certificate caCert) throws EntrustPKIXCMPException {
        if (identifier == null) {
            throw new IllegalArgumentException(
		"'eventIdentifier' cannot be null");
        }
        if (validationInfo == null) {
            throw new IllegalArgumentException(
		"'certVerifier' cannot be null");
        }
        if (caCert == null) {
            throw new IllegalArgumentException(
		"'caCert' cannot be null");
        }
        // This clears the results of any earlier status check, so the getters return null unless
        // this call succeeds.
        clearSessionState();

        try {
            // This needs no RA or user credentials. Trust comes from validating the returned event
            // certificates against caCert and validationInfo.
            PKIMessage request = buildEventStatusRequest(identifier, signerCert);
            sendMessage(request);
            PKIMessage response = receiveMessage();
            processEventStatusResponse(request, response, identifier,
				       signerCert, validationInfo, caCert);
        } catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException(
		"PKIX-CMP error during the Event Server Status: " +
		e.getMessage(), e);
        } finally {
            // The session is ended whether the check succeeded or failed.
            managerTransport.endSession();
        }
    }


    // ********** PkiSession methods ***********
    @Override
    int getTransactionType() {
        // This matches the transactionMode set by every constructor.
        return MODE_COMPLETE;
    }

    BigInteger getEventIndicator() {
        return eventIndicator;
    }

    /**
     * Returns null unless the last status response carried a verification certificate.
     */
    X509Certificate getEventVerCert2() {
        return eventVerCert;
    }

    /*
     * Builds an initialization request.
     */
    @Override
    PKIMessage buildInitializationRequest(
        SecureStringBuffer senderSecret, SecureStringBuffer protectionSecret,
        Map requests, PublicKey protocolPublicKey)
        throws EntrustPKIXCMPException {
        return buildRequest(true, senderSecret, protectionSecret, requests,
                            protocolPublicKey);
    }

    /*
     * Builds a key recovery request.
     */
    @Override
    PKIMessage buildKeyRecoveryRequest(SecureStringBuffer senderSecret,
            SecureStringBuffer protectionSecret,
            Map requests, PublicKey protocolPublicKey)
            throws EntrustPKIXCMPException {
        return buildRequest(false, senderSecret, protectionSecret, requests,
                            protocolPublicKey);
    }

    /*
     * This method builds an initialization or key recovery request,
     * protected with a MAC computed from 'protectionSecret'.
     *
     * If 'protocolPublicKey' is provided, it is inserted into the
     * 'generalInfo' field as a ProtocolEncrKey entry.  It is required
     * for key recovery and for requests of server generated keys.
     *
     * @param initData indicates mode; true: initialization;
     *                                 false: key recovery
     * @param senderSecret the secret used to build the header
     * @param protectionSecret the secret used for the message protection
     * @param requests a map containing the certificate request information
     * @param protocolPublicKey the <code>PublicKey</code>
     *
     * @return a PKIMessage request to send to the server
     */
    private PKIMessage buildRequest(
        boolean initData, SecureStringBuffer senderSecret,
	SecureStringBuffer protectionSecret, Map requests,
        PublicKey protocolPublicKey) throws EntrustPKIXCMPException {
        PKIHeader header = null;
        PKIBody body = null;
        PKIMessage request = null;
        try {
            // A fresh 16-byte nonce is made per request. recipNonce is cleared because no response
            // has been received yet in this transaction.
            senderNonce = new byte[NONCE_LENGTH];
            random.nextBytes(senderNonce);
            recipNonce = null;
            byte [] data = new byte[4];
            random.nextBytes(data);
            // The transaction ID is 4 random bytes read as a signed integer, made non-negative and
            // written as decimal ASCII. For example, bytes FF FF FF FE give -2, so the ID is "2".
            // The result is 0..2147483648, at most 10 digits.
            transactionId = Util.toASCIIBytes(
                new BigInteger(data).abs().toString());

            header = buildHeader(senderSecret, null, null, null, null);

            // Key recovery always needs a protocol key. Initialization needs one only if some
            // request asks for a server-generated key, which is signalled by a null public key.
            boolean requiresProtocolKey = !initData;
            List certReqMsgs = new LinkedList();
            Iterator iterator = requests.values().iterator();
            int i = 0;
            // This drops hashes left from an earlier transaction so that buildConfirmation sends
            // only this transaction's hashes.
            encCertPop = null;
            while (iterator.hasNext()) {
                EntrustPKIXCMPInjectedCertReqInfo certRequest =
                    (EntrustPKIXCMPInjectedCertReqInfo) iterator.next();
                if (certRequest == null) {
                    continue;
                }
                // Null entries are skipped and do not consume an index, so certReqIds run 0..k-1
                // over the non-null requests.
                requiresProtocolKey |= (certRequest.getPublicKey() == null);
                certReqMsgs.add(buildCertReqMsg(
                    i++, protectionSecret, null, certRequest));
            }
            // a key recovery request without certificate requests
            // carries one empty certificate request
            if (!initData && (i == 0)) {
                // This is the empty request: ID 0, an empty template and no controls.
                // processKeyRecResponse relies on the missing controls to count it as zero
                // requests.
                certReqMsgs.add(new CertReqMsg(new CertRequest(
                    java.math.BigInteger.ZERO,
                    new CertTemplate())));
            }
            // A protocol key given when not required is still added to the header.
            if (requiresProtocolKey && (protocolPublicKey == null)) {
                throw new EntrustPKIXCMPException(
		    "A client protocol encryption key is required, but one"
		    + " was not provided");
            } else if (protocolPublicKey != null) {
                try {
                    ASN1Object protKey = DerCoder.decode(
			protocolPublicKey.getEncoded());
		    header.addGeneralInfo(new InfoTypeAndValue(
			ProtocolEncrKey.oid, protKey));
                } catch (CodingException e) {
                    throw new EntrustPKIXCMPException(
			"Unable to add client protocol encryption key to"
			+ " the PKI header", e);
                }
            }
            // The body tag follows initData: 0 for initialization and 9 for key recovery. Signed
            // key recovery also uses 9.
            body = new PKIBody(
                initData ? 0 : 9,
                (CertReqMsg[]) certReqMsgs.toArray(
                    new CertReqMsg[certReqMsgs.size()]));
            request = new PKIMessage(header, body);
            // The proof of RA signs the header and body. It must therefore be added after the body
            // is built and before the protection is computed.
            if (signingKey != null) {
                addProofOfRA(header, body);
            }
            // The MAC is computed over the DER encoding of the message as it stands now. Anything
            // added to the header or body after this point, including a proof of RA, would not be
            // covered, so addProofOfRA must run first.
            byte [] messageBytes = DerCoder.encode(request.toASN1Object());
            // protectionSecret must be non-null here. It also serves as the proof-of-possession
            // secret for each request.
            request.setProtection(computePbmMac(messageBytes,
                protectionSecret.toUSASCIIByteArray(),
                header.getProtectionAlg()));
        } catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException(
		"Unable to generate the initialization request", e);
        }
        return request;
    }

    /**
     * This method builds the request to send to the CA server
     * corresponding to a key update request.
     *
     * If 'protocolPublicKey' is provided, it is inserted into the
     * 'generalInfo' field as a ProtocolEncrKey entry.
     *
     * @param protocolPublicKey the <code>PublicKey</code>; required if
     * any request is for a server generated key
     *
     * @return a PKIMessage request to send to the server
     */
    private PKIMessage buildKeyUpdateRequest(
	Map requests, PrivateKey userSigningKey,
	X509Certificate userVerifyCert, PublicKey protocolPublicKey)
        throws EntrustPKIXCMPException {
        PKIHeader header = null;
        PKIBody body = null;
        PKIMessage request = null;
        try {
            senderNonce = new byte[NONCE_LENGTH];
            random.nextBytes(senderNonce);
            recipNonce = null;
            byte [] data = new byte[4];
            random.nextBytes(data);
            // This is the same transaction ID scheme as in buildRequest: up to 10 ASCII decimal
            // digits.
            transactionId = Util.toASCIIBytes(new BigInteger(data).abs().toString());

            header = buildHeader(null, userSigningKey, userVerifyCert,
                                 userDN, caDN);
            // eventIdentifier is carried in the header of every signed-mode message in this
            // session, including the confirmation and error messages.
            header.addGeneralInfo(new InfoTypeAndValue(
		EntrustEventIdentifier.oid, eventIdentifier.toASN1Object()));

            // Unlike key recovery, a key update needs a protocol key only when some request has no
            // public key.
            boolean requiresProtocolKey = false;
            List certReqMsgs = new LinkedList();
            int i = 0;
            encCertPop = null;
            EntrustPKIXCMPInjectedCertReqInfo certRequest;
            for (Iterator it = requests.values().iterator(); it.hasNext(); ) {
                certRequest = (EntrustPKIXCMPInjectedCertReqInfo) it.next();
                if (certRequest == null) {
                    continue;
                }

                requiresProtocolKey |= (certRequest.getPublicKey() == null);
                // The proof of possession is bound to userDN. No secret is passed, since this
                // message is signed rather than MAC-protected.
                certReqMsgs.add(buildCertReqMsg(i++, null, userDN, certRequest));
            }
            if (requiresProtocolKey && (protocolPublicKey == null)) {
                throw new EntrustPKIXCMPException(
		    "A client protocol encryption key is required, but one"
		    + " was not provided");
            } else if (protocolPublicKey != null) {
                try {
                    ASN1Object protKey = DerCoder.decode(
			protocolPublicKey.getEncoded());
		    header.addGeneralInfo(new InfoTypeAndValue(
			ProtocolEncrKey.oid, protKey));
                } catch (CodingException e) {
                    throw new EntrustPKIXCMPException(
			"Unable to add client protocol encryption key to"
			+ " the PKI header", e);
                }
            }
            // i counts every CertReqMsg added, so it equals the list size. If all requests are
            // null, the body carries no CertReqMsg at all.
            body = new PKIBody(7, (CertReqMsg[]) certReqMsgs.toArray(new CertReqMsg[i]));
            request = new PKIMessage(header, body);
            // The proof of RA goes in first so that the signature applied below also covers it.
            if (signingKey != null) {
                addProofOfRA(header, body);
            }
            // Add protection to the request using the userSigningKey
            if (userSigningKey != null) {
                // Without a user signing key the message has no signature protection, and the
                // proof of RA is its only authentication.
                protectMessageWithKey(request, userSigningKey);
            }
        } catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException(
		"Unable to generate the key update request", e);
        }
        return request;
    }

    /**
     * This method builds the request to send to the CA server
     * corresponding to a Signed Key Recovery request.
     *
     * 'protocolPublicKey' is inserted into the 'generalInfo' field as a
     * ProtocolEncrKey entry.
     *
     * @param protocolPublicKey the <code>PublicKey</code>; required
     *
     * @return a PKIMessage request to send to the server
     */
    private PKIMessage buildSignedKeyRecoveryRequest(Map requests,
                                                    PrivateKey userSigningKey,
                                                    X509Certificate userVerifyCert,
                                                    PublicKey protocolPublicKey)
        throws EntrustPKIXCMPException {
        PKIHeader header = null;
        PKIBody body = null;
        PKIMessage request = null;
        // Reset before the try, unlike the other builders, so it is cleared even if building fails
        // early.
        encCertPop = null;
        try {
            senderNonce = new byte[NONCE_LENGTH];
            random.nextBytes(senderNonce);
            recipNonce = null;
            byte [] data = new byte[4];
            random.nextBytes(data);
            transactionId = Util.toASCIIBytes(new BigInteger(data).abs().toString());

            header = buildHeader(null, userSigningKey, userVerifyCert,
                                 userDN, caDN);
            header.addGeneralInfo(new InfoTypeAndValue(
		EntrustEventIdentifier.oid, eventIdentifier.toASN1Object()));

            List certReqMsgs = new LinkedList();
            int i = 0;
            // requests may be null here, in which case only the empty request below is sent.
            if (requests != null) {
                EntrustPKIXCMPInjectedCertReqInfo certRequest;
                for (Iterator it = requests.values().iterator(); it.hasNext(); ) {
                    certRequest = (EntrustPKIXCMPInjectedCertReqInfo) it.next();
                    if (certRequest == null) {
                        continue;
                    }
                    // The subject DN comes from userVerifyCert, so a non-empty request set needs a
                    // non-null verification certificate.
                    certReqMsgs.add(buildCertReqMsg(i++, null,
                                    userVerifyCert.getSubjectDN(), certRequest));
                }
            }
            // a request without certificate requests carries one empty
            // certificate request
            if (i == 0) {
                certReqMsgs.add(new CertReqMsg(new CertRequest(
                    java.math.BigInteger.ZERO,
                    new CertTemplate())));
            }
            // The protocol key is always required here, because recovered private keys are
            // returned encrypted to it.
            if (protocolPublicKey == null) {
                throw new EntrustPKIXCMPException(
		    "A client protocol encryption key is required, but one"
		    + " was not provided");
            } else {
                try {
                    ASN1Object protKey = DerCoder.decode(
			protocolPublicKey.getEncoded());
		    header.addGeneralInfo(new InfoTypeAndValue(
			ProtocolEncrKey.oid, protKey));
                } catch (CodingException e) {
                    throw new EntrustPKIXCMPException(
			"Unable to add client protocol encryption key to"
			+ " the PKI header", e);
                }
            }
            // Body tag 9 is shared with the MAC-protected key recovery request built by
            // buildRequest.
            body = new PKIBody(9, (CertReqMsg[]) certReqMsgs.toArray(new CertReqMsg[certReqMsgs.size()]));
            request = new PKIMessage(header, body);
            if (signingKey != null) {
                addProofOfRA(header, body);
            }
            // Add protection to the request using the userSigningKey
            if (userSigningKey != null) {
                protectMessageWithKey(request, userSigningKey);
            }
        } catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException(
		"Unable to generate the signed key recovery request", e);
        }
        return request;
    }

    /**
     * This method builds an Entrust Event Status Request message.
     *
     * @param identifier event server identifier
     *
     * @param signerCert the event verification certificate already
     * held, or null to request it
     *
     * @return a PKIMessage containing the Entrust Event Status PKIMessage
     */
    private PKIMessage buildEventStatusRequest(EntrustEventIdentifier identifier,
	X509Certificate signerCert) {
        // Empty directory names are used for both sender and recipient. The request carries no
        // protection, and the response is checked only for structure before its certificates are
        // validated.
        GeneralName generalName = new GeneralName(GeneralName.directoryName,
            new Name());
        PKIHeader header =
	    new PKIHeader(generalName, generalName);
        // APPLICATION_ID_INFO is the only general info entry in this request header.
        header.addGeneralInfo(APPLICATION_ID_INFO);

	List listInternal = new LinkedList();
        listInternal.add(new InfoTypeAndValue(EntrustEventCertificate.oid));

	// Only request the event verification certificate if the caller
	// does not have one
	if (signerCert == null) {
	    // When the caller supplies signerCert, the server is not asked for one. A returned one
	    // still replaces it in processEventStatusResponse.
	    listInternal.add(new InfoTypeAndValue(EntrustEventVerCert.oid));
	}

        listInternal.add(new InfoTypeAndValue(
	    EntrustEventIdentifier.oid, identifier.toASN1Object()));
        // The entries go in the order: event certificate, then the optional verification
        // certificate, then the identifier. Body tag 21 is used.
        PKIBody body = new PKIBody(
	    21,
	    (InfoTypeAndValue[]) listInternal.toArray(
		new InfoTypeAndValue[listInternal.size()]));
        return new PKIMessage(header, body);
    }

    @Override
    PKIMessage buildConfirmation() throws EntrustPKIXCMPException {
        PKIHeader header = null;
        PKIBody body = null;
        PKIMessage confirmation = null;
        try {
            // A session password means a MAC-protected transaction, whose header carries no event
            // identifier. Otherwise this is a signed-mode header for userDN and caDN.
            if (refNum != null) {
                header = buildHeader(
                    refNum, null, null, null, null);
            } else {
                header = buildHeader(
                    null, userSigningKey, userVerifyCert, userDN, caDN);

                header.addGeneralInfo(
                    new InfoTypeAndValue(EntrustEventIdentifier.oid,
                                         eventIdentifier.toASN1Object()));
            }
            // This sends the hashes of encryption certificates that the client decrypted, tied to
            // their request IDs.
            if (encCertPop != null) {
                header.addGeneralInfo(
                    new InfoTypeAndValue(EntrustEncCertPOP.oid,
                                         encCertPop.toASN1Object()));
            }
            body = new PKIBody(19, null);
            confirmation = new PKIMessage(header, body);

            // authCode takes precedence over the user signing key. With neither, the confirmation
            // goes out unprotected.
            if (authCode != null) {
                byte [] messageBytes =
		    DerCoder.encode(confirmation.toASN1Object());
                confirmation.setProtection(computePbmMac(messageBytes,
                    authCode.toUSASCIIByteArray(), header.getProtectionAlg()));
            } else if (userSigningKey != null) {
                protectMessageWithKey(confirmation, userSigningKey);
            }
        } catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException(
		"Unable to generate the confirmation", e);
        }
        return confirmation;
    }

    @Override
    PKIMessage buildErrorMessage(String errorText)
        throws EntrustPKIXCMPException {
        PKIHeader header = null;
        PKIBody body = null;
        PKIMessage request = null;
        try {
            // Header rules are the same as for buildConfirmation.
            if (refNum != null) {
                header = buildHeader(refNum, null, null, null, null);
            } else {
                header = buildHeader(
                    null, userSigningKey, userVerifyCert, userDN, caDN);
                header.addGeneralInfo(new InfoTypeAndValue(EntrustEventIdentifier.oid, eventIdentifier.toASN1Object()));
            }
            ErrorMsgContent errorContent = new ErrorMsgContent(
                new PKIStatusInfo(2));
            errorContent.setErrorCode(NEG_BIG_VALUE);
            errorContent.addErrorDetails(errorText);
            body = new PKIBody(23, errorContent);
            request = new PKIMessage(header, body);

            // Protection precedence is the same as for buildConfirmation.
            if (authCode != null) {
                byte [] messageBytes = DerCoder.encode(request.toASN1Object());
                request.setProtection(computePbmMac(messageBytes,
                    authCode.toUSASCIIByteArray(), header.getProtectionAlg()));
            } else if (userSigningKey != null) {
                protectMessageWithKey(request, userSigningKey);
            }
        } catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException(
		"Unable to generate the error", e);
        }
        return request;
    }

    /**
     * This method builds and returns a CertReqMsg.  It is called once
     * for every certificate request for each type of transaction.
     *
     * @param index certificate request index
     *
     * @param password secret used for the proof of possession
     *
     * @param subjectDN subject DN used for the proof of possession
     *
     * @param certRequest certificate request information
     *
     * @return CertReqMsg
     *
     * @exception EntrustPKIXCMPException if an error occurs
     */
    private CertReqMsg buildCertReqMsg(int index, SecureStringBuffer password,
	Principal subjectDN, EntrustPKIXCMPInjectedCertReqInfo certRequest)
	throws EntrustPKIXCMPException {
	// certTypeSettings must be set. An unknown definition is rejected below with both names in the
	// message.
	EntrustCertInfoId certType = certTypeSettings.getCerttype();
        EntrustCertInfoId certDefnId = certRequest.getCertDefnId();
	try {
	    EntrustCertDefnSettings certDefnSettings =
		certTypeSettings.getCertdefn(certRequest.getCertDefnId());
	    if (certDefnSettings == null) {
	        throw new EntrustPKIXCMPException(
		    "The certificate definition '" +
		    certDefnId.toMessageString() +
		    "' does not exist in the user's certificate type '" +
		    certType.toMessageString() +
		    "'; unable to request a certificate corresponding"
		    + " to this unknown certificate definition");
	    }
	    EntrustCertInfoId certDefn = certDefnSettings.getCertdefn();
	    // Anything whose key usage is not "encryption", in any letter case, is treated as
	    // verification and may need a signature proof of possession.
	    boolean isVerification =
		!certDefnSettings.getKeyUsage().equalsIgnoreCase(
		"encryption");

	    CertTemplate certTemplate = new CertTemplate();
	    certTemplate.setVersion(2);

	    PublicKey clientPublicKey = certRequest.getPublicKey();

            // if the certificate request does not contain a public
            // key, one will be generated for it at the server
	    if (clientPublicKey != null) {
	        certTemplate.setPublicKey(clientPublicKey);
	    }

	    X509Extensions x509Extensions = certRequest.getX509Extensions();

            // Add a keyUsage extension depending on the certificate
            // definition (i.e. encryption or verification) if the
            // certificate type is ent_default and the injected
            // extensions contain no keyUsage extension.
            if ("ent_default".equals(certType.getName())) {
                // The injected extensions object is used directly, and a keyUsage extension may be
                // added to it.
                if (x509Extensions == null) {
                    x509Extensions = new X509Extensions();
                }
                // An injected keyUsage always wins. One is added only when none is present.
                if (x509Extensions.getExtensionValue(KeyUsage.oid.getID()) == null) {
                    try {
                        // The names are compared case-sensitively. A definition with any other
                        // name gets no keyUsage extension.
                        if ("Encryption".equals(
                            certDefnSettings.getCertdefn().getName())) {
                            x509Extensions.addExtension(new KeyUsage(KeyUsage.keyEncipherment));
                        } else if ("Verification".equals(
                            certDefnSettings.getCertdefn().getName())) {
                            x509Extensions.addExtension(new KeyUsage(KeyUsage.digitalSignature));
                        }

                    } catch (X509ExtensionException e) {
                        // The key usage values are fixed, so this can
                        // only be caused by a logic error.
                        throw new RuntimeException("Logic error:" + e.toString());
                    }
                }
            }

	    // Only set the extensions if there are any
	    if (x509Extensions != null) {
	        if (x509Extensions.hasExtensions()) {
	            certTemplate.setExtensions(x509Extensions);
		}
	    }

	    // The request ID is the caller's index, which processCertResponses matches against the
	    // response IDs.
	    CertRequest theCertRequest =
		new CertRequest(
		    java.math.BigInteger.valueOf(index), certTemplate);

            // Add Entrust control, cert type and cert defn
            EntrustCertTypeAndDefn entCertTypeAndDefn =
		new EntrustCertTypeAndDefn(certDefn);
            entCertTypeAndDefn.setCertTypeId(certType);
	    Controls certControls = null;
            certControls = new Controls(new AttributeTypeAndValue(
                EntrustCertTypeAndDefn.oid,
		entCertTypeAndDefn.toASN1Object()));

            // Add PKIArchiveOptions
	    PKIArchiveOptions archiveControl = null;
            // For a server-generated key, key backup follows the definition policy. For a client
            // key, the caller's archive options are used, or a non-backup default.
            if (clientPublicKey == null) {
                archiveControl = new PKIArchiveOptions(
                    2,
                    Boolean.valueOf(certDefnSettings.isKeyBackup()));
            } else {
		archiveControl = certRequest.getPKIArchiveOptions();

                // a missing control defaults to a non-backup one
		if (archiveControl == null) {
                    archiveControl = new PKIArchiveOptions(
			2, Boolean.FALSE);
		}
            }
            certControls.addControl(archiveControl);

            // Add old certificate control
            X509Certificate certificate = certRequest.getCertificate();
	    if (certificate != null) {
                OldCertId oldCertIdControl = new OldCertId(certificate);
                certControls.addControl(oldCertIdControl);
	    }

            // Add the optional reqReason control
	    EntrustEventReason eventReason = certRequest.getEventReason();
	    if (eventReason != null) {
                AttributeTypeAndValue reqReason =
		    new AttributeTypeAndValue(EntrustReqReason.oid,
                        new EntrustReqReason(eventReason).toASN1Object());
                certControls.addControl(reqReason);
	    }
	    theCertRequest.setControls(certControls);

	    CertReqMsg msg = new CertReqMsg(theCertRequest);

	    // Generate a proof of possession for client generated keys;
	    // in administrator mode the RA vouches for the key
            ProofOfPossession popo = null;
            if (clientPublicKey != null) {
		if (isVerification) {
		    PrivateKey privateKey = certRequest.getPrivateKey();
		    if (privateKey != null) {
			popo = buildProofOfPossession(clientPublicKey,
			    privateKey, password, subjectDN);
		    } else {
			POPOSigningKey popoKey = certRequest.getPOPOSigningKey();
			if (popoKey != null) {
			    popo = new ProofOfPossession(1, popoKey);
			} else {
			    // With neither a private key nor an injected signing POP, only administrator mode
			    // may continue, with the content-less type 0 POP.
			    if (signingKey == null) {
			        throw new EntrustPKIXCMPException(
				    "A client generated public verification key"
				    + " was injected, but the required proof of"
				    + " possession was not injected");
			    }
			    popo = new ProofOfPossession(0, null);
			}
		    }
		}
                else if (signingKey != null) {
                    // A client-generated encryption key gets a POP only in administrator mode.
                    // Otherwise none is set. Server-generated keys never get one.
                    popo = new ProofOfPossession(0, null);
                }
	    }
            if (popo != null) {
		msg.setPOP(popo);
	    }

            return msg;
	} catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException(
		"Error occured while generating a certificate request that"
		+ " corresponds to the '" +
		certRequest.getCertDefnId().toMessageString() +
		"' certificate definition policy", e);
        }
    }

    /*
     * This method makes a call to the superclass's processGeneralResponse
     * first. In administrator mode it then checks that the Security
     * Manager supports the proof of RA.
     */
    @Override
    void processGeneralResponse(PKIMessage request, PKIMessage response,
			        SecureStringBuffer password,
				ValidationInfo certVerifier)
	throws EntrustPKIXCMPException {
	// The superclass runs first, since the support check reads the capabilities taken from this
	// response.
	super.processGeneralResponse(
	    request, response, password, certVerifier);

        // If this is an administrator mode request (signingKey !=
        // null), make sure that the Security Manager that we talked to
        // is going to be able to handle it
        if (signingKey != null) {
	    // Only administrator sessions require proof-of-RA support. Non-administrator sessions skip
	    // the check.
	    checkProofOfRASupport();
        }
    }

    @Override
    void handleResponse(
        PKIMessage request, PKIMessage response,
        SecureStringBuffer password, Map requests,
        PrivateKey protocolPrivateKey) throws EntrustPKIXCMPException {
        // MAC-protected by the password, with no signature verifier.
        checkResponseBody(request, response, password, null);
        processKeyRecResponse((CertReqMsg[]) request.getBody().getValue(),
            (KeyRecRepContent) response.getBody().getValue(),
            getCertDefnList(response.getHeader()), requests,
            protocolPrivateKey);
    }

    private void processSignedKeyRecoveryResponse(
        PKIMessage request, PKIMessage response,
        ValidationInfo certVerifier, Map requests,
        PrivateKey protocolPrivateKey) throws EntrustPKIXCMPException {
        // Checked with the signature verifier, with no password. Both variants need
        // EntrustCertDefnList in the response header.
        checkResponseBody(request, response, null, certVerifier);
        processKeyRecResponse((CertReqMsg[]) request.getBody().getValue(),
            (KeyRecRepContent) response.getBody().getValue(),
            getCertDefnList(response.getHeader()), requests,
            protocolPrivateKey);
    }

    /**
     * This method processes the Entrust Event Status Response message.
     *
     * @param request the PKIMessage request
     * @param response the PKIMessage response
     * @param identifier the event server identifier
     * @param signerCert the event verification certificate, or null if
     * it was requested
     * @param certVerifier the certificate verification and validation
     * information
     * @param caCert the certificate of the user's CA
     * @exception EntrustPKIXCMPException if there is a response error
     */
    private void processEventStatusResponse(PKIMessage request,
					    PKIMessage response,
					    EntrustEventIdentifier identifier,
                                            X509Certificate signerCert,
					    ValidationInfo certVerifier,
					    X509Certificate caCert)
        throws EntrustPKIXCMPException {
	// Only structural checks with no password or verifier. The response's trust comes from the
	// certificate validation below.
	checkResponseBody(request, response, null, null);
        AttributeCertificate eventCert = null;
        try {
	    InfoTypeAndValue[] infoTypeAndValueSequence =
		(InfoTypeAndValue[]) response.getBody().getValue();
	    int numberOfObjects = infoTypeAndValueSequence.length;
	    for (int i = 0; i < numberOfObjects; i++) {
	        ObjectID infoType = infoTypeAndValueSequence[i].getType();
                ASN1Object infoValue = infoTypeAndValueSequence[i].getValue();
		if (infoValue != null) {
		    // Unknown info types and null values are ignored. If a type repeats, the last value
		    // wins.
		    if (infoType.equals(EntrustEventCertificate.oid)) {
			EntrustEventCertificate entEventCert =
			    new EntrustEventCertificate(infoValue);
			eventCert = entEventCert.getEventCertificate();
		    } else if (infoType.equals(EntrustEventVerCert.oid)) {
			EntrustEventVerCert entEventVerCert =
			    new EntrustEventVerCert(infoValue);
			signerCert = entEventVerCert.getEventVerCert();
			this.eventVerCert = signerCert;
		    }
		}
	    }
	} catch (CodingException e) {
	    throw new EntrustPKIXCMPException(
		"Unable to extract the information from the event server"
		+ " status response", e);
	}

        try {
	    // The event certificate is checked first. The message names whichever object is missing.
	    if (eventCert == null) {
	        throw new Exception("Entrust Event Certificate");
	    }
	    if (signerCert == null) {
	        throw new Exception("Entrust Event Verification Certificate");
	    }
	} catch (Exception e) {
	    throw new EntrustPKIXCMPException("'" + e.getMessage() + " '" +
		"was requested by not returned by the Event Server");
	}
	// Verify the CA and Event Verification certificate
	Name caDN = (Name) caCert.getSubjectDN();
	// The verification certificate is validated before it is used to verify the event certificate.
	validateEventVerCert(
	    signerCert, caDN, certVerifier);

	validateEventCert(eventCert, signerCert, identifier, caDN);
        // eventIndicator is set only after both certificates pass validation.
        eventIndicator = extractEventIndicator(eventCert, identifier);
    }

    @Override
    void processCertResponses(CertReqMsg[] certReqMsgs,
			CertRepMessage certRepMessage, Map requests,
	                PrivateKey protocolPrivateKey)
        throws EntrustPKIXCMPException {
        EntrustCertInfoId certType;
        EntrustCertInfoId certDefnId;
	try {
	    CertResponse[] certResponses = certRepMessage.getResponse();
	    // Exactly one response per request is required, even though the order may differ.
	    int numberOfRequests = certReqMsgs.length;
	    int numberOfResponses = certResponses.length;
            if (numberOfRequests != numberOfResponses) {
                throw new EntrustPKIXCMPException(
		    "Wrong number of certificate responses received;"
		    + " expecting one certificate response for every"
		    + " certificate request sent" + ": found = " +
		    numberOfResponses + ", expected = " + numberOfRequests);
            }
            // The list is rebuilt on each call, so records from an earlier response are dropped.
            caCertList = new LinkedList();
	    for (int index = 0; index < numberOfRequests; index++) {
		    CertResponse certResponse = null;
	            CertReqMsg msg = certReqMsgs[index];
	            BigInteger certRequestId =
		        (msg.getCertReq()).getCertReqId();
		    // Fast path: the response at the same position. Otherwise a linear search is done, and
		    // the first response with the same ID is used.
		    if (certRequestId.compareTo(
			    certResponses[index].getCertReqId()) == 0) {
		        certResponse = certResponses[index];
		    } else {

			// search for the certResponse that matches certRequestId
                        for (int count = 0; count < numberOfResponses;
			     count++) {
                            if (certRequestId.compareTo(
				certResponses[count].getCertReqId()) == 0) {
				certResponse = certResponses[count];
				break;
			    }
			}
                        if (certResponse == null) {
			    throw new EntrustPKIXCMPException(
			        "A certificate response was not received"
				+ " for the certificate request sent with"
				+ " ID = " + certRequestId);
			}
		    }

                    /**
                     * Build a CredentialRecord containing the
                     * certificate and private key
		     */
                    X509Certificate certificate = null;
                    PrivateKey privateKey = null;
                    certType = null;
                    certDefnId = null;
                    try {
		        // The type and definition are read back from the control this client placed in its
		        // own request.
		        Controls certControls = msg.getCertReq().getControls();
		        AttributeTypeAndValue attribute =
			    certControls.getControl(
                                EntrustCertTypeAndDefn.oid);
		        EntrustCertTypeAndDefn certTypeAndDefn =
			    new EntrustCertTypeAndDefn(attribute.getValue());
		        certType = certTypeAndDefn.getCertTypeId();
		        certDefnId = certTypeAndDefn.getCertDefnId();
                    } catch (Exception e) {
		        throw new EntrustPKIXCMPException(
                            "Unable to extract EntrustCertTypeAndDefn"
			    + " control from the request '" +
		            certRequestId + "'");
                    }

		    EntrustPKIXCMPInjectedCertReqInfo injectedCertReqInfo =
			findInjectedCertReqInfo(certDefnId, requests);
		    if (injectedCertReqInfo == null) {
			throw new EntrustPKIXCMPException(
                            "Unable to locate the injected certificate"
			    + " request information for that corresponds"
			    + " to response '" + certRequestId + "' and"
			    + " certificate definition '" +
			    certDefnId.toMessageString() + "'");
                    }


                    CredentialRecord caCert =
                        new CredentialRecord(certType, certDefnId);
                    try {
                        // A non-accepting status throws here, before anything from the response is
                        // stored.
                        checkStatus(certResponse.getStatus());

		        CertifiedKeyPair certifiedKeyPair =
			    certResponse.getCertifiedKeyPair();
			EncryptedValue encryptedPrivateKey =
			    certifiedKeyPair.getPrivateKey();
			CertOrEncCert certOrEncCert = null;
			try {
			    certOrEncCert = certifiedKeyPair.getCertOrEncCert();
			} catch (NullPointerException e) {
			    throw new EntrustPKIXCMPException(
				"The response does not contain a certificate", e);
			}

			// Type 0 is a plaintext certificate. Any other type is handled as an encrypted
			// certificate.
			if (certOrEncCert.getType() == 0) {
                            certificate = (X509Certificate) certOrEncCert.getValue();
                            caCert.setCertificate(certificate);
			}
			else {
			    // This cert request that corresponds to this
			    // response must contain a public key
			    if (injectedCertReqInfo.getPublicKey() == null) {
				// An encrypted certificate is only valid for a client-generated key, whose private
				// key can decrypt it.
				throw new EntrustPKIXCMPException(
				    "The user's certificate, which corresponds"
				    + " to a key that was generated at the"
				    + " server, was returned in encrypted"
				    + " format; this is incorrect, the"
				    + " certificate was expected in"
				    + " plaintext format");
			    }

			    // Store the encrypted certificate and, if it
			    // can be decrypted, the certificate and its hash
			    caCert.setEncryptedProfile((EncryptedValue) certOrEncCert.getValue());
			    PrivateKey decryptionKey =
				injectedCertReqInfo.getPrivateKey();
			    // Without the client private key, only the encrypted form is kept, and no hash is
			    // added to the confirmation.
			    if (decryptionKey != null) {
			        try {
                                    certificate = decryptCertificate(
				        (EncryptedValue) certOrEncCert.getValue(),
				        decryptionKey);
			        } catch (Exception e) {
			            throw new EntrustPKIXCMPException(
				        "Failed to decrypt the encrypted"
				        + " encryption certificate", e);
				}
                                caCert.setCertificate(certificate);
                                addEncCertPop(certificate, certRequestId);
			    }
			}

	                if (injectedCertReqInfo.getPublicKey() != null) {
			    // For a client key the server must not return a private key. For a server key it
			    // must return one.
			    if (encryptedPrivateKey != null) {
			        throw new EntrustPKIXCMPException(
				    "A server generated private key was"
				    + " returned in the response; this is"
				    + " incorrect since the request"
				    + " indicated that the key pair was"
				    + " generated by the client");
			    }

			    // this is a client generated public key request
                            privateKey = injectedCertReqInfo.getPrivateKey();
                            caCert.setPrivateKey(privateKey);
			}
                        else {
			    // this must be a server generated public key
			    // request
			    if (encryptedPrivateKey == null) {
                                // The encrypted private key is stored even when it cannot be
                                // decrypted here.
                                throw new EntrustPKIXCMPException
				    ("A server generated private key was not"
				    + " returned in the response; this is"
				    + " incorrect since the request indicated"
				    + " that the key pair was to generated by"
				    + " the server");
			    }
                            caCert.setEncryptedKey(encryptedPrivateKey);
			    // Without the protocol private key, the record holds only the encrypted key.
			    if (protocolPrivateKey != null) {
			        try {
                                    privateKey =
					decryptPrivateKey(encryptedPrivateKey,
							  protocolPrivateKey);
                                    caCert.setPrivateKey(privateKey);
				} catch (EntrustPKIXCMPException e) {
				    throw new EntrustPKIXCMPException(
				        "Failed to decrypt the encrypted"
					+ " private key returned from the"
					+ " server", e);
				}
                            }
                        }
                        caCertList.add(caCert);
                    } catch (EntrustPKIXCMPException e) {
                        throw new EntrustPKIXCMPException(
                            "There is a problem with certificate response '" +
                            certRequestId + "', corresponding to certificate"
			    + " definition '"
			    + certDefnId.toMessageString() + "'", e);
                    }
	    }
	    // CA certificates are processed only after every response succeeded.
	    selectImmediateCaCert(certRepMessage.getCaPubs());
        } catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException(
                    "Unable to extract keys and certificates from response", e);
        }
    }

    private void processKeyRecResponse(
        CertReqMsg[] certReqMsgs, KeyRecRepContent keyRecRepContent,
        EntrustCertDefnList certDefnList, Map requests,
        PrivateKey protocolPrivateKey)
        throws EntrustPKIXCMPException {

        int numberOfRequests = certReqMsgs.length;

        // a single request without controls is the empty request
        if ((numberOfRequests == 1) &&
            (certReqMsgs[0].getCertReq().getControls() == null)) {
            // This matches the empty CertReqMsg added by buildRequest and
            // buildSignedKeyRecoveryRequest, so the server does not have to return anything for
            // it.
            numberOfRequests = 0;
        }
        try {
	    checkStatus(keyRecRepContent.getStatus());

            CertifiedKeyPair [] certifiedKeyPairs =
		keyRecRepContent.getKeyPairHist();
            X509Certificate verifyCert =
                        keyRecRepContent.getNewSigCert();
	    int numberOfResponses = 0;
	    if (certifiedKeyPairs != null) {
                numberOfResponses = certifiedKeyPairs.length;
	    }
	    int totalResponses = numberOfResponses;
	    // The new signing certificate counts toward the total. For example, 2 requests answered by
	    // 1 key pair plus a new signing certificate give a total of 2, which is accepted.
	    if (verifyCert != null) {
	        totalResponses++;
	    }

            if (totalResponses < numberOfRequests) {
		throw new EntrustPKIXCMPException(
		    "The response must contain at least as many"
		    + " keys/certificates as were requested: found = " +
		    numberOfResponses + ", expected = " +
		    numberOfRequests);
            }

	    CredentialRecord verifyCertRecord;
            // The list is rebuilt on each call. The verification certificate record is appended
            // last.
            caCertList = new LinkedList();
            verifyCertRecord = null;

            // The new signing certificate must map to a requested definition whose public key was
            // supplied by the client. Its private key is the injected one.
            if (verifyCert != null) {
                // retrieve the certificate type and definition of
                // the verification certificate
		EntrustNewCertDefn returnedCertInfo =
		    certDefnList.getReturnedCertInfo(
			new CertId(verifyCert));
		if (returnedCertInfo == null) {
		    throw new EntrustPKIXCMPException(
			"Unable to determine the certificate type and"
			+ " definition of the verification certificate '"
			+ verifyCert.getSerialNumber()
			+ "' that was returned from the server");
		}

		EntrustCertTypeAndDefn certTypeAndDefn =
		    returnedCertInfo.getTypeAndDefn();
		if (certTypeAndDefn == null) {
		    throw new EntrustPKIXCMPException(
			"The verification certificate '" +
			verifyCert.getSerialNumber()
			+ "' was received for which the certificate type"
			+ " and definition is unknown");
		}
		EntrustCertInfoId returnedCertType = certTypeAndDefn.getCertTypeId();
                EntrustCertInfoId returnedCertDefnId = certTypeAndDefn.getCertDefnId();
		EntrustPKIXCMPInjectedCertReqInfo injectedCertReqInfo =
		    findInjectedCertReqInfo(returnedCertDefnId, requests);
		if (injectedCertReqInfo == null) {
		    throw new EntrustPKIXCMPException(
			"The verification certificate '" +
			verifyCert.getSerialNumber()
			+ "' was received but was not requested");
		}
		if (injectedCertReqInfo.getPublicKey() == null) {
		    throw new EntrustPKIXCMPException(
			"The verification certificate '" +
			verifyCert.getSerialNumber()
			+ "' was received but it corresponds to a"
			+ " server generated key pair; this is not possible");
		}
                verifyCertRecord =
                    new CredentialRecord(returnedCertType, returnedCertDefnId);
                verifyCertRecord.setCertificate(verifyCert);

		PrivateKey signingPrivateKey =
		    injectedCertReqInfo.getPrivateKey();
                verifyCertRecord.setPrivateKey(signingPrivateKey);
            }

            EncryptedValue privateKey = null;
	    for (int i = 0; i < numberOfResponses; i++) {

		X509Certificate certificate = null;
                CertOrEncCert certOrEncCert =
		    certifiedKeyPairs[i].getCertOrEncCert();
		// Type 0 is plaintext. Otherwise each injected private key is tried in map order,
		// decryption failures are ignored, and the first key that decrypts wins.
		if (certOrEncCert.getType() != 0) {

                    EncryptedValue encryptedValue =
			(EncryptedValue) certOrEncCert.getValue();

		    certificate = null;
		    // try each of the client generated keys until one
		    // decrypts the certificate
		    if (requests != null) {
			for (Iterator iter = requests.values().iterator();
			    iter.hasNext(); ) {
			    EntrustPKIXCMPInjectedCertReqInfo certRequest =
				(EntrustPKIXCMPInjectedCertReqInfo) iter.next();
			    if (certRequest == null) {
				continue;
			    }
			    try {
				PrivateKey recoveryKey =
				    certRequest.getPrivateKey();
				if (recoveryKey == null) {
				    continue;
				}
				certificate =
				    decryptCertificate(encryptedValue, recoveryKey);
				break;
			    } catch (EntrustPKIXCMPException e) {
			    }
			}
		    }
                    if (certificate == null) {
			throw new EntrustPKIXCMPException(
			    "Unable to decrypt one of the user's" +
			    " certificates that was returned by the server" +
			    " in encrypted format using any of the user's" +
			    " client generated keys");
		    }
		    // find the matching certificate request and
		    // compute the hash of the certificate
		    for (int j = 0; j < numberOfRequests; j++) {
                        // The hash is tied to the request whose template key encoding equals the
                        // certificate's key. If no request matches, no hash is added.
                        CertRequest certRequest = certReqMsgs[j].getCertReq();
			PublicKey publicKey =
			    certRequest.getCertTemplate().getPublicKey();
			// found the request
			if ((publicKey != null) &&
			    Arrays.equals(publicKey.getEncoded(),
			    certificate.getPublicKey().getEncoded())) {
			    addEncCertPop(
				certificate,
				certRequest.getCertReqId());

			    break;
			}
		    }
                } else {
		    certificate =
			(X509Certificate) certOrEncCert.getValue();
                }

	        EntrustNewCertDefn returnedCertInfo =
		    certDefnList.getReturnedCertInfo(
                        new CertId(certificate));
		if (returnedCertInfo == null) {
		    throw new EntrustPKIXCMPException(
			"Unable to determine the certificate type and"
			+ " definition of the certificate '"
			+ certificate.getSerialNumber()
			+ "' that was returned from the server");
		}

		EntrustCertTypeAndDefn certTypeAndDefn =
		    returnedCertInfo.getTypeAndDefn();
		// A certificate of unknown type and definition is kept under the shared "Unknown"
		// placeholder rather than rejected.
		if (certTypeAndDefn == null) {
	            certTypeAndDefn = UNKNOWN_CERT_TYPE_AND_DEFN;
		}
		EntrustCertInfoId returnedCertType = certTypeAndDefn.getCertTypeId();
                EntrustCertInfoId returnedCertDefnId = certTypeAndDefn.getCertDefnId();
                CredentialRecord caCert = new CredentialRecord(returnedCertType, returnedCertDefnId);

                caCert.setCertificate(certificate);
		// A returned private key means server-held key material. It is decrypted only when the
		// protocol private key is given.
		privateKey = certifiedKeyPairs[i].getPrivateKey();
		if (privateKey != null) {
                    caCert.setEncryptedKey(privateKey);
                    try {
                        if (protocolPrivateKey != null) {
                            try {
                                caCert.setPrivateKey(decryptPrivateKey(
                                    privateKey, protocolPrivateKey));
                            } catch (Exception e) {
                                throw new EntrustPKIXCMPException(
                                    "Failed to decrypt the encrypted"
                                    + " private key returned from the"
                                    + " server", e);
                            }
                        }
                    } catch (EntrustPKIXCMPException e) {
                        throw new EntrustPKIXCMPException(
                            "A error occured while parsing the private key"
                            + " that corresponds to certificate '"
                            + certificate.getSerialNumber() + "'", e);
                    }
		}
		else {
		    // the key is held by the client; check that the
		    // injected request information matches the certificate
                    EntrustPKIXCMPInjectedCertReqInfo injectedCertReqInfo =
			findInjectedCertReqInfo(returnedCertDefnId, requests);
		    // A certificate without a returned key is accepted if the injected public key equals
		    // the certificate's key, or if the injected private key matches the certificate.
		    // Either is enough.
		    if (((injectedCertReqInfo == null) ||
			(injectedCertReqInfo.getPublicKey() == null) ||
			!Arrays.equals(
			    injectedCertReqInfo.getPublicKey().getEncoded(),
			    certificate.getPublicKey().getEncoded())) &&
			((injectedCertReqInfo == null) ||
			(injectedCertReqInfo.getPrivateKey() == null) ||
			!KeyAndCertificate.matchKeyToCert(
			    injectedCertReqInfo.getPrivateKey(), certificate))) {
			throw new EntrustPKIXCMPException(
			    "The certificate '" +
			    certificate.getSerialNumber()
			    + "', which corresponds to the '"
			    + returnedCertDefnId.toMessageString()
			    + "' certificate definition, was returned in"
			    + " the response but a matching private key"
			    + " was not; this is only acceptable when a"
			    + " corresponding certificate request was made"
			    + " containing a matching public key, but one"
			    + " was not");
		    }
		    caCert.setPrivateKey(
			injectedCertReqInfo.getPrivateKey());
		}
                caCertList.add(caCert);
            }
	    // The verification certificate's record is always appended after every key-pair record.
	    if (verifyCertRecord != null) {
		caCertList.add(verifyCertRecord);
	    }
	    selectImmediateCaCert(keyRecRepContent.getCaCerts());
        } catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException(
                    "Unable to extract keys and certificates from response", e);
        }
    }

    /**
     * This method retrieves certificate definition information from
     * the PKIHeader.
     *
     * @param header PKIHeader that could contain EntrustCertDefnList
     * extension
     * @exception EntrustPKIXCMPException if an error occurs
     * @return EntrustCertDefnList a EntrustCertDefnList
     */
    EntrustCertDefnList getCertDefnList(PKIHeader header)
	throws EntrustPKIXCMPException {
	// This list is required: without it, returned certificates cannot be mapped to a type and
	// definition.
	InfoTypeAndValue infoTypeAndValue =
	    header.getGeneralInfo(EntrustCertDefnList.oid);
        // There is no info type EntrustCertDefnList in PKI header.
        if (infoTypeAndValue == null) {
	    throw new EntrustPKIXCMPException(
		"The EntrustCertDefnList general information is missing from"
		+ " the PKI header");
        }
	try {
            return new EntrustCertDefnList(infoTypeAndValue.getValue());
	} catch (CodingException e) {
	    throw new EntrustPKIXCMPException(
		"An invalid format of the EntrustCertDefnList general"
		+ " information was found in the PKI header", e);
	}
    }

    /**
     * This method retrieves the entrustEventList extension from an
     * event certificate.
     *
     * @param cert AttributeCertificate Entrust Event Certificate
     *
     * @param entrustEventIdentifier identifier giving the event position
     *
     * @exception EntrustPKIXCMPException if an error occurs
     *
     * @return the event indicator
     */
    private BigInteger extractEventIndicator(AttributeCertificate cert,
				  EntrustEventIdentifier entrustEventIdentifier) throws EntrustPKIXCMPException {
	try {
	    // Only the first value of the event list attribute is read.
	    Attribute entEventAttr = cert.getAttribute(EntrustEventList.oid);
            if (entEventAttr == null) {
		throw new EntrustPKIXCMPException(
		    "The event certificate does not contain an event list");
            }
            ASN1Object[] eventList = entEventAttr.getValue();
            // The first value holds the event list
            if ((eventList == null) || (eventList.length == 0)) {
	        throw new EntrustPKIXCMPException(
		    "The event certificate contains an empty event list");
	    }

            EntrustEventList entrustEventList = null;
            try {
                entrustEventList = new EntrustEventList(eventList[0]);
            } catch (CodingException ce) {
                throw new EntrustPKIXCMPException(
                              "Unable to extract the event list from the event" +
                              " certificate", ce);
            }

            byte[] events = entrustEventList.getEventList();
            // The identifier's position is 1-based and each byte holds two 4-bit entries. For
            // example, position 3 gives n = 2: byte index 1, high nibble. Position 4 gives n = 3:
            // the same byte, low nibble. Position 0 gives n = -1, which indexes -1 and lands in
            // the catch below.
            int n = (entrustEventIdentifier.getEventPosition().intValue() - 1);
            int val = 0;
            try {
                // two 4-bit entries per byte, the even position in the
                // high nibble
                val = events[n >> 1];
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new EntrustPKIXCMPException("The event certificate" +
                " does not contain an entry that corresponds to eventPosition" +
                " = " + n);
            }

            if ((n & 1) == 0) {
                // The entry is signed, so shifting a negative byte sign-extends it. The 0xF mask
                // below removes those bits, so the result is always in 0..15.
                val = val >> 4;
            }

	    // The mask serves both the shifted high nibble and the unshifted low nibble.
	    return BigInteger.valueOf(val & 0xF);
	} catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException("Unable to extract the event" +
                     " indicator from the event certificate", e);
	}
    }

    /**
     * This method verifies the Entrust Event verification certificate.
     *
     * @param signerCert X509Certificate event verification certificate
     *
     * @param caDN Name Distinguished name of certificate authority
     *
     * @param certVerifier certificate verification and validation information
     *
     * @exception EntrustPKIXCMPException if an error occurs
     */
    private void validateEventVerCert(X509Certificate signerCert, Name caDN,
				      ValidationInfo certVerifier)
        throws EntrustPKIXCMPException {
	try {
	    // The two-hour skew applies to notBefore only.
	    checkValidityPeriod(
		signerCert.getNotBefore(), signerCert.getNotAfter());
	    ExtendedKeyUsage extendedKeyUsage = null;
	    try {
	        extendedKeyUsage = (ExtendedKeyUsage)
		    signerCert.getExtension(ExtendedKeyUsage.oid);
	    } catch (Exception e) {
                throw new EntrustPKIXCMPException(
		    "Unable to extract extensions from the certificate", e);
	    }
	    if (extendedKeyUsage != null) {
	        ObjectID[] keyPurposeIds =
		    extendedKeyUsage.getKeyPurposeIDs();
                int numDefns = keyPurposeIds.length;
		int i = 0;
		for (; i < numDefns; i++) {
		    // The signing purpose must be listed explicitly. A certificate without an extended key
		    // usage extension is rejected.
		    if (keyPurposeIds[i].equals(EVENT_SIGNING_OID)) {
		        break;
		    }
		}
		if (i == numDefns) {
		    throw new EntrustPKIXCMPException(
			"Must contain the 'entrustEventSigning' extend"
			+ " key usage");
		}
	    } else {
                throw new EntrustPKIXCMPException(
		    "Must contain the 'entrustEventSigning' extend"
		    + " key usage");
	    }

	    Principal issuerDN = signerCert.getIssuerDN();
	    // The issuer must equal the subject DN of the given CA certificate.
	    if (!issuerDN.equals(caDN)) {
                throw new EntrustPKIXCMPException(
		    "Must be issued by the user's CA; issuer = '" +
		    issuerDN + "', " + "expected '" + caDN + "'");
	    }
	    BasicConstraints basicConstraints = null;
	    try {
		basicConstraints = (BasicConstraints)
		    signerCert.getExtension(BasicConstraints.oid);
	    } catch (Exception e) {
                throw new EntrustPKIXCMPException(
		    "Unable to extract extensions from the certificate", e);
	    }
	    boolean ca = false;
	    // A missing basicConstraints extension counts as not a CA, and the certificate is
	    // rejected.
	    if (basicConstraints != null) {
	        ca = basicConstraints.ca();
	    }
	    if (!ca) {
	        throw new EntrustPKIXCMPException(
                    "Must be a CA certificate");
	    }
	    try {
                // Store validation runs last, after the cheaper local checks.
                certVerifier.getCertificateStore().validate(signerCert);
	    } catch (CertificationException e) {
	        throw new EntrustPKIXCMPException(
		    "Verification/Validation failed", e);
	    }
	} catch (EntrustPKIXCMPException e) {
	    throw new EntrustPKIXCMPException(
		"An invalid event verification certificate '" +
		signerCert.getSerialNumber() + "' was received", e);
	}
    }

    /**
     * This method verifies the Entrust Event certificate.
     *
     * @param eventCert AttributeCertificate the event certificate
     *
     * @param signerCert X509Certificate event verification certificate
     *
     * @param entrustEventIdentifier identifier giving the event partition
     *
     * @param caDN Name Distinguished name of certificate authority
     *
     * @exception EntrustPKIXCMPException if an error occurs
     */
    private void validateEventCert(AttributeCertificate eventCert,
				   X509Certificate signerCert,
				   EntrustEventIdentifier entrustEventIdentifier,
				   Name caDN) throws EntrustPKIXCMPException {
	try {
            // The same two-hour skew on notBefore applies to the attribute certificate.
            checkValidityPeriod(eventCert.getNotBeforeTime(), eventCert.getNotAfterTime());
	    SubjectKeyIdentifier sKeyId = null;
	    AuthorityKeyIdentifier eKeyId = null;
	    try {
		sKeyId = (SubjectKeyIdentifier)
		    signerCert.getExtension(SubjectKeyIdentifier.oid);
		eKeyId = (AuthorityKeyIdentifier)
		    eventCert.getExtension(AuthorityKeyIdentifier.oid);
	    } catch (Exception e) {
                throw new EntrustPKIXCMPException(
		    "Unable to extract extensions from the certificate", e);
	    }
	    byte[] sKeyIdentifer = null;
	    byte[] eKeyIdentifier = null;
	    // The event certificate is linked to the signer only by key identifiers: the signer's
	    // subject key ID must equal the authority key ID. Both must be present.
	    if ((sKeyId != null) && (eKeyId != null)) {
		sKeyIdentifer = sKeyId.get();
		eKeyIdentifier = eKeyId.getKeyIdentifier();
	    }
	    if ((sKeyIdentifer == null) || (eKeyIdentifier == null) ||
		!Arrays.equals(sKeyIdentifer, eKeyIdentifier)) {
	        throw new EntrustPKIXCMPException(
		    "Must be signed with the event verification certificate");
	    }
	    Name eventSubjectName = null;
	    try {
		// For example, partition 3 under CA DN "o=Example,c=US" expects the holder
		// "cn=partition3,o=Example,c=US".
		eventSubjectName = new RFC2253NameParser(
                    "cn=partition" + entrustEventIdentifier.getEventPartition().intValue() +
		    "," + caDN.getRFC2253String()).parse();
            } catch (RFC2253NameParserException ex) {
		throw new EntrustPKIXCMPException(
		    "Unable to construct event certificate DN", ex);
	    }

	    GeneralNames generalNames = eventCert.getHolder().getEntityName();
	    GeneralName holderName = null;
	    if (generalNames != null) {
	        Enumeration enumeration = generalNames.getNames();
	        while (enumeration.hasMoreElements()) {
		    holderName = (GeneralName) enumeration.nextElement();
		    if (holderName.getType() == GeneralName.directoryName) {
		        // holderName is cleared on every non-matching entry, so a non-null value after the
		        // loop means a match.
		        if (eventSubjectName.equals(holderName.getName())) {
			    break;
		        }
		    }
		    holderName = null;
	        }
	    }
	    if (holderName == null) {
	        throw new EntrustPKIXCMPException(
		    "Invalid holder (owner), must contain DN '" +
		    eventSubjectName + "'");
	    }
	    try {
                // The signature is checked last, after the cheaper key identifier and holder
                // checks.
                eventCert.verify(signerCert.getPublicKey());
	    } catch (GeneralSecurityException e) {
                throw new EntrustPKIXCMPException(
                    "Unable to verify using the event verification certificate",
		    e);
	    }
	} catch (EntrustPKIXCMPException e) {
	    throw new EntrustPKIXCMPException(
                "An invalid event certificate '" +
		eventCert.getSerialNumber() + "' was received", e);
	}
    }

    /*
     * This method returns the strongest protocol encryption key type
     * required by the CA policy and by the requests for server
     * generated keys, or null if none is required.
     */
    EntrustAsymKeyType getProtocolKeyType(boolean initData, Iterator iter)
        throws EntrustPKIXCMPException {
        // This result is null when no protocol key is needed.
        EntrustAsymKeyType strongestKeyType = null;
        if (initData) {
            // For initialization, a recovery key type from policy takes precedence. Only when none
            // is set are all definitions, the default encryption type and the CA user encryption
            // type compared.
            strongestKeyType = getStrongestRecoveryKeyType();
            if (strongestKeyType == null) {
                for (Iterator it = certTypeSettings.getCertdefns();
		    it.hasNext(); ) {
                    strongestKeyType = selectStrongerKeyType(strongestKeyType,
                        toAsymKeyType(((EntrustCertDefnSettings) it.next())));
                }
                // Also consider the default encryption key type
		strongestKeyType = selectStrongerKeyType(
		    strongestKeyType,
                    getEncryptionKeyType(clientSettings));

		// Finally, check the CA User Enc key type
		strongestKeyType = selectStrongerKeyType(
		    strongestKeyType,
                    getUserEncKeyType(clientSettings));
	    }
        }

	/**
	 * Process subsequent key requests, choosing the strongest
	 * key type that's required by the server
	 */
	if (iter != null) {
	    while (iter.hasNext()) {
	        EntrustPKIXCMPInjectedCertReqInfo certRequest =
	            (EntrustPKIXCMPInjectedCertReqInfo) iter.next();
                // Requests with a client public key need no protocol key and are skipped. The
                // iterator is consumed.
                if ((certRequest == null) ||
                    (certRequest.getPublicKey() != null)) {
                    continue;
                }
		EntrustAsymKeyType keyType = null;
                // The definition's type, or failing that the default encryption type, is kept only
                // if it is an EC type. Any other case falls back to the CA user encryption type.
                if (supportsKeyGenLevelOne()) {
                    keyType = toAsymKeyType(certTypeSettings.getCertdefn(certRequest.getCertDefnId()));

                    // Fall back to the default encryption key type
                    if (keyType == null) {
                        keyType = getEncryptionKeyType(clientSettings);
                    }
                    // Only keep the requested key type if it is an EC
		    // key type
                    if ((keyType != null) && !keyType.isEcKeyType()) {
                        keyType = null;
                    }
                }

		// Use the default CA Enc key type if the above lookups failed
		if (keyType == null) {
                    keyType = getUserEncKeyType(clientSettings);
                }
		strongestKeyType = selectStrongerKeyType(
                    strongestKeyType, keyType);
	    }
	}

	return strongestKeyType;
    }

    /**
     * This method generates the required protocol encryption key pair.
     *
     * @param initData Whether it is an initialization request or not
     *
     * @param iter iterator over the certificate request information
     *
     * @param keyGenUtil key generator to use, or null for software key
     * generation
     *
     * @return KeyPair a key pair, or null if no key type is required
     *
     * @exception EntrustPKIXCMPException if an error occurs
     */
    @Override
    KeyPair generateKeyPair(boolean initData, Iterator iter,
			    KeyGenerationUtil keyGenUtil)
	throws EntrustPKIXCMPException {
        // Find the required keyType
        EntrustAsymKeyType keyType = getProtocolKeyType(initData, iter);

        // With no key type, no pair is generated. buildRequest then fails if a protocol key is
        // required.
        if (keyType == null) {
            return null;
        }

	try {
            if (keyGenUtil != null) {
                return keyGenUtil.generateKeyPair(new KeyGenerationParams(
                    keyType, "encryption"));
            } else {
                return generateSoftwareKeyPair(keyType);
            }
        } catch (KeyGenerationException e) {
            throw new EntrustPKIXCMPException(
                "Unable to generate protocol encryption key pair", e);
        }
    }

    /**
     * This method adds the hash of a decrypted encryption certificate to
     * the Entrust Encrypted Certificate Proof Of Possession.
     */
    private void addEncCertPop(X509Certificate cert, BigInteger reqId) throws EntrustPKIXCMPException {
        try {
            // Compute the hash based on the hash algorithm used to sign the certificate
            AlgorithmID alg = new AlgorithmID(cert.getSignatureAlgorithm().getAlgorithm(),
                    cert.getSignatureAlgorithm().getParameter());
            EntrustSigConfig.SingleAlgSigConfig config =
                EntrustSigConfig.getInstance(alg);
            // The digest uses the hash algorithm that EntrustSigConfig pairs with the
            // certificate's own signature algorithm, applied to its full encoding.
            alg = new AlgorithmID(config.getHashAlgorithmOid());
	    byte[] hash = alg.getMessageDigestInstance().digest(cert.getEncoded());
            // The first hash creates the structure, and later ones are appended to it.
            if (encCertPop == null) {
                encCertPop = new EntrustEncCertPOP(new EntrustCertHash(hash, reqId));
            } else {
                encCertPop.addEncCertPOP(new EntrustCertHash(hash, reqId));
            }
        } catch (Exception e) {
            throw new EntrustPKIXCMPException("Unable to compute " +
                "hash of the client nobackup encryption certificate '" +
                cert.getSerialNumber() + "'", e);
        }
    }

    @Override
    void clearSessionState() {
        super.clearSessionState();
        // The event results are cleared along with the inherited state, so a failed status check
        // leaves no earlier values.
        eventIndicator = null;
        eventVerCert = null;
    }

    private void checkValidityPeriod(Date notBefore, Date notAfter) throws EntrustPKIXCMPException {
	try {
	    Date currentDate = new Date();
	    // Only the start of validity is widened by the skew. A certificate with notBefore 12:00 is
	    // accepted from 10:00, but one whose notAfter is 12:00 is rejected from 12:00 on.
	    Date newNotBefore = new Date(notBefore.getTime() - CLOCK_SKEW_MS);
	    if (currentDate.after(notAfter)) {
		throw new CertificateExpiredException("Certificate expired " +
				  "on " + notAfter);
	    } else if (currentDate.before(newNotBefore)) {
		throw new CertificateNotYetValidException(
		    "Certificate not valid until " + notBefore);
            }
        } catch (CertificateException e) {
            throw new EntrustPKIXCMPException("Currently not in validity period", e);
        }
    }

    void addProofOfRA(PKIHeader header, PKIBody body) throws EntrustPKIXCMPException {
        // Add proof of RA only if the RA signing key and certificate exist
	if ((signingKey == null) || (verificationCert == null)) {
	    // Without both RA credentials this is a silent no-op, so non-administrator sessions can
	    // call it unconditionally.
	    return;
	}

        EntrustProofOfRA proofOfRA;

        try {
            // Choose the signature configuration matching the signing key
            EntrustSigConfig.SingleAlgSigConfig config =
                selectSigConfig(signingKey);

            EntrustProofOfRAInfo entrustProofOfRAInfo;
            try {
                // The hash algorithm comes from the signature configuration chosen for the RA key.
                // HASH_ALG appears only in the error text below.
                entrustProofOfRAInfo = new EntrustProofOfRAInfo(
                    verificationCert,
		    new AlgorithmID(config.getHashAlgorithmOid(), new NULL()),
		    header, body);
            } catch (NoSuchAlgorithmException e) {
                throw new EntrustPKIXCMPException("No JCA " +
                   "implementation found for the proof of RA hash algroithm '"+
                    HASH_ALG + "'", e);
            }
            AlgorithmID algId = config.getSigAlgorithmId();
            byte [] signature = signWithKey(
                DerCoder.encode(entrustProofOfRAInfo.toASN1Object()),
                signingKey, algId, ProofType.PROOF_OF_RA);
            proofOfRA = new EntrustProofOfRA(entrustProofOfRAInfo, algId, signature);
        } catch (Exception e) {
            throw new EntrustPKIXCMPException("Generation of proof of RA failed", e);
        }

        // The proof is computed over the header before this entry is added, so it does not cover
        // itself.
        header.addGeneralInfo(new InfoTypeAndValue(EntrustProofOfRA.oid, proofOfRA.toASN1Object()));
    }

    /**
     * Checks that the Security Manager supports PKIX-CMP in
     * administrator authenticated mode, using the
     * EntrustProtocolCapabilities extracted from the general message
     * response.
     */
    private void checkProofOfRASupport() throws EntrustPKIXCMPException {
	boolean isSupported = false;
	// Signed capabilities take precedence. Unsigned ones are consulted only when no signed ones
	// were received.
	if (signedCapabilities != null) {
	    isSupported = signedCapabilities.isEntrustProofOfRASupported();
	} else if (capabilities != null) {
	    isSupported = capabilities.isEntrustProofOfRASupported();
	}
	if (!isSupported) {
	    throw new EntrustPKIXCMPException(
		"Entrust Authority Security Manager (EASM) does not support"
		+ " PKIX-CMP in Administrator Authenticated (AA) mode;"
		+ " an EASM that supports PKIX-CMP in AA mode is required"
		+ " (EASM 7.1 patch 96478 or later)");
	}
    }

    /**
     * Checks that the Security Manager supports PKIX-CMP in
     * administrator authenticated mode for signed messages, using the
     * signed EntrustProtocolCapabilities extracted from the general
     * message response.
     */
    private void checkSignedProofOfRASupport() throws EntrustPKIXCMPException {
	boolean isSupported = false;
	// Only signed capabilities count. With unsigned ones alone this always throws.
	if (signedCapabilities != null) {
	    isSupported =
		signedCapabilities.isEntrustProofOfRASignedSupported();
	}
	if (!isSupported) {
	    throw new EntrustPKIXCMPException(
		"Entrust Authority Security Manager (EASM) does not support"
		+ " PKIX-CMP in Administrator Authenticated (AA) mode for"
		+ " signed messages; an EASM that supports PKIX-CMP in AA"
		+ " mode for signed messages is required"
		+ " (EASM 7.1 SP1 or later)");
	}
    }

    static EntrustAsymKeyType toAsymKeyType(
	EntrustCertDefnSettings certDefnSettings)
	throws EntrustPKIXCMPException {

	EntrustAsymKeyType keyType = null;
	// This returns null when the settings or their key type are absent. Only a present but
	// unparsable key type throws.
	if ((certDefnSettings != null) &&
	    (certDefnSettings.getKeyType() != null)) {
	    try {
		keyType = EntrustAsymKeyType.getInstance(
		    certDefnSettings.getKeyType());
	    } catch (Exception e) {
		throw new EntrustPKIXCMPException(
		    "Invalid format for 'entrustCertDefnKeyType' in the"
		    + " certificate definition policy certificate", e);
	    }
	}
	return keyType;
    }

    static X509Certificate decryptCertificate(EncryptedValue encryptedValue,
                            PrivateKey decryptionKey)
	                              throws EntrustPKIXCMPException {
	// Decrypt the encrypted certificate with the given key
	CertDecryptor certDecryptor = new CertDecryptor(false, false);
	// The certificate is recovered from the encrypted value with the given private key. A failure
	// propagates as EntrustPKIXCMPException.
	decryptInto(encryptedValue, decryptionKey, certDecryptor);
	return certDecryptor.getCertificate();
    }
}
