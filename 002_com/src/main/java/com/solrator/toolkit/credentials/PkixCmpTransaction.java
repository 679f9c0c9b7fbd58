package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.CAProtEncCert;
import com.solrator.toolkit.asn1.cmpv1.CertRepMessage;
import com.solrator.toolkit.asn1.cmpv1.ErrorMsgContent;
import com.solrator.toolkit.asn1.cmpv1.InfoTypeAndValue;
import com.solrator.toolkit.asn1.cmpv1.PKIBody;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.asn1.cmpv1.PKIStatusInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustAlgorithmCapabilityList;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustApplicationIdentifier;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCAProtEncCerts;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCAProtEncPos;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCapabilities;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCapabilityList;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertPolicy;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertType;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustClientInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustRoleId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustState;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustStrongestRecovery;
import com.solrator.toolkit.asn1.crmf.CertReqMsg;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;
import com.solrator.toolkit.asn1.crmf.PKMACValue;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;
import com.solrator.toolkit.asn1.crmf.POPOSigningKeyInput;
import com.solrator.toolkit.asn1.crmf.ProofOfPossession;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.KeyGenerationException;
import com.solrator.toolkit.security.crypto.cipher.GcmParameterSpec;
import com.solrator.toolkit.security.crypto.ec.EcParameterFormat;
import com.solrator.toolkit.security.crypto.ec.EcPrivateKey;
import com.solrator.toolkit.security.crypto.ec.EcPublicKey;
import com.solrator.toolkit.security.crypto.key.X9_63KeyDeriver;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.security.spec.CAST128MacParameterSpec;
import com.solrator.toolkit.security.spec.MacParameterSpec;
import com.solrator.toolkit.security.spec.PasswordBasedMacParameterSpec;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.BinaryString;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.util.Version;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustAsymKeyType;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;
import com.solrator.toolkit.x509.policies.EntrustSigConfig;
import com.solrator.toolkit.x509.policies.EntrustSymmEncConfig;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs8.PrivateKeyInfo;
import iaik.security.cipher.SecretKey;
import iaik.utils.Util;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;

/**
 * This class encapsulates common PKIX-CMP transaction handling.
 *
 * @see EventServerTransaction
 * @see CmpKeyTransaction
 */

abstract class PkixCmpTransaction {

  /**
   * Maximum allowed difference between the response's message time and local time: 7,500,000 ms,
   * which is 125 minutes.
   */
  private static final byte zeroByte   = (byte)0x00;
  private static final byte framingFlag   = (byte)0x05;
  private static final int MAX_TIME_SKEW_MILLIS = 7500000;

  // Transaction types
  static final int MODE_GENERAL = 0;
  static final int MODE_LIMITED = 6;
  static final int MODE_COMPLETE = 7;

  static final BigInteger NEG_BIG_VALUE = BigInteger.valueOf(-1558);
  /**
   * 16 bytes, or 128 bits, per nonce.
   */
  static final int NONCE_LENGTH = 16;
  /**
   * GeneralName tag value for directoryName.
   */
  static final int DIRECTORY_NAME_TYPE = 4;

  /**
   * Free text for the PKIHeader.
   */
  static final String [] FREE_TEXT = new String [] {"Entrust Version 5.0", "Entrust User 5.0"};

  /**
   * An application identifier for the PKIHeader.
   */
  static final InfoTypeAndValue APPLICATION_ID_INFO;
  static {
    EntrustApplicationIdentifier applicationId = new EntrustApplicationIdentifier(new byte[]{0x33});
    applicationId.setApplicationName("Entrust Authority(TM) Security Toolkit for the Java(R) Platform (JTK)");
    APPLICATION_ID_INFO = new InfoTypeAndValue(EntrustApplicationIdentifier.oid, applicationId.toASN1Object());
  }

  /**
   * An AlgorithmCapabilityList for the PKIHeader.
   */
  static final InfoTypeAndValue ALGORITHM_CAPABILITY_INFO;
  static {
    // This is built once at class load, so a later change to which algorithms are allowed is not
    // reflected. Bits 25 to 33 are set only for symmetric algorithms allowed when this runs, and
    // the GCM bits also require the Java 17 API.
    BinaryString supportedAlgs = new BinaryString("0111111111111111111111111");
    if (EntrustSymmEncConfig.AES_CBC_128.isAllowed()) {supportedAlgs.setBit(25);}
    if (EntrustSymmEncConfig.AES_CBC_192.isAllowed()) {supportedAlgs.setBit(26);}
    if (EntrustSymmEncConfig.AES_CBC_256.isAllowed()) {supportedAlgs.setBit(27);}
    if (Version.JAVA_17_API_AVAILABLE) {
      if (EntrustSymmEncConfig.AES_GCM_128.isAllowed()) {supportedAlgs.setBit(28);}
      if (EntrustSymmEncConfig.AES_GCM_192.isAllowed()) {supportedAlgs.setBit(29);}
      if (EntrustSymmEncConfig.AES_GCM_256.isAllowed()) {supportedAlgs.setBit(30);}
    }
    if (EntrustSymmEncConfig.TRIPLEDES_CBC_192.isAllowed()) {supportedAlgs.setBit(31);}
    if (EntrustSymmEncConfig.CAST5_CBC_80.isAllowed()) {supportedAlgs.setBit(32);}
    if (EntrustSymmEncConfig.CAST5_CBC_128.isAllowed()) {supportedAlgs.setBit(33);}
    EntrustAlgorithmCapabilityList entrustAlgorithmCapabilityList = new EntrustAlgorithmCapabilityList(supportedAlgs);
    ALGORITHM_CAPABILITY_INFO = new InfoTypeAndValue(EntrustAlgorithmCapabilityList.oid, entrustAlgorithmCapabilityList.toASN1Object());
  }

  /**
   * Salt length in bytes for the password-based MAC.
   */
  static final int SALT_SIZE = 10; // 80 bit salt
  private static final AlgorithmID PBM_OWF = AlgorithmID.MessageDigestAlgs.id_sha1;
  private static final int PBM_ITERATIONS = 1000;
  private static final AlgorithmID PBM_MAC_ALG;
  static {
    // The shared constant is cloned so that setting parameters does not change
    // AlgorithmID.MacAlgs.desEDEMAC for other users.
    PBM_MAC_ALG = (AlgorithmID) AlgorithmID.MacAlgs.desEDEMAC.clone();
    PBM_MAC_ALG.setParameters(new MacParameterSpec().toASN1Object());
  }

  private static ObjectID PASSWORD_BASED_MAC_OID = new ObjectID("1.2.840.113533.7.66.13", "passwordBasedMac");

  // Requests silent failure if the Security Manager does not support this version of PKIX-CMP
  private static ObjectID SILENT_FAIL_OID = new ObjectID("2.16.840.1.114027.50.21","entrustSilentFailWrongVers");

  // Logging
  private static int logSequence = 1;
  private static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.credentials.v", "EntrustPKIXCMPv1");

  /**
   * One of the following states:
   * STATE_IDLE - Nothing is in process
   * STATE_UNINIT_USER_READY - In PKIX-CMP protocol, have run a General Message operation (retrieved transaction ID) with an uninitialized User
   * STATE_INIT_USER_READY - In PKIX-CMP protocol, have run a General Message operation (retrieved transaction ID) with an initialized User
   * STATE_IN_KEY_MGMT - A key management transaction is in process, can send an Error or Confirm message
   * STATE_PENDING_CONFIRM - A Confirmation message still needs to be sent, can send an Error message
   */
  static final int STATE_IDLE = 0;
  static final int STATE_UNINIT_USER_READY = 1;
  static final int STATE_INIT_USER_READY = 2;
  static final int STATE_IN_KEY_MGMT = 3;
  static final int STATE_PENDING_CONFIRM = 4;

  ManagerTransport managerTransport;
  SecureRandom random;
  int transactionMode;
  int state;
  String logDirectory = null;

  // Message data
  private X509Certificate cmpVerificationCert;
  byte[] senderNonce;
  byte[] recipNonce;
  byte[] transactionId;
  private byte[] protectionSalt;

  // Data retrieved through General Message
  ClientSettings clientSettings;
  X509Certificate caProtEncCert;
  EntrustCertTypeSettings certTypeSettings;
  EntrustCertType   certType;
  EntrustRoleId   roleId;
  EntrustEventIdentifier  eventIdentifier;
  EntrustEventInfo    eventInfo;
  EntrustCapabilities   capabilities;
  EntrustCapabilities   signedCapabilities; // capabilities from a signature-verified response
  EntrustCapabilityList   capabilityList;
  EntrustStrongestRecovery strongestRecovery;
  EntrustCAProtEncCerts caProtEncCerts;
  byte[] pollRepBytes;

  List caCertList; // List of CA certificates received
  X509Certificate immediateCaCert;
  X509Certificate secondaryCaCert;
  List otherCerts;

  // Site and client info
  SecureStringBuffer refNum;
  SecureStringBuffer authCode;
  PrivateKey userSigningKey;
  X509Certificate userVerifyCert;
  ValidationInfo validationInfo;
  List protocolSigningAlgs;
  Name userDN;
  Name caDN;

  /**
   * Creates a new PkixCmpTransaction.
   */
  PkixCmpTransaction (ManagerTransport managerTransport) {
    if (managerTransport == null) {
      throw new IllegalArgumentException("'managerTransport' cannot be null");
    }

    // The connection check runs unless the property is set to something other than "true"
    // (case-insensitive). For example, "false" skips it.
    if ("true".equalsIgnoreCase(System.getProperty("com.solrator.toolkit.checkCAConnection", "true"))) {
      if (!managerTransport.isAvailable()) {
        throw new IllegalArgumentException("The connection with the Security Manager is not open; IP/port may be invalid or the Security Manager may not be running");
      }
    }
    this.managerTransport = managerTransport;
    this.random = Entrust.getDefaultSecureRandomInstance();
  }

  PkixCmpTransaction () {
  }

  // Creates a PKIX-CMP transaction and performs the General Message operation which retrieves
  // the algorithms to use to protect the subsequent PKIX-CMP messages.
  static final PkixCmpTransaction openTransaction(ManagerTransport managerTransport, SecureStringBuffer refNum, SecureStringBuffer authCode) throws EntrustPKIXCMPException {
    // A General Message is always run first, in MODE_GENERAL, on an EventServerTransaction.
    EventServerTransaction generalTransaction = new EventServerTransaction(managerTransport);

    generalTransaction.transactionMode = MODE_GENERAL;

    generalTransaction.startUninitializedSession(refNum, authCode);

    // A returned certificate policy means the transaction can continue in complete mode
    if (generalTransaction.certTypeSettings != null){
      generalTransaction.transactionMode = MODE_COMPLETE;
      return generalTransaction;
    }

    // Copy over the session data to a new CmpKeyTransaction
    CmpKeyTransaction cmpKeyTransaction = new CmpKeyTransaction();
    cmpKeyTransaction.managerTransport = generalTransaction.managerTransport;
    cmpKeyTransaction.random = generalTransaction.random;

    cmpKeyTransaction.clientSettings = generalTransaction.clientSettings;
    cmpKeyTransaction.caProtEncCert = generalTransaction.caProtEncCert;
    cmpKeyTransaction.certTypeSettings = generalTransaction.certTypeSettings;
    cmpKeyTransaction.certType = generalTransaction.certType;
    cmpKeyTransaction.roleId = generalTransaction.roleId;
    cmpKeyTransaction.eventIdentifier = generalTransaction.eventIdentifier;
    cmpKeyTransaction.eventInfo = generalTransaction.eventInfo;
    cmpKeyTransaction.capabilities = generalTransaction.capabilities;
    cmpKeyTransaction.capabilityList = generalTransaction.capabilityList;
    cmpKeyTransaction.strongestRecovery = generalTransaction.strongestRecovery;
    cmpKeyTransaction.caProtEncCerts = generalTransaction.caProtEncCerts;

    // Set the new site and client info
    cmpKeyTransaction.refNum = generalTransaction.refNum;
    cmpKeyTransaction.authCode = generalTransaction.authCode;
    cmpKeyTransaction.userSigningKey = generalTransaction.userSigningKey;
    cmpKeyTransaction.userVerifyCert = generalTransaction.userVerifyCert;
    cmpKeyTransaction.validationInfo = generalTransaction.validationInfo;
    cmpKeyTransaction.userDN = generalTransaction.userDN;
    cmpKeyTransaction.caDN = generalTransaction.caDN;

    // Update the state
    cmpKeyTransaction.state = generalTransaction.state;

    return cmpKeyTransaction;
  }

  void setProtocolSigningAlgs(List protocolSigningAlgs) {
    this.protocolSigningAlgs = protocolSigningAlgs;
  }

  List getProtocolSigningAlgs() {
    return protocolSigningAlgs;
  }

  abstract int getTransactionType();

  /**
   * Gets the client settings specified determined during the session.
   */
  ClientSettings getClientSettings() {
    return clientSettings;
  }

  /**
   * Gets the certificate type settings determined during the session.
   */
  EntrustCertTypeSettings getCertTypeSettings() {
    return certTypeSettings;
  }

  /**
   * Gets the role ID of the user as returned by the CA.
   */
  EntrustRoleId getRoleId() {
    return roleId;
  }

  /**
   * Gets the event identifier returned by the CA.
   */
  EntrustEventIdentifier getEventIdentifier() {
    return eventIdentifier;
  }

  /**
   * Gets the event information returned by the CA.
   */
  EntrustEventInfo getEventInfo() {
    return eventInfo;
  }

  /**
   * Gets the state from the event information, or <tt>null</tt> if there is none.
   */
  EntrustState getEventState() {
    // This returns null when no event information was received.
    return eventInfo == null ? null : eventInfo.getState();
  }

  /**
   * Gets the capabilities supported by the user as returned by the CA.
   */
  EntrustCapabilities getCapabilities() {
    return capabilities;
  }

  /**
   * Gets the list of capabilities supported by the user as returned by the CA.
   */
  EntrustCapabilityList getCapabilityList() {
    return capabilityList;
  }

  /**
   * Gets the strongest recovery key type returned by the CA.
   */
  EntrustStrongestRecovery getStrongestRecovery() {
    return strongestRecovery;
  }

  /**
   * Returns an array containing the CA protection encryption certificates: the single
   * CA protection encryption certificate followed by any entries of the certificate list.
   */
  X509Certificate [] getCaCertificates() {
    // Order matters: the single certificate comes first, then the list entries, with nulls
    // dropped. encryptPrivateKey reports a position in the array it is given.
    List certList = new LinkedList();
    if (caProtEncCert != null) {
      certList.add(caProtEncCert);
    }

    if (caProtEncCerts != null){
      X509Certificate [] certArray = caProtEncCerts.getCAProtEncCerts();
      if (certArray != null){
        for (int i = 0; i < certArray.length; i++){
          if (certArray[i] != null){
            certList.add(certArray[i]);
          }
        }
      }
    }

    return (X509Certificate []) certList.toArray(new X509Certificate[certList.size()]);
  }

  /**
   * Returns the list of CA certificates.
   */
  List getCaCertList() {
    return caCertList;
  }

  /**
   * Returns the immediate CA certificate.
   */
  X509Certificate getImmediateCaCert() {
    return immediateCaCert;
  }

  /**
   * Returns the secondary CA certificate.
   */
  X509Certificate getSecondaryCaCert() {
    return secondaryCaCert;
  }

  /**
   * Returns other certificates received during a key download.
   */
  List getOtherCerts() {
    return otherCerts;
  }

  /**
   * Returns the encoding of the most recently received pollRep message.
   */
  byte[] getPollRepBytes() {
    return pollRepBytes;
  }

  /**
   * Begins an uninitialized User PKIX-CMP session. A General Message request is made for the uninitialized
   * User from the CA to establish the transaction ID.
   * <p>
   * The <tt>refNum</tt> and <tt>authCode</tt> parameters passed in are maintained across transactions. When
   * the session is complete, the parameters are wiped.
   *
   * @param refNum The reference number of the client; not <tt>null</tt>.
   * @param authCode The authorization code of the client; not <tt>null</tt>.
   * @throws EntrustPKIXCMPException If there are any errors encountered.
   */
  final void startUninitializedSession(SecureStringBuffer refNum, SecureStringBuffer authCode) throws EntrustPKIXCMPException {
    runGeneralMessageUninit(refNum, authCode, false); // Set the silent failure to false
  }

  /**
   * Runs a general message in uninitialized mode.
   *
   * @param refNum The reference number of the client; not <tt>null</tt>.
   * @param authCode The authorization code of the client; not <tt>null</tt>.
   * @param silentFail Whether to request silent failure from the Security Manager.
   * @throws EntrustPKIXCMPException If there are any errors encountered.
   */
  final void runGeneralMessageUninit(SecureStringBuffer refNum, SecureStringBuffer authCode,
                                     boolean silentFail) throws EntrustPKIXCMPException{
    if (refNum == null) {
      throw new IllegalArgumentException("'refNum' cannot be null");
    }

    if (authCode == null) {
      throw new IllegalArgumentException("'authCode' cannot be null");
    }

    // Clear all of the PKIX-CMP site and session state
    clearSessionState();

    // The caller's buffers are stored by reference. They are wiped later by sendConfirmation or
    // resetOnError, so the caller's copies are cleared too.
    this.refNum = refNum;
    this.authCode = authCode;
    userSigningKey = null;
    userVerifyCert = null;
    validationInfo = null;
    userDN = null;
    caDN = null;

    PKIMessage requestMessage = null;
    PKIMessage responseMessage = null;
    try {
      requestMessage = buildGeneralMessage(refNum, authCode, null, null, null, null, null, silentFail);
      sendMessage(requestMessage);
      responseMessage = receiveMessage();
      processGeneralResponse(requestMessage, responseMessage, authCode, null);
    }
    catch (EntrustPKIXCMPException ex) {
      // On failure the credentials are wiped and the session is closed. The state is not advanced.
      resetOnError();
      throw new EntrustPKIXCMPException("PKIX-CMP error during the General Message for an uninitialized User", ex);
    }

    // Close the PKIX-CMP session
    managerTransport.endSession();

    // Update the state
    state = STATE_UNINIT_USER_READY;
  }

  /**
   * Runs a general message in initialized mode.
   *
   * @param userSigningKey The user's signing key.
   * @param userVerifyCert The certificate that contains the signing key's public part.
   * @param vi The validation information; may not be <code>null</code>.
   * @param userDN The subject DN of the initialized User; not <tt>null</tt>.
   * @param caDN The DN of the CA
   * @throws EntrustPKIXCMPException If any errors occur
   * @throws IllegalArgumentException If the <code>userSigningKey</code> or
   * the <code>userVerifyCert</code> is null.
   */
  final void runGeneralMessageInit(PrivateKey userSigningKey,
                             X509Certificate userVerifyCert,
                             ValidationInfo vi,
                             Name userDN,
                             Name caDN,
                             EntrustEventIdentifier eventIdentifier) throws EntrustPKIXCMPException {
    if (userSigningKey == null || userVerifyCert == null) {
      throw new IllegalArgumentException("The user's CMP signing key and verification certificate are required; null was found");
    }

    if (vi == null) {
      throw new IllegalArgumentException("'certVerifier' cannot be null");
    }

    if (userDN == null) {
      throw new IllegalArgumentException("'userDN' cannot be null");
    }

    if (caDN == null) {
      throw new IllegalArgumentException("'caDN' cannot be null");
    }

    // Clear all of the PKIX-CMP site and session state
    clearSessionState();

    // Set the new site and client info
    this.userSigningKey = userSigningKey;
    this.userVerifyCert = userVerifyCert;
    this.validationInfo = vi;
    this.userDN = userDN;
    this.caDN = caDN;
    // With refNum null, buildHeader and buildGeneralMessage take the signing-key path instead of
    // the password-based MAC.
    this.refNum = null;
    this.authCode = null;

    PKIMessage requestMessage = null;
    PKIMessage responseMessage = null;
    try {
      requestMessage = buildGeneralMessage(null, null, userSigningKey, userVerifyCert, userDN, caDN, eventIdentifier, false);
      sendMessage(requestMessage);
      responseMessage = receiveMessage();
      // Passing vi makes the response be checked by signature, and makes the CMP verification
      // certificate be validated against its store.
      processGeneralResponse(requestMessage, responseMessage, null, vi);
    }
    catch (EntrustPKIXCMPException ex) {
      resetOnError();
      throw new EntrustPKIXCMPException("PKIX-CMP error during the General Message for an initialized User", ex);
    }

    // Close the PKIX-CMP session
    managerTransport.endSession();

    // Update the state
    state = STATE_INIT_USER_READY;
  }


  /**
   * Runs an Initialization operation on an uninitialized User.
   *
   * @param publicKeySpecs The key specifications for the request. Not <CODE>null</CODE>.
   * @param signingVerifyKey The user's signing public key. Not <CODE>null</CODE>.
   * @param signingSignKey The user's signing private key. Not <CODE>null</CODE>.
   * @throws EntrustPKIXCMPException If there are any errors encountered.
   * @throws IllegalStateException if called in an invalid state.
   */
  void runInitialization(Map publicKeySpecs, PublicKey signingVerifyKey, PrivateKey signingSignKey) throws EntrustPKIXCMPException {
    // Credentials from the uninitialized General Message are required, so that message must run
    // first.
    if (state != STATE_UNINIT_USER_READY){
      throw new IllegalStateException("Before an Initialization transaction can be done, a General Message transaction for an uninitialized user must be successfully completed");
    }

    // Build and send the message
    PKIMessage requestMessage = null;
    try {
      requestMessage = buildInitializationRequest(refNum, authCode, publicKeySpecs, signingVerifyKey);
      sendMessage(requestMessage);
    }
    catch (EntrustPKIXCMPException e) {
      // No error message can be sent back
      resetOnError();
      throw new EntrustPKIXCMPException("PKIX-CMP error during Initialization", e);
    }

    // Update the state
    state = STATE_IN_KEY_MGMT;

    // Retrieve and process the CA's response; send an error if the response is invalid
    try {
      PKIMessage responseMessage = receiveMessage();
      processInitializationResponse(requestMessage, responseMessage, authCode, publicKeySpecs, signingSignKey);
    }
    catch (EntrustPKIXCMPException ex) {

      // Do not send Security Manager status ERROR back; just reset
      if (ex.causedBySecurityManagerError() == false) {
        sendError(ex.getMessageChain());
      }

      resetOnError();
      throw new EntrustPKIXCMPException("PKIX-CMP error during Initialization", ex);
    }
  }

  /**
   * Runs a Key Recovery operation on an uninitialized User.
   *
   * @param publicKeySpecs The key specifications for the request. Not <CODE>null</CODE>.
   * @throws IllegalStateException if called in an invalid state.
   */
  void runKeyRecovery(Map publicKeySpecs, PublicKey signingVerifyKey, PrivateKey signingSignKey) throws EntrustPKIXCMPException {
    if (state != STATE_UNINIT_USER_READY){
      throw new IllegalStateException("Before a Key Recovery transaction can be done, a General Message transaction for an uninitialized user must be successfully completed");
    }

    // Build and send the message
    PKIMessage requestMessage = null;
    try {
      requestMessage = buildKeyRecoveryRequest(refNum, authCode, publicKeySpecs, signingVerifyKey);
      sendMessage(requestMessage);
    }
    catch (EntrustPKIXCMPException e) {
      // No error message can be sent back
      resetOnError();
      throw new EntrustPKIXCMPException("PKIX-CMP error during Key Recovery", e);
    }

    // Update the state
    state = STATE_IN_KEY_MGMT;

    // Retrieve and process the CA's response; send an error if the response is invalid
    try {
      PKIMessage responseMessage = receiveMessage();
      // Unlike Initialization, the response is handled by the subclass's handleResponse.
      handleResponse(requestMessage, responseMessage, authCode, publicKeySpecs, signingSignKey);
    }
    catch (EntrustPKIXCMPException ex) {

      // Do not send Security Manager status ERROR back; just reset
      if (ex.causedBySecurityManagerError() == false){
        sendError(ex.getMessageChain());
      }

      resetOnError();
      throw new EntrustPKIXCMPException("PKIX-CMP error during Key Recovery", ex);
    }
  }


  /**
   * Sends a confirmation response.
   * <p>
   * At the end of the method the PKIX-CMP session is closed with the CA.
   *
   * @throws IllegalStateException if called in an invalid state.
   */
  void sendConfirmation() throws EntrustPKIXCMPException {
    if (state != STATE_IN_KEY_MGMT && state != STATE_PENDING_CONFIRM){
      throw new IllegalStateException("Before a Confirmation message can be sent, a CMP key management transaction must have been initiated");
    }

    // Send the confirmation
    try {
      sendMessage(buildConfirmation());
    }
    catch (EntrustPKIXCMPException ex) {
      // sendError is allowed here because of the state check above. It always resets and moves to
      // STATE_IDLE.
      sendError(ex.getMessageChain());
      throw new EntrustPKIXCMPException("PKIX-CMP error during Confirmation", ex);
    }


    // Read a negative polling response
    try {
      // The confirmation is answered by a negative polling response, which must be read before the
      // session is closed.
      managerTransport.readNegPollRep();
    }
    catch (IOException e) {
      resetOnError();
      throw new EntrustPKIXCMPException("PKIX-CMP error during Confirmation", e);
    }

    // Wipe out all of the CA site data that was maintained for the entire PKIX-CMP session
    if (refNum != null) {
      // The site credentials are wiped only after the confirmation has been delivered and
      // answered.
      refNum.wipe();
      refNum = null;
    }
    if (authCode != null) {
      authCode.wipe();
      authCode = null;
    }

    // Close the PKIX-CMP session
    managerTransport.endSession();

    // Now transaction is complete
    if (state == STATE_PENDING_CONFIRM) {
      // An initialized user returns to STATE_INIT_USER_READY so another transaction can follow
      // without a new General Message.
      state = STATE_INIT_USER_READY;
    }
    else {
      state = STATE_IDLE;
    }
  }


  /**
   * Sends an error message.
   * <p>
   * At the end of the method the PKIX-CMP session is closed with the CA.
   *
   * @param errorText The string representation of the error.
   * @throws IllegalStateException if called in an invalid state.
   */
  void sendError(String errorText){
    // This throws outside the key management states, so the callers above invoke it only after the
    // state has been advanced.
    if (state != STATE_IN_KEY_MGMT && state != STATE_PENDING_CONFIRM){
      throw new IllegalStateException("Before an Error message can be sent, a CMP key management transaction must have been initiated");
    }

    // Build the error message
    try{
      PKIMessage errorMessage = buildErrorMessage(errorText);
      sendMessage(errorMessage);
    }
    // Nothing can be done, error message was invalid
    catch(EntrustPKIXCMPException ex){
    }
    // Reset in any case
    finally {
      // Send failures are ignored. The reset and the move to STATE_IDLE always happen.
      resetOnError();
      state = STATE_IDLE;
    }
  }

  // Builds the General Message request, protected by a password based MAC or by the CMP signing key.
  PKIMessage buildGeneralMessage(SecureStringBuffer refNum,
                                                        SecureStringBuffer authCode,
                                                        PrivateKey cmpSigningSignKey,
                                                        X509Certificate cmpSigningVerifyCert,
                                                        Name userDN,
                                                        Name caDN,
                                                        EntrustEventIdentifier eventIdentifier,
                                                        boolean silentFail)
  throws EntrustPKIXCMPException{

    // Generate and set a nonce value - random bytes
    try{
      // Each General Message starts a new exchange: a fresh sender nonce, no recipient nonce, and
      // a new transaction ID.
      senderNonce = new byte[NONCE_LENGTH];
      random.nextBytes(senderNonce);
      recipNonce = null;

      // Generate and set a transaction ID
      byte[] randBytes = new byte[4];
      random.nextBytes(randBytes);
      // The four random bytes are read as a signed big-endian value, so the range is -2^31 to
      // 2^31-1. abs() on a BigInteger cannot overflow, so the result lies between 0 and
      // 2147483648. For example, bytes FF FF FF FE give -2, and the transaction ID becomes the
      // ASCII text "2". The ID is one to ten decimal digits, not four raw bytes.
      BigInteger randBigInt = new BigInteger(randBytes);
      randBigInt = randBigInt.abs();
      // buildHeader copies senderNonce and transactionId into the header, so both must be
      // generated before it is called.
      transactionId = Util.toASCIIBytes(randBigInt.toString());

      // Build the header
      PKIHeader header = buildHeader(refNum, cmpSigningSignKey, cmpSigningVerifyCert, userDN, caDN);

      // Set the Event Identifier if given
      if (eventIdentifier != null){
        header.addGeneralInfo( new InfoTypeAndValue(EntrustEventIdentifier.oid, eventIdentifier.toASN1Object()) );
      }

      // Set the silent fail if requested
      if (silentFail) {
        header.addGeneralInfo( new InfoTypeAndValue(SILENT_FAIL_OID));
      }

      // Build the General Message body
      List generalInfoSeq = new LinkedList();
      generalInfoSeq.add(new InfoTypeAndValue(EntrustClientInfo.oid));
      generalInfoSeq.add(new InfoTypeAndValue(CAProtEncCert.oid));
      generalInfoSeq.add(new InfoTypeAndValue(EntrustCAProtEncCerts.oid));
      generalInfoSeq.add(new InfoTypeAndValue(EntrustCapabilities.oid));
      generalInfoSeq.add(new InfoTypeAndValue(EntrustCapabilityList.oid));
      generalInfoSeq.add(new InfoTypeAndValue(EntrustStrongestRecovery.oid));
      generalInfoSeq.add(new InfoTypeAndValue(EntrustEventInfo.oid));
      generalInfoSeq.add(new InfoTypeAndValue(EntrustCertPolicy.oid));
      generalInfoSeq.add(new InfoTypeAndValue(EntrustEventIdentifier.oid));
      generalInfoSeq.add(new InfoTypeAndValue(EntrustRoleId.oid));
      generalInfoSeq.add(new InfoTypeAndValue(EntrustCertType.oid));
      // Body type 21: general message
      PKIBody body = new PKIBody(21, (InfoTypeAndValue[]) generalInfoSeq.toArray(new InfoTypeAndValue[generalInfoSeq.size()]));

      // Build the message
      PKIMessage requestMessage = new PKIMessage(header, body);

      // Set protection based on site data
      if (refNum != null) {

        // Calculate and set the PKIMessage protection for a Password Based MAC
        requestMessage.setProtection(computePbmMac(DerCoder.encode(requestMessage.toASN1Object()), authCode.toUSASCIIByteArray(), header.getProtectionAlg()));
      }
      else if (cmpSigningSignKey != null) {

        // Calculate and set the PKIMessage protection for a cmp signing key
        protectMessageWithKey(requestMessage, cmpSigningSignKey);
      }

      // With neither refNum nor a signing key, the message is sent unprotected.
      return requestMessage;
    }
    catch(EntrustPKIXCMPException ex){
      throw new EntrustPKIXCMPException("Unable to generate the general message request", ex);
    }
  }

  /**
   * Builds a PKIX-CMP initialization request message.
   *
   * @param refNum The reference number of the client; not <tt>null</tt>.
   * @param authCode The authorization code of the client; not <tt>null</tt>.
   * @param publicKeySpecs The key specifications for the request. Not <CODE>null</CODE>.
   * @param signingVerifyKey The user's signing public key. Not <CODE>null</CODE>.
   * @return The PKIX-CMP request message.
   * @throws EntrustPKIXCMPException If unable to complete successfully.
   */
  abstract PKIMessage buildInitializationRequest(SecureStringBuffer refNum,
                                                        SecureStringBuffer authCode,
                                                        Map publicKeySpecs,
                                                        PublicKey signingVerifyKey)
  throws EntrustPKIXCMPException;

  /**
   * Builds a PKIX-CMP message at the point of a key recovery request.
   */
  abstract PKIMessage buildKeyRecoveryRequest(SecureStringBuffer refNum,
                                                        SecureStringBuffer authCode,
                                                        Map encryptCertDefs,
                                                        PublicKey signingVerifyKey)
  throws EntrustPKIXCMPException;

  /**
   * Builds a PKIX-CMP confirmation message.
   *
   * @return The PKIX-CMP confirmation message.
   */
  abstract PKIMessage buildConfirmation() throws EntrustPKIXCMPException;

  /**
   * Builds a PKIX-CMP error message.
   *
   * @return The PKIX-CMP error message.
   */
  abstract PKIMessage buildErrorMessage(String errorText) throws EntrustPKIXCMPException;

  /**
   * Builds the header.
   * The information in the ALGORITHM_CAPABILITY_INFO is included.
   *
   * @param refNum    The reference number of the client, or <tt>null</tt>.
   * @param userDN    The subject DN of the initialized User, or <tt>null</tt>.
   * @param caDN      The DN of the CA
   */
  PKIHeader buildHeader(SecureStringBuffer refNum,
                                            PrivateKey cmpSigningSignKey,
                                            X509Certificate cmpSigningVerifyCert,
                                            Name userDN,
                                            Name caDN)
    throws EntrustPKIXCMPException{

    // Build the header
    try{

      GeneralName senderName;
      GeneralName recipientName;
      // Both DNs are needed. If either is missing, both names are sent empty.
      if ((userDN != null) && (caDN != null)){
        senderName = new GeneralName(DIRECTORY_NAME_TYPE, userDN);
        recipientName = new GeneralName(DIRECTORY_NAME_TYPE, caDN);
      }
      else{
        // Empty names when either DN is not known
        senderName = new GeneralName(DIRECTORY_NAME_TYPE, new Name());
        recipientName = new GeneralName(DIRECTORY_NAME_TYPE, new Name());
      }

      PKIHeader header = new PKIHeader(senderName, recipientName);

      // Set the protection based on the site data
      if (refNum != null) {
        // A new salt array is stored in protectionSalt for verifyResponseProtection, which falls
        // back to it when the response has an empty salt.
        protectionSalt = new byte[SALT_SIZE];
        header.setProtectionAlg(buildPbmProtectionAlg(protectionSalt));
        // On the password path the senderKID is the reference number in US-ASCII.
        header.setSenderKID(refNum.toUSASCIIByteArray());
      }
      // Set the protection to the CMP Signing Key
      else if (cmpSigningVerifyCert != null) {
        // The algorithm is picked from the protocol signing list to suit the key.
        // protectMessageWithKey later reads it back from the header, so the signature matches the
        // declared algorithm.
        EntrustSigConfig.SingleAlgSigConfig protocolSigConfig = selectSigConfig(cmpSigningSignKey);
        header.setProtectionAlg(protocolSigConfig.getSigAlgorithmId());
        // On the signing path the senderKID is the certificate's subject key ID, computed from the
        // public key if the extension is absent.
        header.setSenderKID(getSubjectKeyId(cmpSigningVerifyCert));
      }
      // Set the senderKID
      else{
        // Empty sender KID
        header.setSenderKID(new byte[0]);
      }

      // Time of message creation
      header.setMessageTime(new Date());

      // Transaction ID generated randomly
      header.setTransactionID(transactionId);

      // Sender's nonce
      header.setSenderNonce(senderNonce);

      // Recipient's nonce if available
      if (recipNonce != null){
        header.setRecipNonce(recipNonce);
      }

      // Free text
      header.setFreeText(FREE_TEXT);

      // Algorithm capabilities
      header.addGeneralInfo(ALGORITHM_CAPABILITY_INFO);

      // Application ID (not in limited mode)
      if (transactionMode != MODE_LIMITED){
        // The application ID is left out only in MODE_LIMITED.
        header.addGeneralInfo(APPLICATION_ID_INFO);
      }

      return header;
    }
    catch(EntrustPKIXCMPException ex){
      throw new EntrustPKIXCMPException("Unable to create the PKIHeader", ex);
    }
  }

  /**
   * Builds the password based MAC protection algorithm. The given array is filled
   * with a random salt which is included in the parameters.
   *
   * @return The alg id for the PBMParameter.
   */
  AlgorithmID buildPbmProtectionAlg(byte[] salt) {
    // The caller's array is filled in place. Parameters are SHA-1, 1000 iterations and a DES-EDE
    // MAC with default parameters.
    random.nextBytes(salt);
    PasswordBasedMacParameterSpec pbmParamSpec = new PasswordBasedMacParameterSpec(salt, PBM_OWF, PBM_ITERATIONS, PBM_MAC_ALG);
    AlgorithmID pbmProtAlg = new AlgorithmID(PASSWORD_BASED_MAC_OID);
    pbmProtAlg.setParameters(pbmParamSpec.toASN1Object());
    return pbmProtAlg;
  }

  /**
   * Builds the proof of possession for a public key.
   *
   * @param verifyKey The public key for which to do a proof of possession.
   * @param signKey The private key associated with the above public key.
   * @param authCode The authorization code, or <tt>null</tt> to identify by subject name.
   * @param subjectName The subject DN, used when <tt>authCode</tt> is <tt>null</tt>.
   */
  ProofOfPossession buildProofOfPossession(PublicKey verifyKey, PrivateKey signKey, SecureStringBuffer authCode, Principal subjectName)
  throws EntrustPKIXCMPException{

    try{
      POPOSigningKeyInput popoSkInput = buildPopoInput(verifyKey, authCode, subjectName);

      // Create the POPOSigningKey, now sign the POPOSigningKeyInput
      EntrustSigConfig.SingleAlgSigConfig protocolSigConfig = selectSigConfig(signKey);
      AlgorithmID popoSkAlg = protocolSigConfig.getSigAlgorithmId();
      byte[] popoSkBytes = DerCoder.encode(popoSkInput.toASN1Object());
      // The signature covers the DER encoding of the POPOSigningKeyInput that is attached below.
      popoSkBytes = signWithKey(popoSkBytes, signKey, popoSkAlg, ProofType.PROOF_OF_POSSESSION);
      POPOSigningKey popoSk = new POPOSigningKey(popoSkAlg, popoSkBytes);
      popoSk.setPOPOSKInput(popoSkInput);

      // Add the POPOSigningKey to the ProofOfPossession (choice 1: signature)
      return new ProofOfPossession(1, popoSk);
    }
    catch(EntrustPKIXCMPException ex){
      throw new EntrustPKIXCMPException("Unable to create proof of possession for the signing key", ex);
    }
  }

  /**
   * Builds the input that will be used for proof of possession.
   *
   * @param key The public key for which to do a proof of possession.
   * @param authCode The authorization code, or <tt>null</tt> to identify by subject name.
   * @param subjectName The subject DN, used when <tt>authCode</tt> is <tt>null</tt>.
   */
  POPOSigningKeyInput buildPopoInput(PublicKey key, SecureStringBuffer authCode, Principal subjectName) throws EntrustPKIXCMPException {

    if (authCode != null) {
      // A fresh salt is used here. It travels inside popoSkAlg, so the array itself is not kept.
      AlgorithmID popoSkAlg = buildPbmProtectionAlg(new byte[SALT_SIZE]);

      // Create the PKMACValue to be used as the POPOSigningKey

      // Calculate the MAC on the encoded public key
      byte[] key509 = key.getEncoded();
      // The MAC covers the public key's encoded form. Only the auth code copy is wiped by
      // computePbmMac, not key509.
      byte[] keyMac = computePbmMac(key509, authCode.toUSASCIIByteArray(), popoSkAlg);

      PKMACValue pkMacValue = new PKMACValue(popoSkAlg, keyMac);
      return new POPOSigningKeyInput(pkMacValue, key);
    }

    // Without an auth code the input identifies the sender by subject DN instead of a MAC.
    GeneralName subject = new GeneralName(DIRECTORY_NAME_TYPE, subjectName);
    return new POPOSigningKeyInput(subject, key);
  }

  /**
   * Processes a general message reponse into class members. If the
   * client settings or CA protocol encryption certificate are not present
   * a PKIXCMPException is thrown.
   *
   * @param requestMessage The request message sent.
   * @param responseMessage The response message received.
   * @param authCode The authorization code, or <tt>null</tt>.
   * @param sigVerificationInfo The signature verification info for an initialized User.
   */
  void processGeneralResponse(PKIMessage requestMessage, PKIMessage responseMessage, SecureStringBuffer authCode, ValidationInfo sigVerificationInfo)
  throws EntrustPKIXCMPException {

    // Check the response body
    checkResponseBody(requestMessage, responseMessage, authCode, sigVerificationInfo);

    // Get the information values
    InfoTypeAndValue [] infos = (InfoTypeAndValue[])responseMessage.getBody().getValue();

    // Look at the message header to set the user Name - only when uninitialized
    if (authCode != null) {
      // The user DN is taken from the response's recipient only for an uninitialized user, and
      // only when that recipient is a directoryName.
      PKIHeader header = responseMessage.getHeader();
      if (header != null) {
        GeneralName recipient = header.getRecipient();
        if (recipient != null) {
          int type = recipient.getType();
          if (type == DIRECTORY_NAME_TYPE) {
            userDN = (Name) recipient.getName();
          }
        }
      }
    }

    // Pick out the information needed and set the fields
    try {
      InfoTypeAndValue info;
      ASN1Object infoValue;
      // Entries with no value and unknown types are ignored. If a type repeats, the later entry
      // replaces the earlier one.
      for (int i = 0, length = infos.length; i < length; i++){
        info = infos[i];
        ObjectID infoType = info.getType();
        infoValue = info.getValue();
        if (infoValue != null){
          // Client settings
          if (infoType.equals(EntrustClientInfo.oid)){
            // Once this is set, selectSigConfig uses these settings instead of the default
            // algorithm list.
            clientSettings = new ClientSettings(new EntrustClientInfo(infoValue));
          }
          // CA protection encryption certificate
          else if (infoType.equals(CAProtEncCert.oid)){
            caProtEncCert = new CAProtEncCert(infoValue).getCAProtEncCert();
          }
          // CA protection encryption certificate list
          else if (infoType.equals(EntrustCAProtEncCerts.oid)){
            caProtEncCerts = new EntrustCAProtEncCerts(infoValue);
          }
          // Entrust capabilities
          else if (infoType.equals(EntrustCapabilities.oid)){
            capabilities = new EntrustCapabilities(infoValue);;
            if (sigVerificationInfo != null) signedCapabilities = capabilities;
          }
          // Entrust capabilities list
          else if (infoType.equals(EntrustCapabilityList.oid)){
            capabilityList = new EntrustCapabilityList(infoValue);
          }
          // Entrust strongest recovery
          else if (infoType.equals(EntrustStrongestRecovery.oid)){
            strongestRecovery = new EntrustStrongestRecovery(infoValue);
          }
          // Event information
          else if (infoType.equals(EntrustEventInfo.oid)){
            eventInfo = new EntrustEventInfo(infoValue);
          }
          else if (transactionMode != MODE_LIMITED){
            // Certificate Type Settings from the Entrust Certificate Policy
            if (infoType.equals(EntrustCertPolicy.oid)){
              certTypeSettings = new EntrustCertTypeSettings((new EntrustCertPolicy(infoValue)).getCertPolicy());
            }
            // The certificate type
            else if (infoType.equals(EntrustCertType.oid)){
              certType = new EntrustCertType(infoValue);
            }
            // Entrust role id
            else if (infoType.equals(EntrustRoleId.oid)){
              roleId = new EntrustRoleId(infoValue);
            }
            // Entrust event id
            else if (infoType.equals(EntrustEventIdentifier.oid)){
              eventIdentifier = new EntrustEventIdentifier(infoValue);
            }
          }
        }
      }
    }
    catch (Exception ex){
      // Any parsing failure ends processing. Fields parsed before the failure stay set until
      // clearSessionState runs.
      throw new EntrustPKIXCMPException("Unable to extract the information from the general message response", ex);
    }

    // The client information and the CA protocol encryption certificate are required
    try {
      // Client settings and the CA protection encryption certificate are required in every mode.
      if (clientSettings == null){
        throw new Exception("Entrust Client Information");
      }
      if (caProtEncCert == null){
        throw new Exception("CA Protocol Encryption Certificate");
      }
    }
    catch (Exception ex){
      throw new EntrustPKIXCMPException("'" + ex.getMessage() + "' was requested by not returned by the Security Manager");
    }

    // The remaining fields are not checked in limited mode
    if (transactionMode == MODE_LIMITED){
      return;
    }

    // In general mode, skip the checks if none of the remaining fields were returned
    if (transactionMode == MODE_GENERAL){
      // In MODE_GENERAL, returning none of these five fields is accepted. Returning some but not
      // all of them fails below. In MODE_COMPLETE all five are required.
      if ((certTypeSettings == null) && (certType == null) && (roleId == null) && (eventIdentifier == null) && (eventInfo == null)){
        return;
      }
    }

    try {
      if (certTypeSettings == null){
        throw new Exception("Entrust Certificate Policy");
      }
      if (certType == null){
        throw new Exception("Entrust Certificate Type Identifier");
      }
      if (roleId == null){
        throw new Exception("Entrust Role Identifier");
      }
      if (eventIdentifier == null){
        throw new Exception("Entrust Event Identifier");
      }
      if (eventInfo == null){
        throw new Exception("Entrust Event Information");
      }
    }
    catch (Exception ex){
      throw new EntrustPKIXCMPException("Entrust Authority Security Manager (EASM) does not support V2-key-pair PKIX-CMP; an EASM that supports V2-key-pair PKIX-CMP is required (EASM 7.0 or later): '" + ex.getMessage() + "' was requested by not returned");
    }
  }

  /**
   * Processes an initialization response. Retrieves all of the data received.
   *
   * @param requestMessage The request message sent.
   * @param responseMessage The response message received.
   * @param authCode The authorization code, or <tt>null</tt>.
   */
  void processInitializationResponse(PKIMessage requestMessage, PKIMessage responseMessage, SecureStringBuffer authCode, Map encryptCertDefs, PrivateKey decryptionKey) throws EntrustPKIXCMPException {

    // Check the response body
    checkResponseBody(requestMessage, responseMessage, authCode, null);

    // Get the body components
    CertReqMsg [] certReqMsgs = (CertReqMsg [])requestMessage.getBody().getValue();
    // The request must have carried certificate request messages, since its body is read as
    // CertReqMsg[].
    CertRepMessage certRepMessage = (CertRepMessage) responseMessage.getBody().getValue();
    // Only the MAC with authCode is checked here, because verification info is passed as null.
    processCertResponses(certReqMsgs, certRepMessage, encryptCertDefs, decryptionKey);
  }

  /**
   * Processes key recovery or initialization
   */
  abstract void handleResponse(PKIMessage requestMessage, PKIMessage responseMessage, SecureStringBuffer authCode, Map encryptCertDefs, PrivateKey decryptionKey) throws EntrustPKIXCMPException;

  /**
   * Processes a key recovery response.
   * Exactly the same as a key intialization response and hence the same code is called.
   *
   * @param requestMessage The request message sent.
   * @param responseMessage The response message received.
   * @param sigVerificationInfo The signature verification info for an initialized User
   */
  void processKeyRecoveryResponse(PKIMessage requestMessage, PKIMessage responseMessage, ValidationInfo sigVerificationInfo, Map encryptCertDefs, PrivateKey decryptionKey) throws EntrustPKIXCMPException {

    // Check the response body
    checkResponseBody(requestMessage, responseMessage, null, sigVerificationInfo);

    // Get the Body components
    CertReqMsg [] certReqMsgs = (CertReqMsg[])requestMessage.getBody().getValue();
    // The response is verified by signature only, because authCode is passed as null.
    CertRepMessage certRepMessage = (CertRepMessage) responseMessage.getBody().getValue();

    processCertResponses(certReqMsgs, certRepMessage, encryptCertDefs, decryptionKey);
  }

  private void throwCmpError(ErrorMsgContent errorMsgContent) throws EntrustPKIXCMPException {
    // This always throws. The error content is attached to the exception.
    throw new EntrustPKIXCMPException("The CA returned the following error message: " + errorMsgContent.toMessageString(), errorMsgContent);
  }

  /**
   * Processes a key request response.
   *
   * @param certReqMsgs A PKIX-CMP certificate request message.
   * @param certResponse The certificate response from the CA.
   */
  abstract void processCertResponses(CertReqMsg [] certReqMsgs, CertRepMessage certResponse, Map encryptCertDefs, PrivateKey decryptionKey) throws EntrustPKIXCMPException;

  /**
   * Selects the immediate CA certificate, the self-signed one, from the
   * certificates passed in.
   */
  void selectImmediateCaCert(X509Certificate [] certArray) throws EntrustPKIXCMPException {

    // Find the self-signed certificate that is the immediate CA
    int numCert = 0;
    if (certArray != null){
      numCert = certArray.length;
    }

    X509Certificate cert;
    // The search stops at the first self-signed CA certificate. If immediateCaCert is already set,
    // that certificate goes to secondaryCaCert instead.
    for (int i = 0; i < numCert; i++){
      cert = certArray[i];
      if (isCaCertificate(cert)){
        if (isSelfSignedCa(cert)){
          // Stop at the first self-signed CA certificate; if the immediate CA
          // certificate is already set, it becomes the secondary CA certificate
          if (immediateCaCert == null){
            immediateCaCert = cert;
          }
          else{
            secondaryCaCert = cert;
          }
          break;
        }
      }
    }
    // This throws when no immediate CA certificate was set, either here or earlier.
    if (immediateCaCert == null){
      throw new EntrustPKIXCMPException("The CA certificate of the user's immediate CA was not found in the response");
    }
  }

  private void classifyCertificates(X509Certificate [] certArray, byte[] senderKID, Name userDN) throws EntrustPKIXCMPException {

    // Set the certificates
    cmpVerificationCert = null;
    immediateCaCert = null;
    secondaryCaCert = null;
    // otherCerts is always a new list, so it is empty rather than null when certArray is null.
    otherCerts = new LinkedList();

    if (certArray == null){
      return;
    }

    X509Certificate cert;
    for (int i = 0, length = certArray.length; i < length; i++) {
      cert = certArray[i];

      // Is the CMP verification certificate
      if (isCmpVerificationCert(cert, senderKID)) {
        cmpVerificationCert = cert;
      }

      // Add the certificate to the collection of CA certificates if it is one
      else if (isCaCertificate(cert)) {

        // A CA certificate for the given subject is the immediate CA certificate
        if (userDN.equals(cert.getSubjectDN())) {
          immediateCaCert = cert;
        }
        // Otherwise it is another CA certificate
        else {
          otherCerts.add(cert);
        }
      }
    }
  }

  /**
   * Simply tests the DNs to make sure they are the same, then
   * checks the subject key ID against the authority key ID to make
   * sure they are the same.
   */
  private boolean isSelfSignedCa(X509Certificate checkCert) throws EntrustPKIXCMPException {
    // Only names and key identifiers are compared. The signature on the certificate is not
    // checked.
    if (checkCert == null) {
      return false;
    }

    // Check that issuer is the subject
    if (checkCert.getIssuerDN().equals(checkCert.getSubjectDN()) == false) {
      return false;
    }

    // Check for subject key identifier, or not self signed
    SubjectKeyIdentifier subKeyId;
    try {
      subKeyId = (SubjectKeyIdentifier) checkCert.getExtension(SubjectKeyIdentifier.oid);
    }
    catch (Exception ex) {
      throw new EntrustPKIXCMPException("Unable to extract the extensions from certificate '" + checkCert.getSerialNumber() + "'", ex);
    }

    if (subKeyId == null) {
      return false;
    }

    AuthorityKeyIdentifier authKeyId;
    try {
      authKeyId = (AuthorityKeyIdentifier) checkCert.getExtension(AuthorityKeyIdentifier.oid);
    }
    catch (Exception ex) {
      throw new EntrustPKIXCMPException("Unable to extract the extensions from certificate '" + checkCert.getSerialNumber() + "'", ex);
    }

    // No authority key identifier yet self signed
    if (authKeyId == null) {
      // A missing authority key ID, or one without a keyIdentifier, counts as self-signed once the
      // names match and a subject key ID exists.
      return true;
    }

    byte[] authKeyIdBytes = authKeyId.getKeyIdentifier();
    if (authKeyIdBytes == null) {
      return true;
    }

    // Finally, the subject key identifier and the authority key identifier match
    if (Arrays.equals(authKeyIdBytes, subKeyId.get())) {
      return true;
    }

    return false;
  }

  private boolean isCaCertificate(X509Certificate checkCert){

    // Check to see if we should override v1 certs
    boolean forceV1CertAsCA = CertVerifier.readForceV1CertsAsCAUsage();
    // A ValidationInfo setting overrides the global default.
    if (validationInfo != null) {
      forceV1CertAsCA = validationInfo.getForceV1CertAsCA();
    }

    // Check to see if it is a CA certificate (via the X509 library)
    boolean isCertIssuingCaCert = X509Certificate.isCertIssuingCaCert(checkCert, forceV1CertAsCA);
    if (isCertIssuingCaCert) {
      return true;
    }
    return false;
  }

  private boolean isCmpVerificationCert(X509Certificate checkCert, byte[] senderKID) throws EntrustPKIXCMPException {

      // The senderKID must be present (can have zero bytes, but must be present)
      if (senderKID == null) {
        return false;
      }

      // Already found the CMP verification certificate
      if (cmpVerificationCert != null) {
        return false;
      }

      try {
        // Make sure it's a CA
        BasicConstraints basicConstraints = (BasicConstraints) checkCert.getExtension(BasicConstraints.oid);
        // The certificate must be a CA with key usage bit 1 set. Failure to parse those two
        // extensions means no match, while failure to read the subject key ID throws.
        if (basicConstraints == null || basicConstraints.ca() == false){
          return false;
        }

        // Key usage bit 1 must be set
        KeyUsage keyUsage = (KeyUsage) checkCert.getExtension(KeyUsage.oid);
        if (keyUsage == null || !keyUsage.isSet(1)) {
          return false;
        }
      }
      // If there is a problem with a V3 extension, then fail silently instead of throwing an exception.
      catch (X509ExtensionException ex) {
        return false;
      }

      // Check the subject key ID against the senderKID in the response header
      SubjectKeyIdentifier subKeyId;
      try {
        subKeyId = (SubjectKeyIdentifier) checkCert.getExtension(SubjectKeyIdentifier.oid);
      }
      catch (Exception ex) {
        throw new EntrustPKIXCMPException("Unable to extract the extensions from certificate '" + checkCert.getSerialNumber() + "'", ex);
      }

      if (subKeyId == null) {
        return false;
      }

      // Find the senderKID
      if (Arrays.equals(senderKID, subKeyId.get())) {
        return true;
      }

      return false;
  }

  /**
   * Checks a response body. An error response is thrown as an exception; otherwise the
   * response type must be exactly one greater than the request type,
   * i.e. Initialization - if the request is 0 (IR), the only value that will pass is 1 (IP)
   *
   * @param requestMessage The request message sent.
   * @param responseMessage The response message received.
   * @param authCode The authorization code, or <tt>null</tt>.
   * @param sigVerificationInfo The signature verification info for an initialized User.
   */
  void checkResponseBody(PKIMessage requestMessage, PKIMessage responseMessage, SecureStringBuffer authCode, ValidationInfo sigVerificationInfo) throws EntrustPKIXCMPException {
    // Look at the body; type 23 is an error message
    int resType = responseMessage.getBody().getType();
    // An error body ends processing here by throwing, before any protection, header or type check
    // runs.
    if (resType == 23){
      throwCmpError((ErrorMsgContent)responseMessage.getBody().getValue());
    }

    // Verify the protection on the response
    if ((authCode != null) || (sigVerificationInfo != null)){
      // Throws an exception if invalid
      verifyResponseProtection(responseMessage, authCode, sigVerificationInfo);

      // Throws an exception if not valid
      checkResponseHeader(responseMessage.getHeader());
    }

    // Check the type matches the response type
    int reqType = requestMessage.getBody().getType();

    // The response type must be exactly the request type plus one. Any other type, including an
    // unrelated valid message, is rejected.
    if (resType != (reqType + 1)){
      throw new EntrustPKIXCMPException("Invalid response received for '" + PKIBody.typeName[reqType] + "' message: expecting = '" + PKIBody.typeName[reqType + 1] + "', found = '" + PKIBody.typeName[resType] + "'");
    }
  }

  /**
   * Verifies the header of the received response.
   *
   */
  private void checkResponseHeader(PKIHeader header) throws EntrustPKIXCMPException {
    try{
      // Check the CMP message version
      int mustHaveVersion = 1;
      int version = header.getPvno();
      // Only protocol version 1 is accepted.
      if (version != mustHaveVersion){
        throw new EntrustPKIXCMPException("Invalid PKIX message version: found = " + version + ", expected = " + mustHaveVersion);
      }

      // Check the time is within the acceptable limit
      // Message Time is optional, so only do this if it's present
      Date msgTime = header.getMessageTime();
      if (msgTime != null){
        long currentTime = System.currentTimeMillis();

        // MAX_TIME_SKEW_MILLIS is 7,500,000 ms, or 125 minutes. The check is symmetric, so the
        // server clock may be that far ahead of or behind the client clock.
        if (Math.abs(msgTime.getTime() - currentTime) > MAX_TIME_SKEW_MILLIS) {
          throw new EntrustPKIXCMPException("There is more than a " + MAX_TIME_SKEW_MILLIS + " millisecond time difference between the client and the server");
        }

      }

      // Check the transaction ID if present
      byte[] receivedTransactionID = header.getTransactionID();
      // A missing transaction ID passes. Only an ID that is present and different fails.
      if ((receivedTransactionID != null) && (Arrays.equals(receivedTransactionID, transactionId) == false)){
        throw new EntrustPKIXCMPException("The transaction ID received does not match the transaction ID sent.");
      }

      // Set the recipient nonce
      byte[] recNonceBytes = header.getSenderNonce();
      // The response's sender nonce becomes recipNonce for the next request header. It is stored
      // before the recipient nonce is checked, so a response rejected at the next check has still
      // updated it.
      if (recNonceBytes != null){
        recipNonce = recNonceBytes;
      }

      // Check the recipient nonce
      byte[] receivedNonce = header.getRecipNonce();
      // A missing recipient nonce passes. A present one must equal the 16-byte senderNonce sent in
      // the request.
      if ((receivedNonce != null) && (Arrays.equals(receivedNonce, senderNonce) == false)){
        throw new EntrustPKIXCMPException("The recipient nonce received does not match the sender nonce sent.");
      }
    }
    catch(EntrustPKIXCMPException ex){
      throw new EntrustPKIXCMPException("Problem with received PKIHeader", ex);
    }
  }

  /**
   * Determines if the protection on a generated response message is valid
   * according to the algorithm indicated in the response message.
   *
   * @param responseMessage The response to verify.
   * @param authCode The authorization code, or <tt>null</tt>.
   * @param sigVerificationInfo The signature verification info for an initialized User
   * @throws EntrustPKIXCMPException If the response was tampered; if digital signature opeartion failed.
   */
  private void verifyResponseProtection(PKIMessage responseMessage, SecureStringBuffer authCode, ValidationInfo sigVerificationInfo)
    throws EntrustPKIXCMPException {

    PKIHeader header = responseMessage.getHeader();
    Name senderName = null;

    // Sender name is required to be directoryName
    try {
      senderName = (Name) header.getSender().getName();
    }
    catch (Exception ex) {
      throw new EntrustPKIXCMPException("The sender of the message must be a 'directoryName'");
    }

    // The extra certificates are classified before the protection is checked, because signature
    // verification needs cmpVerificationCert. That certificate is found by matching the header's
    // senderKID against subject key IDs. This call also resets immediateCaCert, secondaryCaCert
    // and otherCerts on every verified response.
    classifyCertificates(responseMessage.getExtraCerts(), header.getSenderKID(), senderName);

    try{
      // Message protection is not optional
      AlgorithmID protAlg = header.getProtectionAlg();
      if (protAlg == null) {
        throw new EntrustPKIXCMPException("Response does not contain a protection algorithm");
      }

      byte[] protection = responseMessage.getProtection();
      if (protection == null){
        throw new EntrustPKIXCMPException("Response was not protected");
      }

      // Always assume the protection is calculated over the header and body
      byte[] protData = DerCoder.encode((new PKIMessage(responseMessage.getHeader(), responseMessage.getBody()).toASN1Object()));

      if (authCode != null) {

        PasswordBasedMacParameterSpec paramSpec = null;
        try {
          paramSpec = new PasswordBasedMacParameterSpec(protAlg.getParameters());
        }
        catch (CodingException e) {
          throw new EntrustPKIXCMPException("Protection algorithm identifier contains an invalid PBMParameter", e);
        }

        // An empty salt in the response means the salt sent in the request is reused. That salt is
        // the protectionSalt stored by the most recent buildHeader call that had a refNum, so
        // building another MAC-protected message before the response arrives replaces it.
        if (paramSpec.getSalt().length == 0){
          // The response carries an empty salt; use the salt that was sent in the request
          paramSpec = new PasswordBasedMacParameterSpec(protectionSalt, paramSpec.getOwf(), paramSpec.getIterationCount(), paramSpec.getMac());
          protAlg = new AlgorithmID(PASSWORD_BASED_MAC_OID);
          protAlg.setParameters(paramSpec.toASN1Object());
        }

        byte[] mac = null;
        try {
          // computePbmMac wipes the password array it is given, so a fresh array from
          // toUSASCIIByteArray is passed on each call.
          mac = computePbmMac(protData, authCode.toUSASCIIByteArray(), protAlg);
        }
        catch (EntrustPKIXCMPException ex){
          throw new EntrustPKIXCMPException("Error occured while recalculatiing the MAC on the response", ex);
        }

        if (CryptoUtils.isEqual(mac, protection) == false){
          throw new EntrustPKIXCMPException("Response has been tampered");
        }
      }
      // The MAC branch and the signature branch are independent. If both authCode and
      // sigVerificationInfo are given, both checks must pass.
      if (sigVerificationInfo != null) {

        // Try using the CMP verification certificate
        if (cmpVerificationCert == null) {
          throw new EntrustPKIXCMPException("Response does not contain a CMP verification certificate");
        }

        // The signature is checked with the CMP verification certificate's key before that
        // certificate is validated against the store. Both steps must succeed.
        verifySignature(protData, protAlg, protection, cmpVerificationCert.getPublicKey(), ProofType.MESSAGE_PROTECTION);

        try {
          sigVerificationInfo.getCertificateStore().validate(cmpVerificationCert);
        }
        catch (CertificationException ex) {
          throw new EntrustPKIXCMPException("Could not validate the a CMP verification certificate '" + cmpVerificationCert.getSerialNumber() + "' that signed the message", ex);
        }

      }
    }
    catch(EntrustPKIXCMPException ex){
      throw new EntrustPKIXCMPException("The protection on the response could not be verified", ex);
    }
  }

  /**
   * Checks the PKIStatusInfo. Throws an exception if the success condition wasn't received.
   *
   * @param statusInfo The PKIStatusInfo.
   */
  void checkStatus(PKIStatusInfo statusInfo) throws EntrustPKIXCMPException {
    int status = statusInfo.getStatus();
    // 0: granted, 1: granted with modifications
    if ((status == 0) || (status == 1)){
      return;
    }
    throw new EntrustPKIXCMPException("The certificate request was not granted, the following status information was returned: " + statusInfo.toMessageString());
  }

  // Message sending methods

  /**
   * Sends a PKIX-CMP message to the CA.
   *
   * @param message The PKIX-CMP message to send.
   * @throws EntrustPKIXCMPException If unable to send message
   */
  void sendMessage(PKIMessage message) throws EntrustPKIXCMPException {
    int type = message.getBody().getType();

    // The message is encoded once, so the logged bytes are exactly the bytes sent.
    byte[] messageBytes = DerCoder.encode(message.toASN1Object());

    // Log the message to a file
    logMessage(messageBytes, type);

    if (traceLog.isFineTraceEnabled()){
      traceLog.trace("Sending '" + PKIBody.typeName[type] + "' PKIX-CMP message");
    }

    sendBytes(messageBytes, type);
  }

  /**
   * Reads a PKIX-CMP message from the CA.
   *
   * @return The PKIX-CMP message from the CA.
   * @throws EntrustPKIXCMPException If unable to receive or decode the message
   */
  PKIMessage receiveMessage() throws EntrustPKIXCMPException {

    // Read bytes returned by the CA
    byte[] messageBytes = null;
    try{
      // Any transport failure, including a timeout, is wrapped as a receive failure.
      messageBytes = managerTransport.readPKIXCMPResponse(true);
    }
    catch (Exception e){
        throw new EntrustPKIXCMPException("Failed receiving PKIX-CMP message", e);
    }

    // Decode the PKIX CMP response
    PKIMessage responseMessage;
    try{
      responseMessage = new PKIMessage(DerCoder.decode(messageBytes));
    }
    catch (iaik.asn1.CodingException e){
      throw new EntrustPKIXCMPException("Error occured while ANS1 decoding PKIX-CMP response: " + e.getMessage(), e);
    }

    int type = responseMessage.getBody().getType();

    // log response message to file
    logMessage(messageBytes, type);

    // Trace only
    if (traceLog.isFineTraceEnabled()){
      traceLog.trace("Receiving '" + PKIBody.typeName[type] + "' PKIX-CMP message");
    }

    // The raw encoding of a type 22 message is kept so it can be returned by getPollRepBytes.
    if (type == 22){
      pollRepBytes = messageBytes;
    }

    return responseMessage;
  }

 /**
   * Sends PKIX-CMP message bytes to the CA. A new session is begun unless the
   * message is of type 19 or 23.
   *
   * @param messageBytes The actual PKIX-CMP message to send as a byte array.
   * @throws EntrustPKIXCMPException If unable to send message
   */
  void sendBytes(byte[] messageBytes, int type) throws EntrustPKIXCMPException {

    // Set the first byte based on the message type
    int firstByte;
    // Message types 23 and 19 don't start a session
    if ((type == 23) || (type == 19)){
      // Messages of type 23 and 19 continue the session opened by the previous request. They carry
      // flag 0x05 and must not call beginNewSession. Every other type opens a new session first
      // and carries flag 0x00.
      firstByte = 0x05;           // session flag
    }
    else{
      firstByte = 0x00;
      managerTransport.beginNewSession();  // begin the new session
    }

    // create a new byte array big enough for all the bytes + 5 (framing)
    int messageLen = messageBytes.length;
    byte[] msg_bytes = new byte[messageLen + 5];

    // frame the message to the CA before actually sending it
    int totalLen = messageLen + 1;
    int shiftByte = totalLen >>> 24;
    msg_bytes[0] = (byte)(shiftByte);
    shiftByte = totalLen >>> 16;
    msg_bytes[1] = (byte)(shiftByte);
    shiftByte = totalLen >>> 8;
    msg_bytes[2] = (byte)(shiftByte);
    shiftByte = totalLen;
    msg_bytes[3] = (byte)(shiftByte);
    msg_bytes[4] = (byte)firstByte;

    // copy the message ands send
    System.arraycopy(messageBytes, 0, msg_bytes, 5, messageLen);

    // Just sending the message - catch and throw as Entrust CMP exception
    OutputStream outputStream = null;
    try{

      outputStream = managerTransport.getOutputStream();
      outputStream.write(msg_bytes);
      outputStream.flush();
    }
    catch (java.io.IOException ex){
      throw new EntrustPKIXCMPException("Failed sending PKIX-CMP message", ex);
    }
    catch (java.lang.NullPointerException ex){
      throw new EntrustPKIXCMPException("The connection with the Security Manager is not open; IP/port may be invalid or the Security Manager may not be running");
    }
  }


  // Message protection methods
  /**
   * Computes the MAC using the provided algorithm.  Note that the password bytes are wiped.
   */
  byte[] computePbmMac(byte[] bytesToSign, byte[] passwordBytes, AlgorithmID pbmProtectionAlg) throws EntrustPKIXCMPException {

    byte[] saltedPassword = null;
    ExtendedHasher eh = null;
    try {
      int passLen = passwordBytes.length;

      // Assume it's a password based mac specifying a salt. If not then throw an appropriate exception.
      if (pbmProtectionAlg.getAlgorithm().equals(PASSWORD_BASED_MAC_OID) == false){
        throw new EntrustPKIXCMPException("Invalid algorithm identifier, must be a 'passwordBasedMac'");
      }

      // Password Based Mac Parameter Spec
      PasswordBasedMacParameterSpec pbmParamSpec = null;
      try {
        pbmParamSpec = new PasswordBasedMacParameterSpec(pbmProtectionAlg.getParameters());
      }
      catch (CodingException e) {
        throw new EntrustPKIXCMPException("Invalid passwordBasedMac algorithm parameters, must be 'pbmParameters'", e);
      }

      // Set the salt
      byte [] saltBytes = pbmParamSpec.getSalt();
      int saltLength = saltBytes.length;

      // Combine the salt and passwordBytes into one
      saltedPassword = new byte[passLen + saltLength];
      System.arraycopy(passwordBytes, 0, saltedPassword, 0, passLen);
      System.arraycopy(saltBytes, 0, saltedPassword, passLen, saltLength);

      // Create the proper ExtendedHasher instance with the correct number of iterations
      MessageDigest md = null;
      try {
        md = pbmParamSpec.getOwf().getMessageDigestInstance();
      }
      catch (NoSuchAlgorithmException e) {
        throw new EntrustPKIXCMPException("Unknown digest algorithm (one-way function) specified in the passwordBasedMac algorithm parameters", e);
      }

      eh = new ExtendedHasher(md);
      eh.setInput(saltedPassword);

      // Determine the mac algorithm and key length from the AlgorithmID for use with the JCE
      AlgorithmID macAlg = pbmParamSpec.getMac();
      AlgorithmParameterSpec macParams = null;

      try {
        macParams = macAlg.getAlgorithmParameterSpec();
      }
      catch (InvalidAlgorithmParameterException e) {
        throw new EntrustPKIXCMPException("Unsupported mac algorithm parameters found in passwordBasedMac algorithm parameters", e);
      }

      byte [] macKey = null;
      if (macAlg.equalOIDs(AlgorithmID.MacAlgs.cast5MAC)) {

        // Default cast5 key length of 128 bits 16 bytes
        int keyLength = 16;

        // If the cast5 parameters is present then use that value; otherwise 16
        try {
          // The CAST5 key length is given in bits and converted to bytes. For example, 128 bits
          // gives 16 bytes and 80 bits gives 10 bytes. Parameters of any other spec class keep the
          // 16-byte default.
          if (macParams != null) {
            keyLength = ((CAST128MacParameterSpec)macParams).getKeyLength()/8;
          }
        }
        catch (ClassCastException e) {
          // Leave at default value
        }

        macKey = eh.getOutput(keyLength, pbmParamSpec.getIterationCount());
      }
      else if (macAlg.equalOIDs(AlgorithmID.MacAlgs.desEDEMAC)) {
        // DES-EDE MAC keys are 24 bytes and DES MAC keys are 8 bytes. Any other MAC algorithm is
        // rejected below.
        macKey = eh.getOutput(24, pbmParamSpec.getIterationCount());
      }
      else if (macAlg.equalOIDs(AlgorithmID.MacAlgs.desMAC)) {
        macKey = eh.getOutput(8, pbmParamSpec.getIterationCount());
      }
      // Don't know how to create the MAC key
      else {
        throw new EntrustPKIXCMPException("Unsupported mac algorithm found in the passwordBasedMac algorithm parameters: " + macAlg.toMessageString());
      }

      SecretKey secretKey = new SecretKey(macKey, macAlg.getJCAKeyName());

      // Create the mac instance
      Mac mac = macAlg.getMacInstance();
      mac.init(secretKey, macParams);

      return mac.doFinal(bytesToSign);
    }
    // Wrap up all the exceptions and put in an EntrustPKIXCMPException
    catch(GeneralSecurityException ex){
      throw new EntrustPKIXCMPException("MAC creation failed", ex);
    }
    catch(EntrustPKIXCMPException ex) {
      throw new EntrustPKIXCMPException("MAC creation failed", ex);
    }
    finally {

      // Wipe out and de-reference the password bytes
      SecureUtils.wipe(passwordBytes);
      passwordBytes = null;

      // Wipe out and de-reference the salted password
      SecureUtils.wipe(saltedPassword);
      saltedPassword = null;

      // Clean up the hasher object if it was created
      if (eh != null) {
        eh.wipe();
      }

    }
  }

   /**
   * Computes and returns the signature over the provided bytes according
   * to the provided algorithm and using the provided private key.
   */
  static byte[] signWithKey(byte[] bytesToSign, PrivateKey signatureSignKey, AlgorithmID signatureAlg, ProofType proofType) throws EntrustPKIXCMPException {
    Signature signature = null;
    try{
      // Set up the signing instance
      try{
        try{
          signature = signatureAlg.getSignatureInstance();
        }
        catch(NoSuchAlgorithmException ex){
          throw new EntrustPKIXCMPException("Unsupported digital signature algorithm '" + signatureAlg.toMessageString() + "'", ex);
        }
        try{
          signatureAlg.initSignatureSign(signature, signatureSignKey);
        }
        catch(InvalidAlgorithmParameterException ex){
          throw new EntrustPKIXCMPException("The algorithm parameters that were passed in with the signature algorithm identifier ('" + signatureAlg.getAlgorithm().getName() + "') are not supported", ex);
        }
        catch (GeneralSecurityException ex) {
          throw new EntrustPKIXCMPException("Signing key is not valid or not appropriate for the indicated digital signature algorithm", ex);
        }
      }
      catch(Exception ex){
        throw new EntrustPKIXCMPException("Failed while configuring the signing algorithm for signature generation", ex);
      }

      // Trace only
      if (traceLog.isFineTraceEnabled()){
        traceLog.trace(
          "PKIX-CMP message content protection details: [Action: Sign, Purpose: " + proofType + ", ProtSigKeyType: " + EntrustAsymKeyType.getAsymKeyTypeString(signatureSignKey) + ", ProtSigAlg: " + EntrustSigConfig.getSigConfigString(signatureAlg) + "]");
      }

      signature.update(bytesToSign);

      return signature.sign();
    }
    // Unexpected exception
    catch(Exception ex){
      throw new EntrustPKIXCMPException("Failed while generating signature; purpose: " + proofType + ", ProtSigKeyType: " + EntrustAsymKeyType.getAsymKeyTypeString(signatureSignKey) + ", ProtSigAlg: " + EntrustSigConfig.getSigConfigString(signatureAlg), ex);
    }
  }

  /**
   * Determines the signature algorithm configuration for the given signing key from
   * the client's protocol signing algorithms.
   *
   * @throws EntrustPKIXCMPException If no suitable algorithm is found.
   */
  EntrustSigConfig.SingleAlgSigConfig selectSigConfig(PrivateKey signingKey) throws EntrustPKIXCMPException {
    try{
      // If no General Message has supplied client settings, the default list is used. Both lists
      // are filtered through protocolSigningAlgs.
      List clientSigningAlgList = null;

      if (clientSettings == null){
        clientSigningAlgList = ClientSettings.getDefaultProtocolSigningAlgs(protocolSigningAlgs);
      }
      else{
        clientSigningAlgList = clientSettings.getProtocolSigningAlgs(protocolSigningAlgs);
      }

      // Gets a signature algorithm configuration that is compatible with the type of the signing key passed-in
      EntrustSigConfig.SingleAlgSigConfig sigAlgConfig = EntrustSigConfig.getSigAlgConfig(signingKey, clientSigningAlgList);

      // If can't find one, then throw
      if (sigAlgConfig == null){
        throw new EntrustPKIXCMPException("The protocol signing algorithm configuration list does not contain any algorithms " +
                                               "that are supported for use with the signing key; protocol signing algorithm configuration list: " +
                                               clientSigningAlgList + ", signing key type: " + EntrustAsymKeyType.getAsymKeyTypeString(signingKey));
      }

      return sigAlgConfig;
    }
    catch(Exception ex){
      // Every failure is wrapped, including the no-match exception thrown above.
      throw new EntrustPKIXCMPException("Failed while determining algorithm for signature generation operation", ex);
    }
  }

  /**
   * Signs the message with the given key using the header's protection algorithm.
   *
   * @throws EntrustPKIXCMPException When unable to create the signature
   */
  void protectMessageWithKey(PKIMessage message, PrivateKey signatureSignKey) throws EntrustPKIXCMPException {

    // Determine the algorithm
    AlgorithmID signatureAlg = message.getHeader().getProtectionAlg();

    // Sign the request message
    message.setProtection(signWithKey(DerCoder.encode(message.toASN1Object()), signatureSignKey, signatureAlg, ProofType.MESSAGE_PROTECTION));
  }

  /**
   * Verifies that a signature over a byte array is valid.
   *
   * @param bytesToVerify The byte array to verify.
   * @param protAlg The "alogrithm identifier" that indicates the signature algorithm used
   *   to create the signature.
   * @param protBytes The signature.
   * @param verifyKey The public key to use to verify the signature.
   *
   * @throws EntrustPKIXCMPException If the signature could not be verified.
   */
  private void verifySignature(byte[] bytesToVerify, AlgorithmID protAlg, byte[] protBytes, PublicKey verifyKey, ProofType proofType) throws EntrustPKIXCMPException {
    try{

      if (traceLog.isFineTraceEnabled()){
        traceLog.trace(
          "PKIX-CMP message content protection details: [Action: Verify, Purpose: " + proofType + ", ProtSigKeyType: " + EntrustAsymKeyType.getAsymKeyTypeString(verifyKey) + ", ProtSigAlg: " + EntrustSigConfig.getSigConfigString(protAlg) + "]");
      }


      // Obtain signature instance
      Signature signature = null;
      try{
        signature = protAlg.getSignatureInstance();
      }
      catch(NoSuchAlgorithmException ex){
        throw new EntrustPKIXCMPException("Unsupported digital signature algorithm '" + protAlg.toMessageString() + "'", ex);
      }

      // Use Algorithm ID in header to init signature instance
      try{
        protAlg.initSignatureVerify(signature, verifyKey);
      }
      catch(InvalidAlgorithmParameterException ex){
        throw new EntrustPKIXCMPException("The algorithm parameters found in the signature algorithm identifier ('" + protAlg.getAlgorithm().getName() + "') are not supported", ex);
      }
      catch(InvalidKeyException ex){
        throw new EntrustPKIXCMPException("Verification key is not valid or not appropriate for the indicated digital signature algorithm", ex);
      }

      // Verify signature
      signature.update(bytesToVerify);
      if (signature.verify(protBytes) == false){
        throw new EntrustPKIXCMPException("Signed data has been modified");
      }
    }
    // Wrap up all the exceptions and put in an EntrustPKIXCMPException
    catch(SignatureException ex){
      throw new EntrustPKIXCMPException("Unable to verify signature; purpose: " + proofType + ", ProtSigKeyType: " + EntrustAsymKeyType.getAsymKeyTypeString(verifyKey) + ", ProtSigAlg: " + EntrustSigConfig.getSigConfigString(protAlg), ex);
    }
    catch(EntrustPKIXCMPException ex){
      throw new EntrustPKIXCMPException("Unable to verify signature; purpose: " + proofType + ", ProtSigKeyType: " + EntrustAsymKeyType.getAsymKeyTypeString(verifyKey) + ", ProtSigAlg: " + EntrustSigConfig.getSigConfigString(protAlg), ex);
    }
  }


  /**
   * Encrypts a private key for one of the given CA certificates.
   *
   * @param privateKey The private key to encrypt.
   * @param clientSymmEncConfigs A list of <tt>EntrustSymmEncConfig</tt> objects for content encryption that specify the algorithms that the client is configured to support.
   * @param caCerts The set of cerificates (from which a key encipherment or key agreement certificate is to be selected) for the recipient.
   */
  static EncryptedValue encryptPrivateKey(PrivateKey privateKey, List clientSymmEncConfigs, X509Certificate [] caCerts) throws EntrustPKIXCMPException {
    try{

      byte[] encValueHint;
      byte[] encSymmKeyWith;

      // Determine the type of the private key
      EntrustAsymKeyType privateKeyType = EntrustAsymKeyType.getInstance(privateKey);

      // Picks a certificate with a public key that is at least as strong as the private key,
      // preferring one with the same key algorithm.
      // If none is found, the strongest certificate is used
      EntrustAsymKeyType matchCaKeyType = null;
      int encryptCertIndex = 0;
      EntrustAsymKeyType strongestCaKeyType = null;
      int strongestIndex = 0;

      // Null entries and certificates whose key type is not recognised are skipped. Indexes still
      // refer to positions in caCerts as passed, because that position is sent in the value hint.
      for (int i = 0; i < caCerts.length; i++){
        if (caCerts[i] == null){
          continue;
        }

        EntrustAsymKeyType caKeyType;
        try{
          caKeyType = EntrustAsymKeyType.getInstance(caCerts[i].getPublicKey());
        }
        catch(IllegalArgumentException ex){
          continue;
        }
        if (caKeyType.isStrongerThan(strongestCaKeyType)){
          strongestCaKeyType = caKeyType;
          strongestIndex = i;
        }

        // The first certificate that is not weaker than the private key and uses the same key
        // algorithm wins and stops the search. Otherwise the first certificate that is not weaker
        // is kept. For example, with an EC private key and certificates [RSA (not weaker), EC (not
        // weaker)], index 1 is chosen. If no certificate is strong enough, the strongest one seen
        // is used.
        if (privateKeyType.isStrongerThan(caKeyType) == false){

          if (caKeyType.getKeyAlgorithm().equals(privateKeyType.getKeyAlgorithm())){
            matchCaKeyType = caKeyType;
            encryptCertIndex = i;
            break;
          }

          if (matchCaKeyType == null){
            matchCaKeyType = caKeyType;
            encryptCertIndex = i;
          }
        }
      }

      EntrustAsymKeyType encryptCertKeyType;
      PublicKey encryptCertSystemPublicKey;
      if (matchCaKeyType != null){
        encryptCertKeyType = matchCaKeyType;
        encryptCertSystemPublicKey = caCerts[encryptCertIndex].getPublicKey();
      }
      else if (strongestCaKeyType != null){
        encryptCertKeyType = strongestCaKeyType;
        encryptCertIndex = strongestIndex;
        encryptCertSystemPublicKey = caCerts[encryptCertIndex].getPublicKey();
      }
      // No usable CA certificate was found
      else{
        // This is reached when no certificate had a usable key, which includes an empty array.
        // EntrustLogicError is not an EntrustPKIXCMPException, so it escapes the outer catch
        // unwrapped.
        throw new EntrustLogicError();
      }

      // Pick a symmetric algorithm to use to encrypt the private key that is at least as strong as the private key
      // and is supported by the client
      EntrustSymmEncConfig symmEncConfig = null;

      // The first configuration in list order that is allowed and offers at least the private
      // key's bits of security is chosen, so list order sets the preference.
      for (Iterator symmEncEntries = clientSymmEncConfigs.iterator(); symmEncEntries.hasNext();){

        symmEncConfig = (EntrustSymmEncConfig) symmEncEntries.next();

        // Only allow the algorithms that are at least as strong as the private key and are also allowed by the client
        if (symmEncConfig.getBitsOfSecurity() >= privateKeyType.getBitsOfSecurity()) {
          if (symmEncConfig.isAllowed() == true) {
            break;
          }
        }

        // This resets the candidate so that, if the loop ends without a match, symmEncConfig is
        // null and the check below fires.
        symmEncConfig = null;
      }

      if (symmEncConfig == null) {
        throw new EntrustPKIXCMPException("The client and server do not both support a common symmetric content encryption algorithm that is strong enough to protect the payload; "
                                               + "ProtSymmEncAlgList: " + clientSymmEncConfigs.toString() + ", Payload: " + privateKeyType.toString() + " Private Key");
      }

      // Determine the key establishment algorithm given the public key algorithm of the recipient's certificate
      javax.crypto.SecretKey secretKey;
      byte[] encSymmKey;
      AlgorithmID keAlg = null;
      byte[] seed = null;

      AlgorithmID symmAlg = new AlgorithmID(symmEncConfig.getAlgorithmOid());

      // For RSA, the key establishment operation is key transport
      if (encryptCertKeyType.isRsaKeyType() == true){
        // For RSA, a random content key is generated and wrapped with the certificate's public
        // key. keAlg stays null, and decryptInto treats a missing keyAlg as this key-transport
        // case.
        try{

          // Create transient Symmetric Key for symmetricKey
          KeyGenerator keyGenerator = symmAlg.getKeyGeneratorInstance();
          keyGenerator.init(symmEncConfig.getKeyLengthBits());
          secretKey = keyGenerator.generateKey();

          // Encrypt the symmetric key with the recipient's RSA encryption certificate
          Cipher keyEncryptionCipher = AlgorithmID.CipherAlgs.rsaEncryption.getCipherInstance();
          keyEncryptionCipher.init(Cipher.WRAP_MODE, encryptCertSystemPublicKey);
          encSymmKey = keyEncryptionCipher.wrap(secretKey);
        }
        // Any problem generating the symmetric key and ciphering it with RSA
        catch(Exception ex){
          throw new EntrustPKIXCMPException("Error occurred while performing '" + AlgorithmID.CipherAlgs.rsaEncryption + "' key establishment operation", ex);
        }

      }

      // For EC certificates, perform key agreement
      else if (encryptCertKeyType.isEcKeyType() == true){
        try {
          // Create transient EC key pair to be used to generate the shared secret
          // which will be used to derive a Symmetric Key for content encryption

          // Set the key derivation algorithm; fixed for EC
          keAlg = new AlgorithmID(ObjectID.Algorithms.id_PKIXCMP_stdECDHwithX963SHA1, (ASN1Object) null);
          KeyPair clientKeyPair = null;
          try{
            clientKeyPair = generateSoftwareKeyPair(encryptCertKeyType);
          }
          catch (KeyGenerationException e) {
            throw new EntrustPKIXCMPException("Failed while generating the recipient key pair", e);
          }
          try {
            // The public key is encoded without domain parameters. decryptInto rebuilds it using
            // the recipient private key's own parameters, so both keys must be on the same curve.
            encSymmKey = EcPublicKey.getEncoded((ECPublicKey) clientKeyPair.getPublic(), EcParameterFormat.implicitCA);
          }
          catch (Exception e) {
            throw new EntrustPKIXCMPException("Failed while encoding the recipient public key", e);
          }
          // The derived length and KDF info come from the chosen algorithm OID and key length.
          // decryptInto recomputes them from symmAlg, so both sides must name the same OID and
          // size.
          seed = deriveEcdhSecret(clientKeyPair.getPrivate(), encryptCertSystemPublicKey, symmEncConfig.getAlgorithmOid(), symmEncConfig.getKeyLengthBits());
          secretKey = new SecretKey(seed, symmAlg.getJCAKeyName());

        }
        catch (Exception ex) {
          throw new EntrustPKIXCMPException("Error occurred while performing '" + keAlg.toMessageString() + "' key establishment operation", ex);
        }

     }
     // Other key types are not supported
     else{
        throw new EntrustPKIXCMPException("Unsupported originator public key type; found '" + encryptCertKeyType + "'; supported: RSA and EC based key types");
     }

     // Encrypt the encoded private key
     byte[] encValue;
     try{
       // Log the configured algorithm and key types
       if (traceLog.isFineTraceEnabled()){
         traceLog.trace(
           "PKIX-CMP message content protection details: [Action: Encrypt, ProtSymmEncAlg: " + symmEncConfig + ", ProtAsymKeyType: " + encryptCertKeyType + ", Payload: " + privateKeyType + " Private Key]");
       }

       Cipher cipher = symmAlg.getCipherInstance();

       // Cipher for encryption
       cipher.init(Cipher.ENCRYPT_MODE, secretKey, symmEncConfig.getAlgorithmParams());

       // Encrypt the byte array
       byte[] bytes;
       try {
         // A null or empty encoding is rejected. The catch below rewraps those exceptions as well,
         // with the getEncoded message.
         bytes = privateKey.getEncoded();
         if (bytes == null) {
           throw new InvalidKeyException("Invalid encoded private key; encoded private key cannot be null");
         }
         if (bytes.length == 0) {
           throw new InvalidKeyException("Invalid encoded private key; encoded private key cannot be zero length");
         }
       }
       catch (Exception e) {
         throw new InvalidKeyException("The private key cannot be encrypted since it does not support conversion to encoded representation through the getEncoded() API; key class: " + privateKey.getClass().getName(), e);
       }

       try {
         encValue = cipher.doFinal(bytes);
       }
       finally {
         // The plaintext key encoding is wiped even if encryption fails.
         SecureUtils.wipe(bytes);
         bytes = null;
       }

       AlgorithmParameters algParams = cipher.getParameters();
       if (algParams != null) {
         // Parameters the cipher generated, such as an IV, are stored in symmAlg so the receiver
         // can initialise the same cipher. A cipher with no parameters gets NULL instead.
         symmAlg.setParameters(DerCoder.decode(algParams.getEncoded()));
       }
       // Otherwise set NULL parameters
       else {
         symmAlg.setParameters(new NULL());
       }

      }
      catch(Exception ex) {
         throw new EntrustPKIXCMPException("Unable to encrypt 'encValue'", ex);
      }
      finally {
        SecureUtils.wipe(seed);
        seed = null;

        // Only toolkit SecretKey instances can have their bytes destroyed. A key of another class,
        // as the RSA key generator may return, is only dereferenced.
        if (secretKey instanceof SecretKey) {
          ((SecretKey)secretKey).destroyCriticalData();
        }
        secretKey = null;
      }

      // Create the encrypted value
      EncryptedValue encryptedPrivateKey = new EncryptedValue(encValue);
      encryptedPrivateKey.setSymmAlg(symmAlg);
      encryptedPrivateKey.setEncSymmKey(encSymmKey);

      // Key agreement will be set, key transport remains null
      if (keAlg != null) {
        encryptedPrivateKey.setKeyAlg(keAlg);
      }

      // The value hint holds the position of the selected CA certificate
      SEQUENCE sequence = new SEQUENCE();
      // The value hint is a SEQUENCE holding one InfoTypeAndValue with the chosen position. For
      // example, it holds 2 when the third entry of caCerts was used.
      InfoTypeAndValue info = new InfoTypeAndValue(EntrustCAProtEncPos.oid, new EntrustCAProtEncPos(encryptCertIndex).toASN1Object());
      sequence.addComponent(info.toASN1Object());
      encValueHint = DerCoder.encode(sequence);
      encryptedPrivateKey.setValueHint(encValueHint);
      return encryptedPrivateKey;
    }
    catch(EntrustPKIXCMPException ex){
      throw new EntrustPKIXCMPException("Unable to encrypt EncryptedValue", ex);
    }
  }


  /**
   * Decrypts an encrypted value using the given private key and passes the decrypted
   * private key or certificate to the given decryptor.
   *
   * @param encryptedValue An encrypted value received in a response.
   * @param privateKey The private key used to establish the content encryption key.
   * @param cd Receives the decrypted value.
   * @exception EntrustPKIXCMPException Thrown if unable to decrypt the value successfully.
   */
  static void decryptInto(EncryptedValue encryptedValue, PrivateKey privateKey, CertDecryptor cd) throws EntrustPKIXCMPException {

    try{
      AlgorithmID symmAlg = null;
      byte[] unwrappedSymmKeyEncoding = null;

      // Extract the encoded symmetric content encryption key from the encSymmKey member of the value
      byte[] encSymmKey = encryptedValue.getEncSymmKey();
      if (encSymmKey == null) {
        throw new EntrustPKIXCMPException("'encSymmKey' was not set, but required for decryption");
      }

      // Determine the symmetric content encryption algorithm and key
      symmAlg = encryptedValue.getSymmAlg();
      if (symmAlg == null) {
        throw new EntrustPKIXCMPException("'symmAlg' was not set, but required for decryption");
      }

      // Get the encrypted value
      byte[] encValue = encryptedValue.getEncValue();
      if (encValue == null) {
        throw new EntrustPKIXCMPException("'encValue' was not set, but required for decryption");
      }

      // Key transport
      AlgorithmID keyAlg = encryptedValue.getKeyAlg();
      // A missing keyAlg means key transport: encSymmKey is the content key wrapped for the
      // recipient and is decrypted with a cipher of the private key's algorithm.
      if (keyAlg == null) {
        // Get an instance for the client's private key
        try{
          Cipher cipher = SecureUtils.getCipher(privateKey.getAlgorithm());
          cipher.init(Cipher.DECRYPT_MODE, privateKey);

          // Unwrap the symmetric key encoding
          unwrappedSymmKeyEncoding = cipher.doFinal(encSymmKey);
        }
        catch(Exception ex){
          throw new EntrustPKIXCMPException("Unable to decrypt 'encSymmKey'", ex);
        }
      }
      // Key agreement
      else if (ObjectID.Algorithms.id_PKIXCMP_stdECDHwithX963SHA1.equals(keyAlg.getAlgorithm())) {
        // encSymmKey holds the sender's EC public key
        try {
          // Cast the private key to an EC private key
          ECPrivateKey clientEcPrivateKey = null;
          try {
            clientEcPrivateKey = (ECPrivateKey) privateKey;
          }
          catch (ClassCastException e) {
            throw new EntrustPKIXCMPException("Unsupported recipient private key; found: '" + privateKey.getClass().getName() + "', " +
                                        "supported: ['" + ECPrivateKey.class.getName() + "']", e);
          }

          // Create an EC public key from the encoded version
          EcPublicKey caEcPublicKey = null;
          try {

            // encSymmKey holds the sender's temporary EC public key. It is decoded with the
            // recipient key's domain parameters, matching the parameterless encoding made in
            // encryptPrivateKey.
            caEcPublicKey = new EcPublicKey(encSymmKey, clientEcPrivateKey.getParams());
          }
          catch (InvalidKeyException e) {
            throw new EntrustPKIXCMPException("Error occured while decoding the 'EnryptedValue.encSymmKey' component into an EC public key", e);
          }

          // Get the key size for the symmetric algorithm
          int symmKeySize;
          try {
            symmKeySize = symmAlg.getSymmetricKeySize();
          }
          catch (GeneralSecurityException ex) {
            throw new GeneralSecurityException("Unsupported symmetric content encryption algorithm; an occurred while extracting symmetric key size from 'symmAlg'", ex);
          }

          // The same KDF info (algorithm OID plus key bit size) as on the encrypting side must be
          // produced here, or the derived key will not match.
          unwrappedSymmKeyEncoding = deriveEcdhSecret(privateKey, caEcPublicKey, symmAlg.getAlgorithm(), symmKeySize);
        }
        catch (Exception ex) {
          throw new EntrustPKIXCMPException("Error occurred while performing '" + keyAlg.toMessageString() + "' key establishment operation", ex);
        }
      }
      else{
        throw new EntrustPKIXCMPException("Unsupported key establishment algorithm; found: '" + keyAlg.toMessageString() + "', supported [<empty>, '" + ObjectID.Algorithms.dhSinglePass_stdDH_sha1kdf_scheme.getName() + "']");
      }

      // wipeSymmetricKey stays true unless the decryptor keeps the content key. Only in that case
      // is the key left unwiped, because it is then held by the decryptor.
      boolean wipeSymmetricKey = true;
      try {
        // Create a secret key from the unwrapped symmetric key
        SecretKey secretKey = new SecretKey(unwrappedSymmKeyEncoding, symmAlg.getJCAKeyName());
        byte[] pKeyEncoding;
        try {
          Cipher cipher = symmAlg.getCipherInstance();

          int encryptedValueLength = encValue.length;

          // If GCM, use GCM parameter spec
          AlgorithmParameters algorithmParameters = symmAlg.getParametersAsAlgorithmParameters();
          // These three algorithm strings are matched against the parameters' algorithm name. On a
          // match, decryption is initialised with a GcmParameterSpec instead of the raw
          // parameters.
          if(algorithmParameters !=null && ("2.16.840.1.101.3.4.1.6".equalsIgnoreCase(algorithmParameters.getAlgorithm()) || "2.16.840.1.101.3.4.1.26".equalsIgnoreCase(algorithmParameters.getAlgorithm()) || "2.16.840.1.101.3.4.1.46".equalsIgnoreCase(algorithmParameters.getAlgorithm()))){
            cipher.init(Cipher.DECRYPT_MODE, secretKey, algorithmParameters.getParameterSpec(GcmParameterSpec.class));
          }else{
            cipher.init(Cipher.DECRYPT_MODE, secretKey, symmAlg.getParametersAsAlgorithmParameters());
          }
          pKeyEncoding = cipher.doFinal(encValue, 0, encryptedValueLength);
        }
        catch(Exception ex){
          throw new EntrustPKIXCMPException("Unable to decrypt 'encValue'", ex);
        }
        finally {
          // The content key bytes inside the SecretKey are destroyed whether or not decryption
          // succeeded.
          secretKey.destroyCriticalData();
        }

        try {
          if (cd.isPrivateKeyExpected() == true) {
            try {
              cd.setPrivateKey(parsePrivateKey( pKeyEncoding));
            }
            catch (InvalidKeyException e) {
              throw new EntrustPKIXCMPException("Failed while parsing decrypted value as a private key; invalid private key received", e);
            }
          }
          else {
            try {
              cd.setCertificate(new X509Certificate(pKeyEncoding));
            }
            catch (CertificateException e) {
              throw new EntrustPKIXCMPException("Failed while parsing decrypted value as an X.509 certificate; invalid X.509 certificate received", e);
            }
          }
        }
        finally {
          // The decrypted private key or certificate bytes are wiped even if parsing fails.
          SecureUtils.wipe(pKeyEncoding);
          pKeyEncoding = null;
        }

        // Log the configured algorithm and key types
        if (traceLog.isFineTraceEnabled()){
          // length << 3 converts the key length from bytes to bits. For example, 16 bytes gives
          // 128.
          traceLog.trace(
            "PKIX-CMP message content protection details: [Action: Decrypt, ProtSymmEncAlg: " + EntrustSymmEncConfig.getSymmEncConfigString(symmAlg, unwrappedSymmKeyEncoding.length << 3) + ", ProtAsymKeyType: " + EntrustAsymKeyType.getAsymKeyTypeString(privateKey) + ", Payload: " + EntrustAsymKeyType.getAsymKeyTypeString(cd.isPrivateKeyExpected() ? cd.getPrivateKey() : cd.getCertificate().getPublicKey()) + (cd.isPrivateKeyExpected() ? " Private Key" : " X.509 Certificate") + "]");
        }

        // Hand over the symmetric key if the decryptor keeps it; it is then not wiped
        if (cd.isSymmetricKeyRetained()) {
          cd.setSymmetricKey(unwrappedSymmKeyEncoding);
          wipeSymmetricKey = false;
        }
      }
      finally {
        if (wipeSymmetricKey) {
          SecureUtils.wipe(unwrappedSymmKeyEncoding);
          unwrappedSymmKeyEncoding = null;
        }
      }
    }
    catch(EntrustPKIXCMPException ex){
      throw new EntrustPKIXCMPException("Unable to decrypt EncryptedValue", ex);
    }
  }

  static PrivateKey decryptPrivateKey(EncryptedValue ev, PrivateKey decryptionKey) throws EntrustPKIXCMPException {
    // The decryptor is set to expect a private key.
    CertDecryptor cd = new CertDecryptor(true, false);
    decryptInto(ev, decryptionKey, cd);
    return cd.getPrivateKey();
  }

  // ECC helper methods
  private static byte[] deriveEcdhSecret(
    PrivateKey privateKey, PublicKey publicKey, ObjectID oid, int numBits) throws GeneralSecurityException {

    KeyAgreement ka = SecureUtils.getKeyAgreement("stdECDH");
    ka.init(privateKey);
    ka.doPhase(publicKey, true);
    byte[] seed = ka.generateSecret();
    try {
      // (numBits + 7) >> 3 rounds the bit count up to whole bytes. For example, 128 bits gives 16
      // bytes, 80 gives 10, and 81 gives 11. The raw shared secret is wiped, and only the derived
      // key leaves this method.
      return X9_63KeyDeriver.deriveUsingSHA1(seed, buildKdfInfo(oid, numBits), (numBits + 7) >> 3);
    }
    finally {
      SecureUtils.wipe(seed);
    }
  }

  private static byte[] buildKdfInfo(ObjectID oid, int keyBitLength) {

    SEQUENCE keyInfo = new SEQUENCE();
    // The KDF info is a SEQUENCE of an AlgorithmIdentifier with NULL parameters and a [2]-tagged
    // OCTET STRING holding the key size in bits as four big-endian bytes. For example, 128 is
    // encoded as 00 00 00 80. Both parties must produce identical bytes.
    keyInfo.addComponent(new AlgorithmID(oid, new NULL()).toASN1Object());
    byte[] keyBitLengthBytes = new byte[4];
    keyBitLengthBytes[0] = (byte) ((keyBitLength >> 24) & 0xFF);
    keyBitLengthBytes[1] = (byte) ((keyBitLength >> 16) & 0xFF);
    keyBitLengthBytes[2] = (byte) ((keyBitLength >> 8) & 0xFF);
    keyBitLengthBytes[3] = (byte) (keyBitLength & 0xFF);
    keyInfo.addComponent(new CON_SPEC(2, new OCTET_STRING(keyBitLengthBytes)));

    return DerCoder.encode(keyInfo);
  }

  static KeyPair generateSoftwareKeyPair(EntrustAsymKeyType ktp)
    throws KeyGenerationException {

    try {
      KeyPairGenerator kpg = null;
      try {
        // The "Entrust" provider is tried first. If it is not available, any installed provider
        // for the algorithm is used.
        kpg = KeyPairGenerator.getInstance(ktp.getKeyAlgorithm(), "Entrust");
      }
      catch (GeneralSecurityException e) {
        kpg = KeyPairGenerator.getInstance(ktp.getKeyAlgorithm());
      }
      // Explicit key parameters, when present, take priority over the bit size.
      if (ktp.getKeyParams()== null){
        kpg.initialize(ktp.getKeySizeBits());
      }
      else {
        kpg.initialize(ktp.getKeyParams());
      }
      KeyPair kp = kpg.generateKeyPair();
      PrivateKey prvK = kp.getPrivate();
      // EC private keys are given the same "PKCS#8-Entrust" format that parsePrivateKey sets.
      if (prvK instanceof EcPrivateKey) {
        ((EcPrivateKey) prvK).setFormat("PKCS#8-Entrust");
      }
      return kp;
    }
    catch (Exception e) {
      throw new KeyGenerationException("Unable to generate '" + ktp.getName() + "' key in software", e);
    }
  }

  /**
   * Resets the client's state as a result of an error condition during the PKIX-CMP session.
   */
  void resetOnError() {
    // Wipe out all of the CA site data that was maintained for the entire PKIX-CMP session
    if (refNum != null) {
      // The credentials are wiped, and the signing key and certificate references are dropped.
      // General Message data, DNs and state are left unchanged; callers set the state themselves.
      refNum.wipe();
      refNum = null;
    }
    if (authCode != null) {
      authCode.wipe();
      authCode = null;
    }
    userSigningKey = null;
    userVerifyCert = null;
    validationInfo = null;

    // Close the PKIX-CMP session
    managerTransport.endSession();
  }

  /**
   * Parses a PKCS#8 encoded private key.
   *
   * @param pkcs8Bytes The encoded private key.
   * @return The created private key.
   *
   * @throws InvalidKeyException If the key couldn't be created.
   */
  static PrivateKey parsePrivateKey(byte[] pkcs8Bytes) throws InvalidKeyException {
    PrivateKey pKey = PrivateKeyInfo.getPrivateKey(pkcs8Bytes);
    if (pKey instanceof EcPrivateKey) {
      ((EcPrivateKey) pKey).setFormat("PKCS#8-Entrust");
    }
    return pKey;
  }

  private byte[] getSubjectKeyId(X509Certificate cert) throws EntrustPKIXCMPException {

    try {

      // If the certificate contains a subject key identifier then it will be used
      V3Extension extension = cert.getExtension(SubjectKeyIdentifier.oid);
      if (extension != null) {
        // An existing subject key ID extension is used as is. Otherwise an ID is computed from the
        // public key, so a value is always returned.
        return ((SubjectKeyIdentifier)extension).get();
      }

      // Otherwise one is computed from the subject public key
      return (new SubjectKeyIdentifier(cert.getPublicKey())).get();
    }
    catch (Exception e) {
      throw new EntrustPKIXCMPException("Unable to extract key ID from the certificate", e);
    }
  }

  abstract KeyPair generateKeyPair(boolean fipsModeOn, Iterator selectedPolicies, KeyGenerationUtil kgu) throws EntrustPKIXCMPException;

  /**
   * Clears the data retrieved through the General Message and the received CA certificates.
   */
  void clearSessionState(){
    // Only data received from the CA is cleared here. Credentials and nonces are handled by the
    // callers.
    clientSettings = null;
    caProtEncCert = null;
    caProtEncCerts = null;
    certTypeSettings = null;
    certType = null;
    roleId = null;
    eventIdentifier = null;
    eventInfo = null;
    capabilities = null;
    signedCapabilities = null;
    capabilityList = null;
    strongestRecovery = null;
    caCertList = null;
    immediateCaCert = null;
    secondaryCaCert = null;
    otherCerts = null;
  }

  void logMessage(byte[] bytes, int type) {
    // Trace turned off - no writing to files
    if (traceLog.isBasicTraceEnabled() == false){
      return;
    }

    // For example, with the counter at 3 the file is the type name followed by "3.bin". The
    // counter is static, so every transaction in the process shares it.
    String fileName = PKIBody.typeName[type] + logSequence + ".bin";

    // Log the full path for this object
    if (logDirectory == null){
      // The directory is resolved once per object and then reused.
      logDirectory = resolveLogPath();
    }

    try (FileOutputStream fout = new FileOutputStream(logDirectory + fileName)) {
      fout.write(bytes);
      fout.flush();
      traceLog.trace("PKIX CMP LOG written to '" + logDirectory + fileName + "'", TraceLevel.FINEST);
    }
    catch (IOException e) {
      // Do nothing; cannot write to file
    }

    // Message types 19, 22 and 23 advance the log sequence
    if ((type == 19) || (type == 22) || (type == 23)) {
      logSequence++;
    }
  }

  /*
  * Resolves the directory to write the logs to.
  */
  private String resolveLogPath(){
    // Default to the current working directory if the configured path
    // doesn't exist or isn't writable.
    String curDir = System.getProperty("com.solrator.toolkit.credentials.CMPLogPath", "");
    // A trailing separator is removed and added back once below, so the path ends with exactly
    // one.
    if (curDir.endsWith(System.getProperty("file.separator"))){
      curDir = curDir.substring(0, curDir.length()-1);
    }
    File f = new File(curDir);
    String resolvedPath;
    // A missing or unwritable directory, including the empty default, falls back to the current
    // working directory.
    if ((f.exists() == false) || (f.canWrite() == false)){
      resolvedPath = (new File("")).getAbsolutePath();
    }
    else{
      resolvedPath = f.getAbsolutePath();
    }

    traceLog.trace("PKIX CMP LOGS will be written to '" + resolvedPath + "'", TraceLevel.FINEST);
    return resolvedPath + System.getProperty("file.separator");
  }

  boolean supportsKeyGenLevelOne() throws EntrustPKIXCMPException{
    // Without a capability list from the CA, level one is reported as unsupported.
    if (capabilityList != null){
      return capabilityList.isEntrustKeyGenPolicyLevelOneSupported();
    }
    return false;
  }

  EntrustAsymKeyType getStrongestRecoveryKeyType() throws EntrustPKIXCMPException {

    if (this.strongestRecovery == null) {
      return null;
    }

    try {
      return EntrustAsymKeyType.getInstance(this.strongestRecovery.getStrongestRecovery());
    }
    catch(Exception ex){
      throw new EntrustPKIXCMPException("Invalid format for 'entrustStrongestRecovery' received in a PKIX-CMP General Message", ex);
    }
  }

  static EntrustAsymKeyType getSigningKeyType(ClientSettings clientSettings) throws EntrustPKIXCMPException {
    try{
      // Null settings pass null on to getInstance. Any exception becomes an invalid-format error.
      return EntrustAsymKeyType.getInstance((clientSettings == null) ? null : clientSettings.getSigningKeyType());

    }
    catch(Exception ex){
      throw new EntrustPKIXCMPException("Invalid format for 'entrustSignKeyType' in the role policy certificate", ex);
    }
  }

  static EntrustAsymKeyType getEncryptionKeyType(ClientSettings clientSettings) throws EntrustPKIXCMPException {
    try{
      return EntrustAsymKeyType.getInstance((clientSettings == null) ? null : clientSettings.getEncryptionKeyType());
    }
    catch(Exception ex){
      throw new EntrustPKIXCMPException("Invalid format for 'entrustEncKeyType' in the role policy certificate", ex);
    }
  }

  static EntrustAsymKeyType getUserEncKeyType(ClientSettings clientSettings) throws EntrustPKIXCMPException {
    try{
      return EntrustAsymKeyType.getInstance((clientSettings == null) ? null : clientSettings.getUserEncKeyAlgm());
    }
    catch(Exception ex){
      throw new EntrustPKIXCMPException("Invalid format for 'entrustUserEncAlgm' in the main policy certificate", ex);
    }
  }

  static EntrustAsymKeyType selectStrongerKeyType(EntrustAsymKeyType strongerKeyType, EntrustAsymKeyType baseKeyType) {
    // The base type is returned only when it is non-null, stronger and supports key establishment.
    // Otherwise the first argument is returned, which may be null.
    return
      (baseKeyType != null
         && baseKeyType.isStrongerThan(strongerKeyType)
         && baseKeyType.supportsKeyEstablishment())
       ? baseKeyType
       : strongerKeyType;
  }

  /**
   * Finds the injected certificate request info whose certificate definition ID
   * is equivalent to the given one.
   */
  EntrustPKIXCMPInjectedCertReqInfo findInjectedCertReqInfo(EntrustCertInfoId certInfoId, Map injectedCertInfoList) {
    // This returns the first equivalent entry in the map's iteration order, skipping null values.
    // A null ID or null map gives null.
    if ((certInfoId == null) || (injectedCertInfoList == null)) {
      return null;
    }

    EntrustPKIXCMPInjectedCertReqInfo injectedCertInfo;
    for (Iterator it = injectedCertInfoList.values().iterator(); it.hasNext(); ) {
      injectedCertInfo = (EntrustPKIXCMPInjectedCertReqInfo) it.next();
      if (injectedCertInfo != null && injectedCertInfo.getCertDefnId().isEquivalent(certInfoId)) {
        return injectedCertInfo;
      }
    }
    return null;
  }
}
