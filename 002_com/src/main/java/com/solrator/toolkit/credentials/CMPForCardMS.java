/*
 * Runs PKIX-CMP certificate-management transactions for a smart-card management client and turns
 * what the server returns into token contents. A session starts with one of the generalMessage
 * overloads, which opens the exchange through the EventServerTransaction engine, draws a random
 * reference and resets the per-session state. A certificate-management call (initialization, key
 * recovery, key update or store synchronization) then checks the caller's request information,
 * runs the transaction and groups the returned credential records by certificate stream into
 * certificatesByStream. The caller then reads either an array of P11StorageObject or a sorted
 * array of key containers built from those records, and closes with confirmation or error.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cardms.CardMSDigitalIDMgmtInfo;
import com.solrator.toolkit.asn1.cardms.CardMSKeyMgmtInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventReason;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustState;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;
import com.solrator.toolkit.asn1.crmf.POPOSigningKeyInput;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;
import iaik.security.cipher.SecretKey;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.KeyException;
import java.security.PublicKey;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Mac;

/**
 * CardMS PKIX-CMP transaction implementation.
 */
public final class CMPForCardMS {

    /**
     * The operation names choose which rules buildCertReqInfoMap and validateManagementInfo apply,
     * and they also appear in the error messages those methods throw.
     */
    private static final String OPERATION_INITIALIZATION = "Initialization";
    private static final String OPERATION_KEY_RECOVERY = "Key Recovery";
    private static final String OPERATION_CERT_STORE_SYNCH = "Certificate Store Synchronization";
    private static final String OPERATION_KEY_UPDATE = "Key Update/Certification";
    /**
     * Written as the first field of each stream key string built without management info, and into
     * the profile-version text of the password token object.
     */
    private static final String PROFILE_VERSION = "4";

    private EventServerTransaction engine; //General transaction processing engine
    /**
     * Only the User constructor sets it. When set, it allows the administrator general message and
     * requested X.509 extensions, and it drops the proof-of-possession demand for client-generated
     * keys.
     */
    private Name caSubjectDN; //Not null only if operating in AA mode.
    private boolean includeUserCertHistory; //Determines whether archived certificates go on the token.
    private CardMSDigitalIDMgmtInfo digitalIdMgmtInfo; //Non-null only after digital identity managment transaction.
    /**
     * Each generalMessage call creates it empty and groupCertificatesByStream fills it. Keys are
     * StreamKey pairs of certificate type id and definition id; values are TreeSets ordered by
     * CredentialComparator.
     */
    private Map certificatesByStream; //Received certificates mapped by certificate stream.
    /**
     * Drawn fresh for each general message by createRandomReference. It is the last field of
     * stream key strings whenever no management info is held.
     */
    private String referenceNumber; //Used in the stream key strings.
    /**
     * Every constructor sets this to PROFILE_VERSION.
     */
    private String profileVersion; //Used in the stream key strings.

    static {
        // the toolkit's JCA providers (the PKIX-CMP MAC and signatures), as CredentialReader installs them
        Initializer.getInstance().setProviders();
    }

    /**
     * Normal-mode instance: caSubjectDN stays null, so requested extensions are refused and
     * client-generated keys must carry proof-of-possession.
     */
    public CMPForCardMS(ManagerTransport transport) {
        engine = new EventServerTransaction(transport);
        profileVersion = PROFILE_VERSION;
    }

    /**
     * AA-mode instance: the subject DN of the logged-in user's CA certificate enables the
     * administrator general message and permits requested extensions.
     */
    public CMPForCardMS(ManagerTransport transport, User user) {
        engine = new EventServerTransaction(transport, user);
        try {
            caSubjectDN = (Name)user.getCaCertificate().getSubjectDN();
        } catch (UserNotLoggedInException e) {
            // A user who is not logged in is reported as an argument error, so construction fails
            // before caSubjectDN or profileVersion are assigned.
            throw new IllegalArgumentException("The RA user must be logged in");
        }
        profileVersion = PROFILE_VERSION;

    }

    /**
     * Normal-mode constructor that builds the transport from a server address and port; only the
     * address is checked here.
     */
    public CMPForCardMS(String easmAddress, int easmPort) {
        if (easmAddress == null) {
            throw new IllegalArgumentException("The EASM IP address is requried");
        }
        engine = new EventServerTransaction(new ManagerTransport(easmAddress, easmPort));
        profileVersion = PROFILE_VERSION;
    }

    public void setIncludeUserCertHistory(boolean value) {
        includeUserCertHistory = value;
    }

    public boolean getIncludeUserCertHistory() {
        return includeUserCertHistory;
    }

    /**
     * Package-level hook that replaces the engine's credential record list directly. The pruning
     * in recoverSelected and the grouping in groupCertificatesByStream read that same list.
     */
    void setCertificateList(List records) {
        engine.caCertList = records;
    }

    List getCertificateList() {
        return engine.getCaCertList();
    }

    //
    //Phase 1: General message
    //

    public void generalMessage(SecureStringBuffer password, AuthorizationCode authCode)
        throws EntrustPKIXCMPException
    {
        // Its error message calls the password argument the user's reference number. Both values
        // are checked before any session state is touched.
        if (password == null) {
            throw new IllegalArgumentException("The user's reference number is required");
        }
        if (authCode == null) {
            throw new IllegalArgumentException("The user's authroization code is required");
        }
        // Starts the session with the validated authorization code. If this throws, the reference,
        // management info and stream map below keep their values from the previous session.
        engine.startUninitializedSession(password, authCode.getValidatedAuthorizationCode());
        // Each session gets a new reference, and the management info and stream map are reset, so
        // stream keys and container lists are not built from an earlier session's records.
        referenceNumber = createRandomReference();
        digitalIdMgmtInfo = null;
        certificatesByStream = new HashMap();
    }

    /**
     * Administrator-protected general message for a user who is already initialized. It is allowed
     * only in AA mode because the engine needs the CA subject DN.
     */
    public void generalMessage(Name userDN) throws EntrustPKIXCMPException {
        if (userDN == null) {
            throw new IllegalArgumentException("The user's DN is required");
        }
        if (caSubjectDN == null) {
            throw new IllegalStateException("An administrator protected general message " +
                "transaction for an initialized user can only be done when the CardMS API has " +
                "be configured to operate in AA mode");
        }
        engine.runAdminGeneralMessage(userDN, caSubjectDN, null);
        referenceNumber = createRandomReference();
        digitalIdMgmtInfo = null;
        certificatesByStream = new HashMap();
    }

    //
    //Phase 1: Certificate management
    //

    public void initializeAll(CardMSCertReqInfo[] certReqInfo, X509Certificate secondGenLocalAdminCert)
        throws EntrustPKIXCMPException
    {
        // With a null definition set, request information is checked for every definition of the
        // certificate type, and definitions the caller omitted receive a default entry.
        Map certReqInfoMap = buildCertReqInfoMap(certReqInfo, OPERATION_INITIALIZATION, null);
        PublicKey localAdminPublicKey = null;
        if(secondGenLocalAdminCert != null)
        {
            localAdminPublicKey = secondGenLocalAdminCert.getPublicKey();
        }
        // Only the public key of the local administrator certificate is used. EC and ECDSA keys
        // are refused before any message is sent.
        if(localAdminPublicKey != null && (localAdminPublicKey.getAlgorithm().equalsIgnoreCase("EC") || localAdminPublicKey.getAlgorithm().equalsIgnoreCase("ECDSA")))
        {
            throw new RuntimeException("Elliptic Curve keys (EC keys) are not supported by the CardMS API");
        }
        // Runs the initialization exchange and then files every returned record into
        // certificatesByStream. Grouping needs the map that a prior general message created.
        engine.runInitialization(certReqInfoMap, localAdminPublicKey, null);
        groupCertificatesByStream();
    }

    public void initializeSelected(CardMSCertReqInfo[] certReqInfo,
                                   X509Certificate secondGenLocalAdminCert)
        throws EntrustPKIXCMPException
    {
        // Receives the definitive definition ids of the supplied entries. Passing a non-null set
        // also makes an empty array an error and makes definitions the caller left out be skipped.
        Set certDefns = new HashSet();
        Map certReqInfoMap = buildCertReqInfoMap(certReqInfo, OPERATION_INITIALIZATION, certDefns);
        PublicKey localAdminPublicKey = null;
        if(secondGenLocalAdminCert != null)
        {
            localAdminPublicKey = secondGenLocalAdminCert.getPublicKey();
        }
        if(localAdminPublicKey != null && (localAdminPublicKey.getAlgorithm().equalsIgnoreCase("EC") || localAdminPublicKey.getAlgorithm().equalsIgnoreCase("ECDSA")))
        {
            throw new RuntimeException("Elliptic Curve keys (EC keys) are not supported by the CardMS API");
        }
        engine.runInitialization(certReqInfoMap, localAdminPublicKey, null);
        groupCertificatesByStream();
    }

    public void recoverAll(CardMSCertReqInfo[] certReqInfo,
                           X509Certificate secondGenLocalAdminCert) throws EntrustPKIXCMPException {
        // Key recovery for every definition. buildCertReqInfoMap removes server-generated
        // definitions from the map, so only client-generated entries reach the engine.
        Map certReqInfoMap = buildCertReqInfoMap(certReqInfo, OPERATION_KEY_RECOVERY, null);
        PublicKey localAdminPublicKey = null;
        if(secondGenLocalAdminCert != null)
        {
            localAdminPublicKey = secondGenLocalAdminCert.getPublicKey();
        }
        if(localAdminPublicKey != null && (localAdminPublicKey.getAlgorithm().equalsIgnoreCase("EC") || localAdminPublicKey.getAlgorithm().equalsIgnoreCase("ECDSA")))
        {
            throw new RuntimeException("Elliptic Curve keys (EC keys) are not supported by the CardMS API");
        }
        engine.runKeyRecovery(certReqInfoMap, localAdminPublicKey, null);
        groupCertificatesByStream();
    }

    public void recoverSelected(CardMSCertReqInfo[] certReqInfo,
                                X509Certificate secondGenLocalAdminCert)
        throws EntrustPKIXCMPException
    {
        // Filled with the requested definition ids; the pruning loop after recovery reads it.
        Set certReqDefns = new HashSet();
        Map certReqInfoMap =
            buildCertReqInfoMap(certReqInfo, OPERATION_KEY_RECOVERY, certReqDefns);
        PublicKey localAdminPublicKey = null;
        if(secondGenLocalAdminCert != null)
        {
            localAdminPublicKey = secondGenLocalAdminCert.getPublicKey();
        }
        if(localAdminPublicKey != null && (localAdminPublicKey.getAlgorithm().equalsIgnoreCase("EC") || localAdminPublicKey.getAlgorithm().equalsIgnoreCase("ECDSA")))
        {
            throw new RuntimeException("Elliptic Curve keys (EC keys) are not supported by the CardMS API");
        }
        engine.runKeyRecovery(certReqInfoMap, localAdminPublicKey, null);
        //Remove any certificates that weren't requested.
        for(Iterator i = engine.caCertList.iterator(); i.hasNext(); ) {
            CredentialRecord record = (CredentialRecord)i.next();
            EntrustCertInfoId certDefnId = record.getSecondaryInfoId();
            if (certDefnId == null || !certReqDefns.contains(certDefnId)) {
                i.remove();
            }
        }
        // Grouping runs after pruning, so removed records are never filed into
        // certificatesByStream.
        groupCertificatesByStream();
    }

    public void keyUpdateAndCertification(CardMSCertReqInfo[] certReqInfo,
                                          X509Certificate secondGenLocalAdminCert,
                                          CardMSDigitalIDMgmtInfo digitalIdMgmtInfo)
        throws EntrustPKIXCMPException
    {
        // Key update passes no definition set, and definitions without supplied request
        // information are skipped rather than given defaults.
        Map certReqInfoMap = buildCertReqInfoMap(certReqInfo, OPERATION_KEY_UPDATE, null);
        PublicKey localAdminPublicKey = null;
        if(secondGenLocalAdminCert != null)
        {
            localAdminPublicKey = secondGenLocalAdminCert.getPublicKey();
        }
        if(localAdminPublicKey != null && (localAdminPublicKey.getAlgorithm().equalsIgnoreCase("EC") || localAdminPublicKey.getAlgorithm().equalsIgnoreCase("ECDSA")))
        {
            throw new RuntimeException("Elliptic Curve keys (EC keys) are not supported by the CardMS API");
        }
        // Must run before doKeyUpdate. It refuses stale or mismatched management info and stamps
        // each supplied request with the stream's latest known certificate and its reason.
        validateManagementInfo(OPERATION_KEY_UPDATE, digitalIdMgmtInfo, certReqInfoMap);

        engine.doKeyUpdate(certReqInfoMap, null,  null, localAdminPublicKey, null);
        groupCertificatesByStream();
        // Holding the management info switches getMscapiDigitalIdRepresentation to its incremental
        // branch, and it makes getDigitalIdRepresentation refuse to run.
        this.digitalIdMgmtInfo = digitalIdMgmtInfo;

        //Update those streams that were modified remove the reason. The end state is
        //that the stream management information will correctly reflect the certificates
        //that were modified. Stream information that was not modified will remain
        //unchanged.
        Iterator i = digitalIdMgmtInfo.getKeyMgmtInfo();
        // A stream's reason is cleared as soon as any returned record carries both its certificate
        // type and its definition. Streams without a reason, or without a matching record, keep
        // their entry unchanged.
        while (i.hasNext()) {
            CardMSKeyMgmtInfo streamInfo = (CardMSKeyMgmtInfo)i.next();
            EntrustEventReason reason = streamInfo.getMgmtReqReason();
            if (reason == null) {
                continue;
            }
            EntrustCertInfoId certTypeId = streamInfo.getCertTypeId();
            EntrustCertInfoId certDefnId = streamInfo.getCertDefnId();
            for(Iterator j = engine.getCaCertList().iterator(); j.hasNext(); ) {
                CredentialRecord record = (CredentialRecord)j.next();
                if (record != null) {
                   EntrustCertInfoId primaryInfoId = record.getPrimaryInfoId();
                    if (certTypeId.isEquivalent(primaryInfoId)) {
                        EntrustCertInfoId secondaryInfoId = record.getSecondaryInfoId();
                        if (certDefnId.isEquivalent(secondaryInfoId)) {
                            streamInfo.setMgmtReqReason(null);
                            // One match is enough, so the record scan for this stream stops here.
                            break;
                        }
                    }
                }
            }
        }
    }

    public void certStoreSynch(X509Certificate secondGenLocalAdminCert,
                               CardMSDigitalIDMgmtInfo digitalIdMgmtInfo)
        throws EntrustPKIXCMPException
    {
        PublicKey localAdminPublicKey = null;
        if(secondGenLocalAdminCert != null)
        {
            localAdminPublicKey = secondGenLocalAdminCert.getPublicKey();
        }
        if(localAdminPublicKey != null && (localAdminPublicKey.getAlgorithm().equalsIgnoreCase("EC") || localAdminPublicKey.getAlgorithm().equalsIgnoreCase("ECDSA")))
        {
            throw new RuntimeException("Elliptic Curve keys (EC keys) are not supported by the CardMS API");
        }
        // A null request map means only the consistency checks run; the management info must be
        // flagged as needing synchronization.
        validateManagementInfo(OPERATION_CERT_STORE_SYNCH, digitalIdMgmtInfo, null);
        // Signed key recovery with no request information returns the user's current certificates
        // from the server, and these are grouped by stream next.
        engine.doSignedKeyRecovery(null, null, null, localAdminPublicKey, null);
        groupCertificatesByStream();
        this.digitalIdMgmtInfo = digitalIdMgmtInfo;
        // The synchronization flag is cleared on the caller's object. validateManagementInfo would
        // otherwise refuse a following key update that uses the same management info.
        digitalIdMgmtInfo.setCertStoreSynch(false);

        //Now clear the reason of those stream entries that were modifed.
        Iterator i = digitalIdMgmtInfo.getKeyMgmtInfo();
        // This event time is used only for streams whose reason is a forced update or a DN change.
        Date eventTime = engine.getEventInfo().getEventTime();
        while (i.hasNext()) {
            CardMSKeyMgmtInfo streamInfo = (CardMSKeyMgmtInfo)i.next();
            EntrustEventReason reason = streamInfo.getMgmtReqReason();
            if (reason == null) {
                continue;
            }
            boolean overrideTimeCheck = reason.equals(EntrustEventReason.forceUpdate) ||
                reason.equals(EntrustEventReason.dnChange);
            Date notBefore = null;
            X509Certificate userCert = streamInfo.getLatestCert();
            // notBefore stays null when the token holds no certificate for this stream.
            if (userCert != null) {
                notBefore = userCert.getNotBefore();
            }
            EntrustCertInfoId certTypeId = streamInfo.getCertTypeId();
            EntrustCertInfoId certDefnId = streamInfo.getCertDefnId();
            for(Iterator j = engine.getCaCertList().iterator(); j.hasNext(); ) {
                CredentialRecord record = (CredentialRecord)j.next();
                if (record != null) {
                    EntrustCertInfoId primaryInfoId = record.getPrimaryInfoId();
                    if (certTypeId.isEquivalent(primaryInfoId)) {
                        EntrustCertInfoId secondaryInfoId = record.getSecondaryInfoId();
                        if (certDefnId.isEquivalent(secondaryInfoId)) {
                            //On a forced update or DN change compare against the event time,
                            //otherwise against the latest certificate on the token.
                            if (overrideTimeCheck) {
                                // The reason is cleared when the record starts at or after the
                                // event time. For example, an event at t=100 with a record
                                // starting at t=100 or t=150 clears it. With no event time, any
                                // matching record clears it.
                                if (eventTime == null || !eventTime.after(record.getCertificate().getNotBefore())) {
                                    streamInfo.setMgmtReqReason(null);
                                    break;
                                }
                            } else {
                                // The reason is cleared when the token has no certificate or the
                                // record starts strictly later than it. A token certificate from
                                // t=100 and a record from t=100 leave the reason set; a record
                                // from t=101 clears it.
                                if (notBefore == null || notBefore.before(record.getCertificate().getNotBefore())) {
                                    streamInfo.setMgmtReqReason(null);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    } 

    //
    //Phase 2: Confirmation
    //

    public void confirmation() throws EntrustPKIXCMPException {
        // Phase 2 acknowledgement that follows a certificate-management transaction of this
        // session.
        engine.sendConfirmation();
    }

    public void error(String errorDescription) {
        // Sends a failure description to the server instead of confirming. Unlike confirmation,
        // this method declares no checked exception.
        engine.sendError(errorDescription);
    }

    public POPOSigningKeyInput generatePOPOSigningKeyInput(PublicKey publicKey,
                                                           AuthorizationCode authCode) {
        try {
            // Builds the password-based proof-of-possession input for a client-generated public
            // key from the validated authorization code. Any engine failure becomes a
            // SecurityException with a fixed message about the MAC.
            return engine.buildPopoInput(
                publicKey, authCode.getValidatedAuthorizationCode(), null);
        }
        catch(EntrustPKIXCMPException e) {
            throw new SecurityException("Unable to calculate a password based MAC: " +
                                        "Please ensure that the Entrust provider is installed");
        }
    }

    public ClientSettings getClientSettings() {
        // getDigitalIdRepresentation reads the public-token flag from these same settings.
        return engine.getClientSettings();
    }

    public EntrustCertTypeSettings getCertPolicySettings() {
        // Returns the certificate type settings that buildCertReqInfoMap and
        // validateManagementInfo check against.
        return engine.getCertTypeSettings();
    }

    //
    //Phase 2: Token rep
    //

    public P11StorageObject[] getDigitalIdRepresentation(SecureStringBuffer pwHistoryPassword) {
        // Valid only after initialization or recovery. A held management info means a key update
        // or synchronization ran, and a null map means no general message ran.
        if (certificatesByStream == null || digitalIdMgmtInfo != null) {
            throw new IllegalStateException("The digital identity representation can only be " +
                "accessed (using this API) following an initialization or key recovery transaction");
        }
        List objects = new LinkedList();

        //With public token certificates add an auxiliary protection secret and MAC the certificates.
        boolean profileVersion3 = false;
        // profileVersion3 is passed to addCertificateObjects as its mac flag, so MAC objects are
        // written only when public token certificates are enabled. One Mac instance serves every
        // certificate.
        Mac mac = null;
        if (engine.getClientSettings().getPublicTokenCerts()) {
            profileVersion3 = true;
            byte[] auxSecret = new byte[TokenWriter2.AUX_SECRET_LENGTH];
            engine.random.nextBytes(auxSecret);
            objects.add(new P11DataObject(Boolean.TRUE, "AuxProtSecret", auxSecret));
            SecretKey macKey = TokenObjectStore.createProtectionKey(auxSecret);
            mac = TokenObjectStore.createMac(macKey);
        }
        // The profile version text uses the constant, not the profileVersion field; both hold the
        // same value.
        objects.add(new P11DataObject(Boolean.TRUE, "Password Token", null, "Profile Version=" + PROFILE_VERSION));

        //Add the password history.
        String p11PasswordHistoryString = "";
        // Without a history password, the Protected object is still written, with empty text.
        if (pwHistoryPassword != null) {
            // The encoded history is Base64 encoded and stored as a single pwHistory=<base64>
            // entry.
            PasswordHistory history = new PasswordHistory(pwHistoryPassword);
            byte[] passwordHistoryBytes = history.encode();
            String passwordHistoryBase64 =
                Util.toASCIIString(Util.Base64Encode(passwordHistoryBytes));
            p11PasswordHistoryString = "pwHistory=" + passwordHistoryBase64;
        }

        objects.add(new P11DataObject(Boolean.TRUE, "Protected", null, p11PasswordHistoryString));

        // Options from the engine's last message are written as key=value lines, one per map
        // entry, in the map's iteration order.
        Options options = new Options();
        options.loadFromMessage(engine);
        StringBuffer sb = new StringBuffer();
        for(Iterator i = options.getMap().entrySet().iterator(); i.hasNext(); ) {
            Map.Entry option = (Map.Entry)i.next();
            sb.append(option.getKey()).append('=').append(option.getValue()).append('\n');
        }
        objects.add(new P11DataObject(Boolean.TRUE, "Options", null, sb.toString()));

        //Add the CA certificate, then the root CA and intermediate CA certificates.
        X509Certificate caCert = engine.getImmediateCaCert();
        // The immediate CA certificate goes under a fixed label with no key identifier. If the
        // secondary CA certificate is present, it is written under ROOT CA the same way.
        addCertificateObjects(objects, profileVersion3, "CA Certificates", null, caCert,
                              true, mac, null, null, null);
        X509Certificate secondaryCaCert = engine.getSecondaryCaCert();
        if (secondaryCaCert != null) {
            addCertificateObjects(objects, profileVersion3, "ROOT CA", null,
                                  secondaryCaCert, true, mac, null, null, null);
        }
        // Every other certificate from the engine becomes an intermediate CA object keyed by its
        // key identifier as ASCII bytes. Its MAC, if any, is labelled from the MAC value because
        // the label is not fixed.
        List secondaryCaCerts = engine.getOtherCerts();
        if (secondaryCaCerts != null) {
            for(Iterator i = secondaryCaCerts.iterator(); i.hasNext(); ) {
                X509Certificate cert = (X509Certificate)i.next();
                String keyIdentifier = KeyEntry.keyIdentifierOf(cert);
                byte[] keyIdentifierBytes = Util.toASCIIBytes(keyIdentifier);
                addCertificateObjects(objects, profileVersion3, "Intermediate CA Certificates",
                                      keyIdentifierBytes, cert, false, mac, null, null, null);
            }
        }

        //Collect the user's credentials as key entries, then add a key object, a key info
        //object and the certificate objects for each of them.
        CredentialSet keyStore = new CredentialSet();
        try {
            // Builds the key entries that the loop further down walks. A KeyException is rethrown
            // unchecked with a fixed logic-error message.
            keyStore.mergeFrom(engine);
        } catch(KeyException exc) {
            throw new RuntimeException("Logic Error: An error occured while protecting a user " +
                "private key in memory, but this should be impossible because private key does " +
                "not exist in memory, it exists on a token: " + exc.getMessage());
        }
        // First pass over the raw records. It remembers each certificate's encrypted key and
        // finds, by latest notBefore, the certificate type id of the newest Encryption certificate
        // and of the newest Verification certificate.
        Iterator i = engine.getCaCertList().iterator();
        // Both dates start at zero, so only a certificate starting after the epoch can be picked.
        long encCertDate = 0;
        long verCertDate = 0;
        BigInteger encStream = null;
        BigInteger verStream = null;
        Map encryptedKeys = new HashMap();
        while(i.hasNext()) {
            CredentialRecord record = (CredentialRecord)i.next();
            BigInteger ctiId = record.getPrimaryInfoId().getId();
            X509Certificate cert = record.getCertificate();
            if (cert != null) {
                if(cert.getPublicKey().getAlgorithm().equalsIgnoreCase("EC") ||
                   cert.getPublicKey().getAlgorithm().equalsIgnoreCase("ECDSA"))
                {
                    throw new RuntimeException("Elliptic Curve keys (EC keys) are not supported by the CardMS API");
                }
            }
            long notBefore = cert.getNotBefore().getTime();
            // Keyed by certificate, so each key entry later finds its encrypted key through its
            // own certificate.
            encryptedKeys.put(cert, record.getEncryptedKey());
            String cdiName = record.getSecondaryInfoId().getName();
            if ("Encryption".equals(cdiName)) {
                // The comparison is strict, so of two certificates with equal notBefore the first
                // one seen is kept.
                if (notBefore > encCertDate) {
                    encCertDate = notBefore;
                    encStream = ctiId;
                }
            } else if ("Verification".equals(cdiName)) {
                if (notBefore > verCertDate) {
                    verCertDate = notBefore;
                    verStream = ctiId;
                }
            }
        }
        List entries = keyStore.getEntries();
        // Key entries are walked from last to first; this sets the order of the key and
        // certificate objects in the result.
        for(ListIterator j = entries.listIterator(entries.size()); j.hasPrevious(); ) {
            KeyEntry keyInfo = (KeyEntry)j.previous();
            CertDefnState otherData = keyInfo.getOtherData();
            BigInteger ctiId = otherData.getCti();
            String cdiName = otherData.getCdiName();
            String keyIdentifier = keyInfo.getKeyIdentifier();
            byte[] keyIdentifierBytes = Util.toASCIIBytes(keyIdentifier);
            Boolean canSign = Boolean.TRUE;
            Boolean canDecrypt = Boolean.TRUE;
            // Bit 2 clear denies decryption, and bits 0 and 1 both clear deny signing. For
            // example, usage 4 gives canDecrypt true and canSign false, and usage 1 gives the
            // reverse. With no usage, both stay true.
            Integer usage = keyInfo.getOtherData().getKeyUsage();
            if (usage != null) {
                   int usageInt = usage.intValue();
                   if ((usageInt & (1 << 2)) == 0) canDecrypt = Boolean.FALSE;
                if ((usageInt & (1 << 0)) == 0 &&
                    (usageInt & (1 << 1)) == 0) canSign = Boolean.FALSE;
            }

            EntrustCertInfoId ctiInfoId = otherData.getCtiInfoId();
            EntrustCertInfoId cdiInfoId = otherData.getCdiInfoId();
            // Built from the profile version, the entry's own type, definition and stream index,
            // and this session's reference, e.g. 4|12|3|0|<reference>.
            String streamKeyInfo = buildStreamKeyString(
                profileVersion, ctiInfoId, cdiInfoId, otherData.getStreamIndex().intValue(),
                referenceNumber);
            // An entry counts as the current encryption or signing key when its definition name
            // matches and its certificate type is that of the newest such certificate found above.
            // Any other entry is stored as generic Keys.
            boolean encCert = "Encryption".equals(cdiName) &&
                isEqualOrBothNull(encStream, ctiId);
            boolean verCert = "Verification".equals(cdiName) &&
                isEqualOrBothNull(verStream, ctiId);
            String objType = "Keys";
            if (encCert) {
                objType = "Private Keys";
            } else if (verCert) {
                objType = "Signing Key";
            }
            X509Certificate cert = keyInfo.getCertificate();
            // The encrypted key is looked up by this entry's certificate; it is null when no
            // record carried that certificate.
            P11PrivateKeyObject pkeyObj = new P11PrivateKeyObject(
                objType, keyIdentifierBytes, Boolean.TRUE, canDecrypt, canSign, Boolean.FALSE, cdiInfoId, (EncryptedValue)encryptedKeys.get(cert), streamKeyInfo);
            objects.add(pkeyObj);

            // A companion data object, labelled with the key identifier minus its prefix, holds
            // the entry's state as text.
            String objLabel = TokenObjectStore.stripLabelPrefix(keyIdentifier);
            objects.add(new P11DataObject(Boolean.TRUE, objLabel, "Entrust", otherData.toText()));

            //Archived certificates are only included when the certificate history is requested.
            String certType = "Certificates";
            // The continue comes after the key and its data object were added, so archived keys
            // stay on the token even when their certificates are left off.
            if (otherData.isArchived()) {
                if (!includeUserCertHistory) {
                    continue;
                }
            } else {
                if (encCert) {
                    certType = "User Certificate";
                } else if (verCert) {
                    certType = "Signing Certificate";
                }
                // Only the current encryption entry gets a Certificate History marker object.
                if (encCert) {
                    objects.add(
                        new P11DataObject(Boolean.TRUE, "Certificate History", keyIdentifierBytes));
                }
            }
            // Only generic Certificates use the fixed MAC label. User and signing certificates get
            // a MAC label built from the MAC value. The private key object is linked to the
            // certificate object created here.
            addCertificateObjects(objects, profileVersion3, certType, keyIdentifierBytes,
                                  cert, certType.equals("Certificates"), mac, cdiInfoId, 
                                  streamKeyInfo, pkeyObj);
        }

        return (P11StorageObject[])objects.toArray(new P11StorageObject[objects.size()]);
    }

    public MscapiKeyContainer[] getMscapiDigitalIdRepresentation() {
        // Needs only a prior certificate-management transaction. Unlike the P11 representation, it
        // also works after a key update or a synchronization.
        if (certificatesByStream == null) {
            throw new IllegalStateException("The MS-CAPI digital identity representation can " +
                "only be accessed following an certificate management transaction (initialization, " +
                "key recovery, certificate store synchronization, key update/certification)");
        }
        List containers = new LinkedList();
        Iterator i = certificatesByStream.entrySet().iterator();
        // Without management info, every record of every stream becomes a container, indexed from
        // 0 within its stream in the set's comparator order, with the profile version and session
        // reference in its key.
        if (digitalIdMgmtInfo == null) {
            while(i.hasNext()) {
                Map.Entry streamEntry = (Map.Entry)i.next();
                // Incremented before use, so the first record of a stream gets index 0, the next
                // gets 1, and so on.
                int index = -1;
                Set records = (Set)streamEntry.getValue();
                for(Iterator j = records.iterator(); j.hasNext(); ) {
                    CredentialRecord record = (CredentialRecord)j.next(); 
                    index++;
                    if (record != null) {
                        if (record.getCertificate() != null)
                        {
                            if(record.getCertificate().getPublicKey().getAlgorithm().equalsIgnoreCase("EC") ||
                               record.getCertificate().getPublicKey().getAlgorithm().equalsIgnoreCase("ECDSA"))
                            {
                                    throw new RuntimeException("Elliptic Curve keys (EC keys) are not supported by the CardMS API");
                            }
                        }
                    }
                    String keyInfo = buildStreamKeyString(profileVersion, record.getPrimaryInfoId(),
                                                          record.getSecondaryInfoId(), index,
                                                          referenceNumber);
                    containers.add(new MscapiKeyContainer(record, keyInfo));
                }
            }
        } else {
            // With management info, only streams listed in it are emitted, and their keys use its
            // format id and entrust id in place of the profile version and session reference.
            String keyVersionString = digitalIdMgmtInfo.getFormatId();
            String entrustIdString = digitalIdMgmtInfo.getEntrustId();
            while(i.hasNext()) {
                Map.Entry streamAndCerts = (Map.Entry)i.next();
                StreamKey stream = (StreamKey)streamAndCerts.getKey();
                EntrustCertInfoId ctiId = stream.getCertTypeId();
                EntrustCertInfoId cdiId = stream.getCertDefnId();
                Iterator mgmtIterator = digitalIdMgmtInfo.getKeyMgmtInfo();
                CardMSKeyMgmtInfo streamInfo = null;
                // Linear search for the entry with equivalent type and definition ids. streamInfo
                // is reset to null after each miss, so it ends null when nothing matches, and that
                // stream is skipped.
                while(mgmtIterator.hasNext()) {
                    streamInfo = (CardMSKeyMgmtInfo)mgmtIterator.next();
                    if (ctiId.isEquivalent(streamInfo.getCertTypeId()) &&
                        cdiId.isEquivalent(streamInfo.getCertDefnId())) {
                        break;
                    }
                    streamInfo = null;
                }
                if (streamInfo != null) {
                    //Find certificates that post-date previously existing certificate.
                    X509Certificate latestCert = streamInfo.getLatestCert();
                    // Example: stored index 2, a token certificate from t=100, and records from
                    // t=50, t=100, t=150 and t=200. The first two are skipped, t=150 gets index 3
                    // and t=200 gets 4, because latestCert is cleared at the first newer record
                    // and every later record is kept.
                    int index = -1;
                    // With no stored index, the pre-increment below makes numbering start at 0.
                    if (streamInfo.getStreamIndex() != null) {
                        index = streamInfo.getStreamIndex().intValue();
                    }
                    Set records = (Set)streamAndCerts.getValue();
                    for(Iterator j = records.iterator(); j.hasNext(); ) {
                        CredentialRecord record = (CredentialRecord)j.next();
                        if (record != null) {
                            if (record.getCertificate() != null)
                            {
                                if(record.getCertificate().getPublicKey().getAlgorithm().equalsIgnoreCase("EC") ||
                                   record.getCertificate().getPublicKey().getAlgorithm().equalsIgnoreCase("ECDSA"))
                                {
                                    throw new RuntimeException("Elliptic Curve keys (EC keys) are not supported by the CardMS API");
                                }
                            }
                        }
                        if (latestCert != null) {
                            if (record.getCertificate().getNotBefore().after(latestCert.getNotBefore())) {
                                latestCert = null;
                            } else {
                                continue;
                            }
                        }
                        String keyInfo = buildStreamKeyString(
                            keyVersionString, record.getPrimaryInfoId(), record.getSecondaryInfoId(),
                            ++index, entrustIdString);
                        containers.add(new MscapiKeyContainer(record, keyInfo));
                    }
                }
            }
        }
        
        //Sort canonically AFTER creating list of records by stream.
        Collections.sort(containers, new KeyContainerComparator());
        return (MscapiKeyContainer[])containers.toArray(new MscapiKeyContainer[containers.size()]);
    }

    /**
     * Creates the certificate object from the DER certificate and DER subject name and links it to
     * the given private key object. When mac is set, it appends a MAC data object over the DER
     * certificate. The certificate object receives !mac as its first flag.
     */
    private void addCertificateObjects(List objects, 
                                       boolean mac,
                                       String label,
                                       byte[] keyIdentifier,
                                       X509Certificate cert,
                                       boolean fixedLabel,
                                       Mac aMac,
                                       EntrustCertInfoId streamId,
                                       String streamKeyInfo,
                                       P11PrivateKeyObject pkeyObject) {
        byte[] certBits = DerCoder.encode(cert.toASN1Object());
        byte[] subjectName = DerCoder.encode(((Name)cert.getSubjectDN()).toASN1Object());
        P11X509CertificateObject certObj = new P11X509CertificateObject(
            !mac, label, subjectName, keyIdentifier, certBits, streamId, streamKeyInfo);
        objects.add(certObj);
        if (pkeyObject != null) {
            pkeyObject.setCertificateObject(certObj);
        }
        if (mac) {
            // doFinal also resets the shared Mac, so the next certificate starts a fresh
            // computation with the same key.
            byte[] macBits = aMac.doFinal(certBits);
            if (fixedLabel) {
                // A fixed label yields <label>-MAC; otherwise the label is built from the MAC
                // bytes through Util.toString.
                objects.add(new P11DataObject(Boolean.TRUE, label + "-MAC", macBits));
            } else {
                objects.add(new P11DataObject(Boolean.TRUE, Util.toString(macBits, "") + "-MAC",
                                              "Entrust", null));
            }
        }
    }

    /**
     * Checks the caller's request information against the user's certificate type settings and
     * returns it keyed by definitive definition id. A non-null certDefnIds marks a selected
     * operation and receives those ids.
     */
    private Map buildCertReqInfoMap(CardMSCertReqInfo[] certReqInfo,
                                    String operation, Set certDefnIds) {
        // A null array is always refused; an empty one is refused only for selected operations.
        if (certReqInfo == null || (certDefnIds != null && certReqInfo.length == 0)) {
            throw new IllegalArgumentException("Certificate request information is required");
        }
        Map certReqInfoMap = new HashMap();

        //Without the certificate type settings there is nothing to validate against.
        EntrustCertTypeSettings certTypeSettings = engine.certTypeSettings;
        // With no settings, the empty map is returned and none of the checks below run, whatever
        // the caller supplied.
        if (certTypeSettings == null) {
            return certReqInfoMap;
        }

        //Validate each supplied certificate request information and map it by its
        //certificate definition.
        for(int i = 0; i < certReqInfo.length; i++) {
            CardMSCertReqInfo enrollmentInfo = certReqInfo[i];
            // Null slots are ignored rather than refused.
            if (enrollmentInfo == null) {
                continue;
            }

            //Validate that the certificate component is valid for the cert type.
            EntrustCertInfoId cdiId = enrollmentInfo.getCertDefnId();
            EntrustCertDefnSettings cdiSettings = certTypeSettings.getCertdefn(cdiId);
            if (cdiSettings == null) {
                throw new IllegalArgumentException("Invalid certificate request information: " +
                    "A certificate definition identifier was injected for a certificate definition " +
                    "that does not exist in the user's certificate type: '" + 
                    cdiId.toMessageString() + "'");
            }
            // Keys use the settings' own id, so the duplicate check and the second loop's lookups
            // compare against the ids the settings hold.
            EntrustCertInfoId definitiveCdiId = cdiSettings.getCertdefn();
            if (certReqInfoMap.containsKey(definitiveCdiId)) {
                throw new IllegalArgumentException("Invalid certificate request " +
                    "information: Multiple certificate request information objects were " +
                    "provided for the '" + definitiveCdiId.toMessageString() + "' certificate " +
                    "definition; only a single certificate request information object is allowed " +
                    "for each certificate definition");
            }
            certReqInfoMap.put(definitiveCdiId, enrollmentInfo);
            if (certDefnIds != null) {
                certDefnIds.add(definitiveCdiId);
            }

            //X.509 certificate extensions may only be requested in AA mode.
            if (caSubjectDN == null && enrollmentInfo.getX509Extensions() != null) {
                throw new IllegalArgumentException("Invalid certificate request information: " +
                    "Requested X.509 certificate extensions were provided while operating PKIX-CMP" +
                    " in normal mode (not AA mode); X.509 certificate extensions can only be " +
                    "requested when operating PKIX-CMP in AA mode");
            }
            // EC and ECDSA public keys are refused here, as they are for the local administrator
            // certificate.
            if(enrollmentInfo.getPublicKey() != null && (enrollmentInfo.getPublicKey().getAlgorithm().equalsIgnoreCase("EC") ||
               enrollmentInfo.getPublicKey().getAlgorithm().equalsIgnoreCase("ECDSA")))
            {
               throw new RuntimeException("Elliptic Curve keys (EC keys) are not supported by the CardMS API");
            }
            
        }

        //Check every certificate definition of the user's certificate type against the
        //supplied request information (client vs. server key generation, public key and
        //proof-of-possession, key backup).
        for(Iterator j = certTypeSettings.getCertdefns(); j.hasNext(); ) {
            EntrustCertDefnSettings cdiSettings = (EntrustCertDefnSettings)j.next();
            EntrustCertInfoId cdiId = cdiSettings.getCertdefn();
            CardMSCertReqInfo enrollmentInfo = (CardMSCertReqInfo)certReqInfoMap.get(cdiId);
            // Selected operations and key update skip every definition the caller did not mention.
            if (enrollmentInfo == null &&
                ((certDefnIds != null) || (operation == OPERATION_KEY_UPDATE)))
            {
                continue;
            }

            //During initialization a definition without request information gets a default one.
            if (enrollmentInfo == null && operation == OPERATION_INITIALIZATION) {
                // The default entry goes only into the map. enrollmentInfo stays null, so the
                // checks below still treat this definition as unsupplied.
                certReqInfoMap.put(cdiId, new CardMSCertReqInfo(cdiId));
            }

            // For client-generated keys, backup and encryption usage are refused outright. Then a
            // public key and, outside AA mode, proof-of-possession are demanded.
            if (cdiSettings.isKeyClientGen()) {
                if (cdiSettings.isKeyBackup()) {
                    throw new IllegalArgumentException("A certificate was requested for the '"
                                          + cdiId.toMessageString()
                                          + "' certificate definition that indicates client key"
                                          + " generation and key back up; client generated backed " +
                                          "up keys are not supported through the Card " +
                                          "Management System API");
                } else if ("encryption".equals(cdiSettings.getKeyUsage())) {
                    throw new IllegalArgumentException("A certificate was requested for the '"
                                          + cdiId.toMessageString()
                                          + "' certificate definition that indicates client key "
                                          + "generation and encryption key usage; client generated "
                                          + "encryption keys are not supported through the Card "
                                          + "Management System API");
                }
                // Reached only for initialization or key recovery of all definitions, because the
                // other cases skipped missing entries above.
                if (enrollmentInfo == null) {
                    if (operation == OPERATION_INITIALIZATION ||
                            (operation == OPERATION_KEY_RECOVERY &&
                                    !cdiSettings.isKeyBackup())) {
                        throw new IllegalArgumentException("While attempting " +
                                              operation +
                                              " for all a user's certificates, certificate " +
                                              "request information was not provided for the " +
                                              "'" + cdiId.toMessageString() + "' certificate " +
                                              "definition that indicates client key generation "
                                              + (operation == OPERATION_KEY_RECOVERY ? "and no " +
                                                 "key backup" : "")
                                              + "; certificate request information containing a " +
                                              "public key is required for this certificate " +
                                              "definition");
                    }
                } else {
                    if (enrollmentInfo.getPublicKey() == null &&
                        (operation == OPERATION_INITIALIZATION ||
                         (operation == OPERATION_KEY_RECOVERY &&
                          !cdiSettings.isKeyBackup()) ||
                         operation == OPERATION_KEY_UPDATE))
                    {
                        throw new IllegalArgumentException(
                            "While attempting " + operation + ", " +
                            "certificate request information was provided for the '" +
                            cdiId.toMessageString() + "' certificate definition that" +
                            " indicates client key generation " +
                            (operation == OPERATION_KEY_RECOVERY ? "and no key backup" : "") +
                            ", but it does not contain a public key; injected public key " +
                            "is required");
                    }
                    if (caSubjectDN == null && enrollmentInfo.getPOPOSigningKey() == null &&
                        (operation == OPERATION_INITIALIZATION ||
                         (operation == OPERATION_KEY_RECOVERY &&
                          !cdiSettings.isKeyBackup()) ||
                         operation == OPERATION_KEY_UPDATE))
                    {
                        throw new IllegalArgumentException(
                            "While attempting " + operation + " using non AA mode PKIX-CMP, " +
                            "certificate request information was provided for the '" +
                            cdiId.toMessageString() + "' certificate definition that" +
                            " indicates client key generation " +
                            (operation == OPERATION_KEY_RECOVERY ? "and no key backup" : "") +
                            ", but it does not contain proof-of-possession of the public " +
                            "key; injected proof-of-possession is required");
                    }
                }
            } else {
                // Server-generated keys must come without a public key, since the server creates
                // it.
                if (enrollmentInfo != null && enrollmentInfo.getPublicKey() != null) {
                    throw new IllegalArgumentException(
                        "Certificate request information was provided for the '" +
                        cdiId.toMessageString() + "' certificate definition that indicates " +
                        "server key generation, including an injected public key; public " +
                        "key must not be injected (will be generated by server)");
                }
            }
            if (enrollmentInfo != null && enrollmentInfo.getX509Extensions() != null &&
                cdiSettings.isKeyBackup() && operation == OPERATION_KEY_RECOVERY)
            {
                throw new IllegalArgumentException(
                    "Certificate request information was provided for the '" +
                    cdiId.toMessageString() + "' certificate definition that indicates " +
                    "backup, including requested X.509 certificate extensions during a " +
                    "key recovery operation; X.509 certificate extensions cannot be " +
                    "requested for a certificate that is being returned from backup ");
            }
            // Recovery keeps request information only for client-generated definitions;
            // server-generated ones are taken out of the map before it reaches the engine.
            if (operation == OPERATION_KEY_RECOVERY && !cdiSettings.isKeyClientGen()) {
                certReqInfoMap.remove(cdiId);
            }
        }
        return certReqInfoMap;
    }

    private boolean isEqualOrBothNull(Object o1, Object o2) {
        // Identity is checked first, so two nulls count as equal; otherwise equals of the first
        // argument decides.
        if (o1 == o2) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }
        return o1.equals(o2);
    }

    String createRandomReference() {
        // Sixteen random bytes from the engine's generator become 24 Base64 characters, the last
        // two being padding. Each '/' becomes '_', while '+' and '=' are kept.
        byte[] bytes = new byte[16]; //128 bits
        engine.random.nextBytes(bytes);
        String base64 = Util.toASCIIString(Util.Base64Encode(bytes));
        return base64.replace('/', '_');
    }

    /**
     * Builds a stream key string of the form
     * "version|certTypeId|certDefnId|streamIndex|entrustId".
     */
    private String buildStreamKeyString(String keyVersionString, EntrustCertInfoId ctiId,
                                        EntrustCertInfoId cdiId, int streamIndex,
                                        String entrustIdString) {
        // Example: version 4, type id 12, definition id 3, index 0 and reference R give
        // 4|12|3|0|R. The ids are written through getId().
        StringBuffer keyInfo = new StringBuffer();
        keyInfo.append(keyVersionString); //Key ID: Version
        keyInfo.append('|');
        keyInfo.append(ctiId.getId()); //Key ID: Certificate type ID.
        keyInfo.append('|');
        keyInfo.append(cdiId.getId()); //Key ID: Certificate definition ID.
        keyInfo.append('|');
        keyInfo.append(streamIndex); //Key ID: Index together with certificate definition ID.
        keyInfo.append('|');
        keyInfo.append(entrustIdString); //Key ID: Entrust ID.
        return keyInfo.toString();
    }

    /**
     * Checks management info against the session's user and settings. When a request map is given,
     * it stamps each matching request with its stream's latest certificate and reason.
     */
    private void validateManagementInfo(String operation,
                                        CardMSDigitalIDMgmtInfo digitalIdMgmtInfo,
                                        Map newOrModifiedEnrollmentInfo)
        throws EntrustPKIXCMPException {
        if (digitalIdMgmtInfo == null) {
            throw new IllegalArgumentException("Digital identity management information is " +
                "required; a " + operation + " transaction cannot be performed without digital " +
                "identity management information");
        }
        EntrustCertTypeSettings certTypeSettings = engine.getCertTypeSettings();
        Name userDN = digitalIdMgmtInfo.getUserDN();
        // An early return here also skips the stamping, so requests then go out without a
        // certificate or reason set by this method.
        if (certTypeSettings == null || userDN == null) {
            return; //Nothing further is checked without certificate type settings and a user DN.
        }

        //Make sure that the digital identity management information is for the current user.
        if (!userDN.equals(engine.userDN)){
            throw new IllegalArgumentException("The user DN in the digital identity management " +
                "information (" + userDN + ")" + " does not match the user DN that was used " +
                "during the previous general message transaction; before a digital management " +
                "operation can be done for a user, a general message transaction must be " +
                "successfully completed for the user");
        }

        //If operation is cert store synch we can only operate on digital id mgmt info where this is indicated.
        if (operation.equals(OPERATION_CERT_STORE_SYNCH) && !digitalIdMgmtInfo.isCertStoreSynch()) {
            throw new IllegalArgumentException("A " + operation + " operation can only be " +
                "performed when the digital identity management information indicates " +
                "synchronization is necessary");
        }

        //If operation is key update the digital id mgmt info must not indicate that synchronization is necessary.
        if (operation.equals(OPERATION_KEY_UPDATE) && digitalIdMgmtInfo.isCertStoreSynch()) {
            throw new IllegalArgumentException("A " + operation + " operation cannot be performed " +
                "when the digital identity management information indicates synchronization is " +
                "necessary; a certificate store synchronization operation must be performed first");
        }

        //Make sure that digital id management info is not stale (see if indicated cti matches
        //the user's current cti).
        EntrustCertInfoId currentCtiId = digitalIdMgmtInfo.getCertTypeId();
        // This type id must match the settings, and it also forms the type half of every stream
        // key checked below.
        if (!currentCtiId.isEquivalent(certTypeSettings.getCerttype())) {
            throw new IllegalArgumentException("The digital identity management information " +
                "contains a different certificate type than is assigned to the user; the " +
                "digital idenity management is either stale or incorrect");
        }

        //The user must be in the activated state.
        EntrustState userState = engine.getEventInfo().getState();
        // A user who is not activated raises the checked protocol exception instead of an argument
        // error.
        if (!EntrustState.activated.equals(userState)) {
            throw new EntrustPKIXCMPException("A user's digital identity can only be managed via " +
                "the CardMS API when that user is in the '" +
                EntrustState.activated.toMessageString() + "' state; " +
                "the user is currently in the '" + userState.toMessageString() + "' state");
        }

        //Check that there is a single entry per certificate stream and that no stream outside
        //the current certificate type is flagged as needing management.
        Map certTypeStreams = new HashMap();
        // The first pass indexes entries by StreamKey. It refuses duplicates and flagged streams
        // of other types; unflagged entries of other types are tolerated.
        Iterator mgmtInfoIterator = digitalIdMgmtInfo.getKeyMgmtInfo();
        while(mgmtInfoIterator.hasNext()) {
            CardMSKeyMgmtInfo mgmtInfo = (CardMSKeyMgmtInfo)mgmtInfoIterator.next();
            EntrustCertInfoId streamCtiId = mgmtInfo.getCertTypeId();
            EntrustCertInfoId streamCdiId = mgmtInfo.getCertDefnId();
            StreamKey streamKey = new StreamKey(streamCtiId, streamCdiId);
            if (certTypeStreams.containsKey(streamKey)) {
                throw new IllegalArgumentException("The digital identity managnement information " +
                    "contains multiple entries for the certicate stream '" +
                    streamCtiId.toMessageString() + ":" + streamCdiId.toMessageString() +
                    "'; only a single entry per certificate stream is permitted");
            }
            if (!streamCtiId.isEquivalent(currentCtiId) &&
                mgmtInfo.getMgmtReqReason() != null)
            {
                throw new IllegalArgumentException("The digital identity management information " +
                    "indicates that management of one or more certificate streams that are not " +
                    "under the user's current certificate type is necessary; the digital identity " +
                    "management is either stale or incorrect");
            }
            certTypeStreams.put(streamKey, mgmtInfo);
        }
        // The second pass demands an entry for every definition of the current type, whether or
        // not a request was supplied for it.
        for(Iterator i = certTypeSettings.getCertdefns(); i.hasNext(); ) {
            EntrustCertInfoId cdiId = (((EntrustCertDefnSettings)i.next()).getCertdefn());
            StreamKey streamKey = new StreamKey(currentCtiId, cdiId);
            CardMSKeyMgmtInfo mgmtInfo = (CardMSKeyMgmtInfo)certTypeStreams.get(streamKey);
            if (mgmtInfo == null) {
                throw new IllegalArgumentException("The digital identity management information " +
                    "does not contain an entry for each certificate stream under the user's " +
                    "current certificate type; the digital identity managment information is " +
                    "either stale or incorrect");
            }

            //Pass the latest known certificate and the management reason of the stream on to
            //its request information.
            if (newOrModifiedEnrollmentInfo != null) {
                CardMSCertReqInfo enrollmentInfo =
                    (CardMSCertReqInfo)newOrModifiedEnrollmentInfo.get(cdiId);
                if (enrollmentInfo != null) {
                    // Starts from the token's latest certificate. The last record of this stream
                    // from an earlier transaction in the session replaces it if the token has none
                    // or compareCertificateValidity ranks the token's certificate lower.
                    X509Certificate latestCertOnToken = mgmtInfo.getLatestCert();
                    if (certificatesByStream != null) {
                        Set records = (Set)certificatesByStream.get(streamKey);
                        if (records != null) {
                            CredentialRecord latestRecord = null;
                            // Walks the whole TreeSet so that latestRecord ends on its last
                            // element in comparator order.
                            for(Iterator j = records.iterator(); j.hasNext(); ) {
                                latestRecord = (CredentialRecord)j.next();
                            }
                            if (latestCertOnToken == null ||
                                (latestRecord != null &&
                                compareCertificateValidity(
                                      latestCertOnToken, latestRecord.getCertificate())
                                < 0))
                            {
                                latestCertOnToken = latestRecord.getCertificate();
                            }
                        }
                    }
                    enrollmentInfo.setCertificate(latestCertOnToken);
                    EntrustEventReason reason = mgmtInfo.getMgmtReqReason();
                    // A stream without a reason is sent with the reason other.
                    if(reason == null) {
                        reason = EntrustEventReason.other;
                    }
                    enrollmentInfo.setEventReason(reason);
                }
            }
        }
    }

    /**
     * Adds each non-null record of the engine's list to its stream's set in certificatesByStream.
     * The map is not cleared here, so it accumulates until the next general message replaces it.
     */
    private void groupCertificatesByStream() {
        List records = engine.getCaCertList();
        // An empty or missing list returns before the map is touched.
        if (records == null || records.size() < 1) {
            return;
        }
        Iterator i = records.iterator();
        CredentialComparator certComparator = new CredentialComparator();
        while(i.hasNext()) {
            CredentialRecord record = (CredentialRecord)i.next();
            if (record == null) {
                continue;
            }
            StreamKey streamKey =
                new StreamKey(record.getPrimaryInfoId(), record.getSecondaryInfoId());
            Set streamRecords = (Set)certificatesByStream.get(streamKey);
            if (streamRecords == null) {
                streamRecords = new TreeSet(certComparator);
                certificatesByStream.put(streamKey, streamRecords);
            }
            // A record that CredentialComparator ranks equal to one already in the set is not
            // added, because TreeSet keeps one element per comparator-equal group.
            streamRecords.add(record);
        }
    }

    /**
     * Orders by notBefore, then by serial number on a tie. For example, two certificates both
     * starting at t=100 with serials 5 and 7 give a negative result. Zero means the same start and
     * the same serial.
     */
    static int compareCertificateValidity(X509Certificate cert1, X509Certificate cert2) {
        int comparisonResult = cert1.getNotBefore().compareTo(cert2.getNotBefore());
        if (comparisonResult == 0) {
            comparisonResult = cert1.getSerialNumber().compareTo(cert2.getSerialNumber());
        }
        return comparisonResult;
    }

}
