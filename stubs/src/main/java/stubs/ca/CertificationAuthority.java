package stubs.ca;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.GenMsgContent;
import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PBMParameter;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIHeaderBuilder;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cmp.ProtectedPart;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.crmf.CRMFObjectIdentifiers;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.crmf.CertTemplate;
import org.bouncycastle.asn1.crmf.EncryptedValue;
import org.bouncycastle.asn1.crmf.PKIArchiveOptions;
import org.bouncycastle.asn1.crmf.POPOSigningKey;
import org.bouncycastle.asn1.crmf.POPOSigningKeyInput;
import org.bouncycastle.asn1.crmf.ProofOfPossession;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifier;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import stubs.directory.DirectoryServer;
import stubs.directory.RevocationList;

/**
 * Stand-in for the certification authority that the toolkit's PKIX-CMP
 * transactions talk to. It keeps its users (distinguished name, reference number and
 * authorization code, state, certificates, archived encryption keys) and answers, from that
 * state and the request alone:
 * <ul>
 * <li>general messages (genm/genp): the client settings (a main and a client settings policy
 * certificate signed by the CA), the CA protocol encryption certificate(s), the capability list
 * and the strongest archived key type, as far as the request asks for them;</li>
 * <li>initialization (ir/ip), key recovery (krr/krp) and key update (kur/kup) requests:
 * certificates issued for the keys sent (with their proof of possession checked), encryption key
 * pairs made and archived when the request asks the CA to make them, archived keys returned
 * encrypted for the protocol encryption key sent;</li>
 * <li>PKCS#10 requests (p10cr/cp) from an initialized user;</li>
 * <li>confirmations (certConf, answered by the transport's negative polling response) and errors.</li>
 * </ul>
 * Requests from a user with a reference number are protected by the password-based MAC over the
 * authorization code, those of an initialized user by a signature of its current signing key;
 * the replies are protected in the same way (the CA signs with its own key). Issued certificates
 * are published to the directory stand-in when one is set, revocations go to the revocation list
 * the CRL and OCSP stand-ins answer from.
 */
public class CertificationAuthority {

    /** The password-based MAC of PKIX-CMP. */
    static final ASN1ObjectIdentifier PBM = new ASN1ObjectIdentifier("1.2.840.113533.7.66.13");

    private static final String GKM = "2.16.840.1.114027.50.";
    static final ASN1ObjectIdentifier CLIENT_INFO = new ASN1ObjectIdentifier(GKM + "14");
    static final ASN1ObjectIdentifier CA_PROT_ENC_CERTS = new ASN1ObjectIdentifier(GKM + "8");
    static final ASN1ObjectIdentifier CAPABILITY_LIST = new ASN1ObjectIdentifier(GKM + "11");
    static final ASN1ObjectIdentifier KEY_GEN_POLICY_LEVEL_ONE = new ASN1ObjectIdentifier(GKM + "11.1");
    static final ASN1ObjectIdentifier STRONGEST_RECOVERY = new ASN1ObjectIdentifier(GKM + "17");
    static final ASN1ObjectIdentifier CAPABILITIES = new ASN1ObjectIdentifier(GKM + "10");
    static final ASN1ObjectIdentifier EVENT_INFO = new ASN1ObjectIdentifier(GKM + "4");
    static final ASN1ObjectIdentifier EVENT_IDENTIFIER = new ASN1ObjectIdentifier(GKM + "5");
    static final ASN1ObjectIdentifier CERT_POLICY = new ASN1ObjectIdentifier(GKM + "13");
    static final ASN1ObjectIdentifier CERT_TYPE = new ASN1ObjectIdentifier(GKM + "15");
    static final ASN1ObjectIdentifier ROLE_ID = new ASN1ObjectIdentifier(GKM + "16");
    static final ASN1ObjectIdentifier PROOF_OF_RA = new ASN1ObjectIdentifier(GKM + "22");
    static final ASN1ObjectIdentifier EVENT_VER_CERT = new ASN1ObjectIdentifier(GKM + "18");
    static final ASN1ObjectIdentifier EVENT_CERTIFICATE = new ASN1ObjectIdentifier(GKM + "19");
    static final ASN1ObjectIdentifier EVENT_LIST = new ASN1ObjectIdentifier(GKM + "20");
    /** The extended key usage of the certificate the CA signs event certificates with. */
    static final ASN1ObjectIdentifier EVENT_SIGNING = new ASN1ObjectIdentifier("2.16.840.1.114027.40.3");
    static final ASN1ObjectIdentifier CERT_TYPE_AND_DEFN = new ASN1ObjectIdentifier(GKM + "1");
    static final ASN1ObjectIdentifier CERT_DEFN_LIST = new ASN1ObjectIdentifier(GKM + "2");

    /** The attributes of a certificate definition's policy certificate. */
    private static final String DEFN = "2.16.840.1.114027.31.";
    static final ASN1ObjectIdentifier DEFN_CERT_DEFN = new ASN1ObjectIdentifier(DEFN + "2");
    static final ASN1ObjectIdentifier DEFN_KEY_USAGE = new ASN1ObjectIdentifier(DEFN + "3");
    static final ASN1ObjectIdentifier DEFN_KEY_BACKUP = new ASN1ObjectIdentifier(DEFN + "5");
    static final ASN1ObjectIdentifier DEFN_KEY_CLIENT_GEN = new ASN1ObjectIdentifier(DEFN + "6");

    /** The attributes of the policy certificates the client settings are made of. */
    private static final String POLICY = "2.16.840.1.114027.30.";
    static final ASN1ObjectIdentifier ROLE_MAP_ATTR = new ASN1ObjectIdentifier(POLICY + "2");
    static final ASN1ObjectIdentifier KEY_BACKUP_ATTR = new ASN1ObjectIdentifier(POLICY + "5");
    static final ASN1ObjectIdentifier ENCRYPTION_KEY_TYPE_ATTR = new ASN1ObjectIdentifier(POLICY + "21");
    static final ASN1ObjectIdentifier SIGNING_KEY_TYPE_ATTR = new ASN1ObjectIdentifier(POLICY + "37");
    static final ASN1ObjectIdentifier USER_ENC_KEY_ALG_ATTR = new ASN1ObjectIdentifier(POLICY + "40");

    /** The directory attribute of the policy certificates, in the entries of their owners. */
    static final String POLICY_ATTRIBUTE = "entrustPolicyCertificate;binary";

    /** The user states. */
    static final String ADDED = "added", ACTIVE = "active", KEY_RECOVER = "keyrecover";

    /** BouncyCastle, used by the CA without installing it: the client's JCA providers stay as the toolkit sets them. */
    private static final Provider BC = new BouncyCastleProvider();

    private static final long DAY = 24L * 60 * 60 * 1000;

    private static final char[] CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();

    private final SecureRandom random = new SecureRandom();

    private final X500Name name;

    private final KeyPair caKeys;

    private final X509Certificate caCert;

    private final KeyPair protocolKeys;

    private final X509Certificate protocolCert;

    private final KeyPair eventKeys;

    private final X509Certificate eventCert;

    private final RevocationList revocations;

    private final Map users = new HashMap();

    private final Map pending = new HashMap();

    /** The certificate type and definition (EntrustCertTypeAndDefn) each certificate was requested for. */
    private final Map certDefns = new HashMap();

    private final String keyType;

    /** The CA makes and archives users' encryption keys. */
    private final boolean keyBackup = true;

    private long lifetime = 365 * DAY;

    private String crlDistributionPoint;

    private String ocspUrl;

    private DirectoryServer directory;

    private long serial = 1;

    /** Whether the request being answered carries a valid proof of an RA of this CA. */
    private boolean raVerified;

    /** A user of the CA. */
    static final class Account {
        final X500Name dn;
        /** The certificate type of a user the CA keeps events for (the second key-pair format), or null. */
        String certType;
        int eventPosition;
        /** Changes (modulo 16) with each event the client must act on; the reason and time of the last one. */
        int eventIndicator;
        int eventReason = -1;
        Date eventTime;
        String refNum;
        char[] authCode;
        String state = ADDED;
        final List signingCerts = new ArrayList();
        final List encryptionCerts = new ArrayList();
        /** Archived encryption keys: X509Certificate, PrivateKey pairs. */
        final List archive = new ArrayList();

        Account(X500Name dn) {
            this.dn = dn;
        }
    }

    /** What a request asked for and is granted once the client confirms it. */
    private static final class Grant {
        Account account;
        byte[] protectionKey;
        final List signingCerts = new ArrayList();
        final List encryptionCerts = new ArrayList();
        final List archive = new ArrayList();
    }

    /** A request refused: the client gets an error message with the text. */
    static final class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    /**
     * Makes a CA with a new self-signed certificate.
     *
     * @param dn the CA's distinguished name, e.g. "CN=CA,O=Example,C=US".
     * @param keyType the key type of the CA's and the users' keys it makes, e.g. "RSA-2048".
     */
    public CertificationAuthority(String dn, String keyType) throws Exception {
        this.name = x500(dn);
        this.keyType = keyType;
        caKeys = generateKeyPair();
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(name, nextSerial(), new Date(now - 60000), new Date(now + 20 * 365 * DAY),
                name, SubjectPublicKeyInfo.getInstance(caKeys.getPublic().getEncoded()));
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(caKeys.getPublic()));
        b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(caKeys.getPublic()));
        caCert = sign(b);
        revocations = new RevocationList(caCert, caKeys.getPrivate());
        protocolKeys = generateKeyPair();
        protocolCert = issue(name, SubjectPublicKeyInfo.getInstance(protocolKeys.getPublic().getEncoded()), KeyUsage.keyEncipherment);
        eventKeys = generateKeyPair();
        b = new X509v3CertificateBuilder(name, nextSerial(), new Date(now - 60000), new Date(now + 20 * 365 * DAY),
                x500("CN=Event Server," + new X500Principal(name.getEncoded()).getName()), SubjectPublicKeyInfo.getInstance(eventKeys.getPublic().getEncoded()));
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
        b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.getInstance(EVENT_SIGNING)));
        b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(eventKeys.getPublic()));
        b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(caCert));
        eventCert = sign(b);
    }

    public X509Certificate getCaCertificate() {
        return caCert;
    }

    /** The list of the certificates this CA revoked, which the CRL and OCSP stand-ins answer from. */
    public RevocationList getRevocationList() {
        return revocations;
    }

    /** How long the certificates issued from now on are valid. */
    public synchronized void setCertificateLifetime(long millis) {
        this.lifetime = millis;
    }

    /** The URL put in the CRL distribution points of the certificates issued from now on, or null. */
    public synchronized void setCrlDistributionPoint(String url) {
        this.crlDistributionPoint = url;
    }

    /** The OCSP responder URL put in the authority information access of the certificates issued from now on, or null. */
    public synchronized void setOcspUrl(String url) {
        this.ocspUrl = url;
    }

    /** Publishes the CA certificate, its CRL, its policy certificates and the certificates issued from now on in this directory. */
    public synchronized void setDirectory(DirectoryServer directory) throws Exception {
        this.directory = directory;
        directory.publishCertificate(caCert);
        directory.publishCRL(revocations, null);
        directory.publish(new X500Principal(name.getEncoded()).getName(), POLICY_ATTRIBUTE, mainPolicy().toASN1Primitive().getEncoded(ASN1Encoding.DER), true);
        directory.publish(new X500Principal(rolePolicyOwner().getEncoded()).getName(), POLICY_ATTRIBUTE,
                clientPolicy().toASN1Primitive().getEncoded(ASN1Encoding.DER), true);
    }

    /**
     * Adds a user, to be enrolled with the returned reference number and authorization code.
     *
     * @return { reference number, authorization code }.
     */
    public synchronized String[] addUser(String dn) {
        return addUser(dn, null);
    }

    /**
     * Adds a user of a certificate type (e.g. "ent_default": a "Verification" and an "Encryption"
     * certificate definition); the CA answers its general messages with the certificate policy,
     * type, role, event identifier and event information of that format.
     *
     * @return { reference number, authorization code }.
     */
    public synchronized String[] addUser(String dn, String certType) {
        Account a = new Account(x500(dn));
        a.certType = certType;
        a.eventPosition = users.size() + 1;
        String[] codes = newCodes(a);
        users.put(codes[0], a);
        return codes;
    }

    /**
     * Sets an enrolled user up for key recovery.
     *
     * @return a new { reference number, authorization code }.
     */
    public synchronized String[] recoverUser(String dn) throws Refusal {
        Account a = find(x500(dn));
        if (a == null || a.signingCerts.isEmpty()) {
            throw new Refusal("The user " + dn + " has not been enrolled");
        }
        users.values().remove(a);
        String[] codes = newCodes(a);
        a.state = KEY_RECOVER;
        users.put(codes[0], a);
        return codes;
    }

    /**
     * Asks a user of a certificate type to update its keys: an event (forced update, now) the
     * client finds in its event status and general message.
     */
    public synchronized void forceKeyUpdate(String dn) {
        Account a = find(x500(dn));
        a.eventIndicator = (a.eventIndicator + 1) % 16;
        a.eventReason = 4;
        a.eventTime = new Date();
    }

    /** Revokes a certificate this CA issued, and publishes the new CRL. */
    public synchronized void revoke(X509Certificate cert, int reason) throws Exception {
        revocations.revoke(cert.getSerialNumber(), reason);
        if (directory != null) {
            directory.publishCRL(revocations, null);
        }
    }

    /** The certificates issued to a user: its signing certificates, then its encryption certificates, oldest first. */
    public synchronized X509Certificate[] getCertificates(String dn) {
        Account a = find(x500(dn));
        List all = new ArrayList();
        if (a != null) {
            all.addAll(a.signingCerts);
            all.addAll(a.encryptionCerts);
        }
        return (X509Certificate[]) all.toArray(new X509Certificate[all.size()]);
    }

    private String[] newCodes(Account a) {
        String refNum;
        do {
            refNum = String.valueOf(10000000 + random.nextInt(90000000));
        } while (users.containsKey(refNum));
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            if (i > 0 && i % 4 == 0) {
                code.append('-');
            }
            code.append(CODE_CHARS[random.nextInt(CODE_CHARS.length)]);
        }
        a.refNum = refNum;
        a.authCode = code.toString().replace("-", "").toCharArray();
        a.state = a.signingCerts.isEmpty() ? ADDED : a.state;
        return new String[] {refNum, code.toString()};
    }

    private Account find(X500Name dn) {
        for (Object o : users.values()) {
            if (((Account) o).dn.equals(dn)) {
                return (Account) o;
            }
        }
        return null;
    }

    /**
     * Answers a PKIX-CMP message.
     *
     * @return the DER reply; an empty array when the transport's negative polling response
     *         answers (a confirmation); null when nothing answers (an error message).
     */
    public synchronized byte[] process(byte[] request) {
        PKIMessage req;
        try {
            req = PKIMessage.getInstance(request);
            req.getBody().getType();
        } catch (RuntimeException e) {
            return error(null, "The request is not a PKIX-CMP message: " + e.getMessage());
        }
        int type = req.getBody().getType();
        String tx = transactionOf(req.getHeader());
        try {
            if (type == PKIBody.TYPE_GEN_MSG && req.getHeader().getProtectionAlg() == null) {
                return eventStatus(req);
            }
            Object[] caller = authenticate(req);
            Account account = (Account) caller[0];
            byte[] secret = (byte[]) caller[1];
            raVerified = proofOfRA(req);
            switch (type) {
                case PKIBody.TYPE_GEN_MSG:
                    return reply(req, account, secret, new PKIBody(PKIBody.TYPE_GEN_REP, generalInfo(req, account)));
                case PKIBody.TYPE_INIT_REQ:
                    expect(account, secret != null, ADDED);
                    return reply(req, account, secret, new PKIBody(PKIBody.TYPE_INIT_REP, certify(req, account, secret, tx)));
                case PKIBody.TYPE_KEY_RECOVERY_REQ:
                    // with new codes after a recovery was set up, or signed by an active user
                    // whose client synchronizes its keys and certificates
                    expect(account, true, secret != null ? KEY_RECOVER : ACTIVE);
                    ASN1Sequence krp = recover(req, account, secret, tx);
                    return reply(req, account, secret, new PKIBody(PKIBody.TYPE_KEY_RECOVERY_REP, krp), certDefnList(krp));
                case PKIBody.TYPE_KEY_UPDATE_REQ:
                    expect(account, secret == null, ACTIVE);
                    return reply(req, account, null, new PKIBody(PKIBody.TYPE_KEY_UPDATE_REP, certify(req, account, null, tx)));
                case PKIBody.TYPE_P10_CERT_REQ:
                    expect(account, secret == null, ACTIVE);
                    return reply(req, account, null, new PKIBody(PKIBody.TYPE_CERT_REP, certifyP10(req, account, tx)));
                case PKIBody.TYPE_CONFIRM:
                    confirm(tx, account);
                    return new byte[0];
                case PKIBody.TYPE_ERROR:
                    pending.remove(tx);
                    return null;
                default:
                    throw new Refusal("The CA does not answer " + type + " messages");
            }
        } catch (Exception e) {
            if (type == PKIBody.TYPE_CONFIRM) {
                return new byte[0];
            }
            if (type == PKIBody.TYPE_ERROR) {
                return null;
            }
            return error(req, e instanceof Refusal ? e.getMessage() : "The request could not be processed: " + e);
        }
    }

    private static void expect(Account account, boolean protection, String state) throws Refusal {
        if (!protection) {
            throw new Refusal("The request is not protected as this operation requires");
        }
        if (!state.equals(account.state)) {
            throw new Refusal("The operation is not allowed in the user's state '" + account.state + "'");
        }
    }

    private static String transactionOf(PKIHeader h) {
        ASN1OctetString tx = h.getTransactionID();
        return tx == null ? "" : new BigInteger(1, tx.getOctets()).toString(16) + ":" + tx.getOctets().length;
    }

    // The sender and, for a password-protected message, the secret it was protected with; the
    // protection is checked.
    private Object[] authenticate(PKIMessage req) throws Exception {
        PKIHeader h = req.getHeader();
        AlgorithmIdentifier alg = h.getProtectionAlg();
        if (alg == null || req.getProtection() == null) {
            throw new Refusal("The request is not protected");
        }
        byte[] kid = h.getSenderKID() == null ? new byte[0] : h.getSenderKID().getOctets();
        byte[] protectedPart = new ProtectedPart(h, req.getBody()).getEncoded(ASN1Encoding.DER);
        byte[] protection = req.getProtection().getBytes();
        if (PBM.equals(alg.getAlgorithm())) {
            Account a = (Account) users.get(new String(kid, StandardCharsets.US_ASCII));
            if (a == null) {
                throw new Refusal("Unknown reference number");
            }
            List secrets = new ArrayList();
            Grant g = (Grant) pending.get(transactionOf(h));
            if (g != null && g.protectionKey != null) {
                secrets.add(g.protectionKey);
            }
            if (a.authCode != null) {
                secrets.add(new String(a.authCode).getBytes(StandardCharsets.US_ASCII));
            }
            for (Object s : secrets) {
                if (MessageDigest.isEqual(pbm(protectedPart, (byte[]) s, alg), protection)) {
                    return new Object[] {a, s};
                }
            }
            throw new Refusal("The message protection does not verify: the authorization code is wrong");
        }
        for (Object o : users.values()) {
            Account a = (Account) o;
            for (Object c : a.signingCerts) {
                X509Certificate cert = (X509Certificate) c;
                if (Arrays.equals(kid, subjectKeyId(cert)) && revocations.getRevocation(cert.getSerialNumber()) == null) {
                    if (!verify(cert.getPublicKey(), alg, protectedPart, protection)) {
                        throw new Refusal("The message signature does not verify");
                    }
                    return new Object[] {a, null};
                }
            }
        }
        throw new Refusal("The signing certificate of the request is not known to the CA");
    }

    private byte[] reply(PKIMessage req, Account account, byte[] secret, PKIBody body) throws Exception {
        return reply(req, account, secret, body, null);
    }

    private byte[] reply(PKIMessage req, Account account, byte[] secret, PKIBody body, InfoTypeAndValue[] info) throws Exception {
        PKIHeader h = req.getHeader();
        PKIHeaderBuilder b = new PKIHeaderBuilder(PKIHeader.CMP_1999, new GeneralName(name), new GeneralName(account.dn));
        b.setMessageTime(new ASN1GeneralizedTime(new Date()));
        b.setTransactionID(h.getTransactionID());
        b.setSenderNonce(randomBytes(16));
        if (h.getSenderNonce() != null) {
            b.setRecipNonce(h.getSenderNonce());
        }
        if (info != null) {
            b.setGeneralInfo(info);
        }
        ContentSigner signer = null;
        if (secret != null) {
            PBMParameter p = PBMParameter.getInstance(h.getProtectionAlg().getParameters());
            b.setProtectionAlg(new AlgorithmIdentifier(PBM, new PBMParameter(randomBytes(10), p.getOwf(), p.getIterationCount().intValueExact(), p.getMac())));
        } else {
            signer = new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
            b.setProtectionAlg(signer.getAlgorithmIdentifier());
            b.setSenderKID(subjectKeyId(caCert));
        }
        PKIHeader header = b.build();
        byte[] protectedPart = new ProtectedPart(header, body).getEncoded(ASN1Encoding.DER);
        byte[] protection;
        if (signer != null) {
            OutputStream out = signer.getOutputStream();
            out.write(protectedPart);
            out.close();
            protection = signer.getSignature();
        } else {
            protection = pbm(protectedPart, secret, header.getProtectionAlg());
        }
        return new PKIMessage(header, body, new DERBitString(protection), new CMPCertificate[] {cmp(caCert)}).getEncoded(ASN1Encoding.DER);
    }

    private byte[] error(PKIMessage req, String text) {
        System.err.println("CA stand-in refuses: " + text);
        try {
            PKIHeaderBuilder b = new PKIHeaderBuilder(PKIHeader.CMP_1999, new GeneralName(name),
                    req == null ? new GeneralName(new X500Name("")) : req.getHeader().getSender());
            b.setMessageTime(new ASN1GeneralizedTime(new Date()));
            if (req != null) {
                b.setTransactionID(req.getHeader().getTransactionID());
                b.setRecipNonce(req.getHeader().getSenderNonce());
                pending.remove(transactionOf(req.getHeader()));
            }
            b.setSenderNonce(randomBytes(16));
            ErrorMsgContent content = new ErrorMsgContent(new PKIStatusInfo(PKIStatus.rejection, new PKIFreeText(text)),
                    new ASN1Integer(-1), new PKIFreeText(text));
            return new PKIMessage(b.build(), new PKIBody(PKIBody.TYPE_ERROR, content)).getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            throw new IllegalStateException("The error message could not be made: " + e, e);
        }
    }

    // The general information asked for that the CA holds.
    private GenRepContent generalInfo(PKIMessage req, Account account) throws Exception {
        InfoTypeAndValue[] asked = GenMsgContent.getInstance(req.getBody().getContent()).toInfoTypeAndValueArray();
        List answers = new ArrayList();
        for (InfoTypeAndValue itv : asked) {
            ASN1ObjectIdentifier type = itv.getInfoType();
            ASN1Encodable value = null;
            if (CLIENT_INFO.equals(type)) {
                value = new DERSequence(new ASN1Encodable[] {mainPolicy(), clientPolicy()});
            } else if (CMPObjectIdentifiers.it_caProtEncCert.equals(type)) {
                value = cmp(protocolCert);
            } else if (CA_PROT_ENC_CERTS.equals(type)) {
                value = new DERSequence(cmp(protocolCert));
            } else if (CAPABILITY_LIST.equals(type)) {
                value = new DERSequence(KEY_GEN_POLICY_LEVEL_ONE);
            } else if (CAPABILITIES.equals(type)) {
                // the proof of RA, also in signed requests
                value = new DERBitString(new byte[] {(byte) 0xC0}, 6);
            } else if (account.certType != null && CERT_POLICY.equals(type)) {
                value = certPolicy(account);
            } else if (account.certType != null && CERT_TYPE.equals(type)) {
                value = certInfoId(account.certType, 1);
            } else if (account.certType != null && ROLE_ID.equals(type)) {
                value = new ASN1Integer(2);
            } else if (account.certType != null && EVENT_IDENTIFIER.equals(type)) {
                value = new DERSequence(new ASN1Encodable[] {new ASN1Integer(1), new ASN1Integer(account.eventPosition)});
            } else if (account.certType != null && EVENT_INFO.equals(type)) {
                int state = ADDED.equals(account.state) ? 0 : KEY_RECOVER.equals(account.state) ? 2 : 1;
                ASN1EncodableVector v = new ASN1EncodableVector();
                v.add(new ASN1Enumerated(state));
                v.add(new ASN1Integer(account.eventIndicator));
                if (account.eventReason >= 0) {
                    v.add(new DERTaggedObject(true, 0, new ASN1Enumerated(account.eventReason)));
                    v.add(new DERTaggedObject(true, 1, new ASN1GeneralizedTime(account.eventTime)));
                }
                value = new DERSequence(v);
            } else if (STRONGEST_RECOVERY.equals(type)) {
                int bits = 0;
                for (int i = 0; i < account.archive.size(); i += 2) {
                    bits = Math.max(bits, ((RSAKey) account.archive.get(i + 1)).getModulus().bitLength());
                }
                value = bits == 0 ? null : new DERUTF8String("RSA-" + bits);
            }
            if (value != null) {
                answers.add(new InfoTypeAndValue(type, value));
            }
        }
        return new GenRepContent((InfoTypeAndValue[]) answers.toArray(new InfoTypeAndValue[answers.size()]));
    }

    /**
     * The event status of a partition, asked for without protection: an attribute certificate
     * of the partition, signed with the event server's key, whose event list holds each user's
     * event indicator (4 bits, the odd positions in the high nibble), and the event server's
     * certificate.
     */
    private byte[] eventStatus(PKIMessage req) throws Exception {
        InfoTypeAndValue[] asked = GenMsgContent.getInstance(req.getBody().getContent()).toInfoTypeAndValueArray();
        int partition = -1;
        for (InfoTypeAndValue itv : asked) {
            if (EVENT_IDENTIFIER.equals(itv.getInfoType()) && itv.getInfoValue() != null) {
                partition = ASN1Integer.getInstance(ASN1Sequence.getInstance(itv.getInfoValue()).getObjectAt(0)).intValueExact();
            }
        }
        if (partition < 0) {
            throw new Refusal("An unprotected general message asks for the event status of a partition");
        }
        byte[] events = new byte[(users.size() + 2) / 2];
        for (Object o : users.values()) {
            Account a = (Account) o;
            if (a.certType != null && partition == 1) {
                int n = a.eventPosition - 1;
                events[n >> 1] |= (n & 1) == 0 ? a.eventIndicator << 4 : a.eventIndicator;
            }
        }
        long now = System.currentTimeMillis();
        X509v2AttributeCertificateBuilder b = new X509v2AttributeCertificateBuilder(
                new AttributeCertificateHolder(x500("CN=partition" + partition + "," + new X500Principal(name.getEncoded()).getName())),
                new AttributeCertificateIssuer(X500Name.getInstance(eventCert.getSubjectX500Principal().getEncoded())),
                nextSerial(), new Date(now - 60000), new Date(now + DAY));
        b.addAttribute(EVENT_LIST, new DEROctetString(events));
        b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(eventKeys.getPublic()));
        byte[] event = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(eventKeys.getPrivate())).getEncoded();
        List answers = new ArrayList();
        answers.add(new InfoTypeAndValue(EVENT_CERTIFICATE, ASN1Sequence.getInstance(event)));
        answers.add(new InfoTypeAndValue(EVENT_VER_CERT, cmp(eventCert)));
        PKIHeaderBuilder h = new PKIHeaderBuilder(PKIHeader.CMP_1999, new GeneralName(name), req.getHeader().getSender());
        h.setMessageTime(new ASN1GeneralizedTime(new Date()));
        h.setTransactionID(req.getHeader().getTransactionID());
        h.setRecipNonce(req.getHeader().getSenderNonce());
        return new PKIMessage(h.build(), new PKIBody(PKIBody.TYPE_GEN_REP,
                new GenRepContent((InfoTypeAndValue[]) answers.toArray(new InfoTypeAndValue[answers.size()])))).getEncoded(ASN1Encoding.DER);
    }

    // The main policy certificate (the second, versioned, format), owned by the CA: key backup, the
    // user encryption key type, and the role map that names the client settings policy of role 2.
    private ASN1Encodable mainPolicy() throws Exception {
        ASN1Encodable backup = new DERSequence(new ASN1Encodable[] {new ASN1Integer(0), new ASN1Integer(0),
            new DERBitString(new byte[] {(byte) (keyBackup ? 1 : 0)})});
        ASN1Encodable roleMap = new DERSequence(new DERSequence(new ASN1Encodable[] {new ASN1Integer(2), new DERSequence(), rolePolicyOwner()}));
        return policyCertificate(true, name, new ASN1Encodable[] {
            attribute(KEY_BACKUP_ATTR, backup),
            attribute(USER_ENC_KEY_ALG_ATTR, new DEROctetString(keyType.getBytes(StandardCharsets.US_ASCII))),
            attribute(ROLE_MAP_ATTR, roleMap)});
    }

    // The client settings policy certificate (the first format) of role 2: the key types of the users' keys.
    private ASN1Encodable clientPolicy() throws Exception {
        return policyCertificate(false, rolePolicyOwner(), new ASN1Encodable[] {
            attribute(SIGNING_KEY_TYPE_ATTR, new DERUTF8String(keyType)),
            attribute(ENCRYPTION_KEY_TYPE_ATTR, new DERUTF8String(keyType))});
    }

    // The certificate type policy: the type and the policy certificate of each of its definitions,
    // a verification definition (keys made by the client) and an encryption definition (keys
    // made and archived by the CA when it backs keys up).
    private ASN1Encodable certPolicy(Account account) throws Exception {
        String ca = new X500Principal(name.getEncoded()).getName();
        ASN1Encodable verification = policyCertificate(true, x500("CN=Verification," + ca), new ASN1Encodable[] {
            attribute(DEFN_CERT_DEFN, certInfoId("Verification", 1)),
            attribute(DEFN_KEY_USAGE, new DERUTF8String("verification")),
            attribute(DEFN_KEY_BACKUP, ASN1Boolean.FALSE),
            attribute(DEFN_KEY_CLIENT_GEN, ASN1Boolean.TRUE)});
        ASN1Encodable encryption = policyCertificate(true, x500("CN=Encryption," + ca), new ASN1Encodable[] {
            attribute(DEFN_CERT_DEFN, certInfoId("Encryption", 2)),
            attribute(DEFN_KEY_USAGE, new DERUTF8String("encryption")),
            attribute(DEFN_KEY_BACKUP, ASN1Boolean.getInstance(keyBackup)),
            attribute(DEFN_KEY_CLIENT_GEN, ASN1Boolean.getInstance(!keyBackup))});
        return new DERSequence(new ASN1Encodable[] {certInfoId(account.certType, 1), new DERSequence(new ASN1Encodable[] {verification, encryption})});
    }

    private static ASN1Encodable certInfoId(String name, int id) {
        return new DERSequence(new ASN1Encodable[] {new DERUTF8String(name), new ASN1Integer(id)});
    }

    /**
     * Whether the request carries a proof of RA: a signature, by the certificate of an enrolled
     * user of this CA, over its certificate, a hash algorithm and the hash of the request without
     * the proof. A proof that does not verify refuses the request.
     */
    private boolean proofOfRA(PKIMessage req) throws Exception {
        PKIHeader h = req.getHeader();
        InfoTypeAndValue[] info = h.getGeneralInfo();
        if (info == null) {
            return false;
        }
        List others = new ArrayList();
        ASN1Sequence proof = null;
        for (InfoTypeAndValue itv : info) {
            if (PROOF_OF_RA.equals(itv.getInfoType())) {
                proof = ASN1Sequence.getInstance(itv.getInfoValue());
            } else {
                others.add(itv);
            }
        }
        if (proof == null) {
            return false;
        }
        ASN1Sequence raInfo = ASN1Sequence.getInstance(proof.getObjectAt(0));
        X509Certificate ra = new JcaX509CertificateConverter().getCertificate(new X509CertificateHolder(
                org.bouncycastle.asn1.x509.Certificate.getInstance(raInfo.getObjectAt(0))));
        if (!issuedToActiveUser(ra)) {
            throw new Refusal("The proof of RA is signed by a certificate that is not an active one of this CA");
        }
        if (!verify(ra.getPublicKey(), AlgorithmIdentifier.getInstance(proof.getObjectAt(1)), raInfo.getEncoded(ASN1Encoding.DER),
                DERBitString.getInstance(proof.getObjectAt(2)).getBytes())) {
            throw new Refusal("The signature of the proof of RA does not verify");
        }
        // The hash covers the request as it was before the proof was added to its header.
        ASN1EncodableVector fields = new ASN1EncodableVector();
        for (ASN1Encodable field : ASN1Sequence.getInstance(h.toASN1Primitive())) {
            if (field instanceof ASN1TaggedObject && ((ASN1TaggedObject) field).getTagNo() == 8) {
                if (!others.isEmpty()) {
                    fields.add(new DERTaggedObject(true, 8, new DERSequence((ASN1Encodable[]) others.toArray(new ASN1Encodable[others.size()]))));
                }
            } else {
                fields.add(field);
            }
        }
        MessageDigest md = MessageDigest.getInstance(AlgorithmIdentifier.getInstance(raInfo.getObjectAt(1)).getAlgorithm().getId(),
                BC);
        byte[] hash = md.digest(new DERSequence(new ASN1Encodable[] {new DERSequence(fields), req.getBody()}).getEncoded(ASN1Encoding.DER));
        if (!MessageDigest.isEqual(hash, ASN1OctetString.getInstance(raInfo.getObjectAt(2)).getOctets())) {
            throw new Refusal("The proof of RA does not cover this request");
        }
        return true;
    }

    private boolean issuedToActiveUser(X509Certificate cert) {
        for (Object o : users.values()) {
            Account a = (Account) o;
            if (ACTIVE.equals(a.state) && a.signingCerts.contains(cert)) {
                return revocations.getRevocation(cert.getSerialNumber()) == null;
            }
        }
        return false;
    }

    private X500Name rolePolicyOwner() throws IOException {
        return x500("CN=End User Policy," + new X500Principal(name.getEncoded()).getName());
    }

    private static ASN1Encodable attribute(ASN1ObjectIdentifier type, ASN1Encodable value) {
        return new DERSequence(new ASN1Encodable[] {type, new DERSet(value)});
    }

    private ASN1Encodable policyCertificate(boolean versioned, X500Name owner, ASN1Encodable[] attributes) throws Exception {
        ASN1EncodableVector tbs = new ASN1EncodableVector();
        if (versioned) {
            tbs.add(new ASN1Integer(1));
        }
        long now = System.currentTimeMillis();
        tbs.add(owner);
        tbs.add(name);
        tbs.add(new DERSequence(new ASN1Encodable[] {new ASN1GeneralizedTime(new Date(now - 60000)), new ASN1GeneralizedTime(new Date(now + 30 * DAY))}));
        tbs.add(new DERSequence(attributes));
        DERSequence toBeSigned = new DERSequence(tbs);
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
        OutputStream out = signer.getOutputStream();
        out.write(toBeSigned.getEncoded(ASN1Encoding.DER));
        out.close();
        return new DERSequence(new ASN1Encodable[] {toBeSigned, signer.getAlgorithmIdentifier(), new DERBitString(signer.getSignature())});
    }

    // Issues the certificates of an initialization or key update request (granted when confirmed).
    private CertRepMessage certify(PKIMessage req, Account account, byte[] secret, String tx) throws Exception {
        CertReqMsg[] msgs = CertReqMessages.getInstance(req.getBody().getContent()).toCertReqMsgArray();
        Grant g = new Grant();
        g.account = account;
        List responses = new ArrayList();
        for (CertReqMsg msg : msgs) {
            responses.add(certifyOne(msg, account, secret, protocolKeyOf(req.getHeader(), msgs), g));
        }
        pending.put(tx, g);
        return new CertRepMessage(new CMPCertificate[] {cmp(caCert)}, (CertResponse[]) responses.toArray(new CertResponse[responses.size()]));
    }

    private CertResponse certifyOne(CertReqMsg msg, Account account, byte[] secret, SubjectPublicKeyInfo protocolKey, Grant g) throws Exception {
        int signing = g.signingCerts.size();
        CertResponse response = certifyOneOf(msg, account, secret, protocolKey, g);
        ASN1Encodable typeAndDefn = control(msg, CERT_TYPE_AND_DEFN);
        if (typeAndDefn != null) {
            List issued = g.signingCerts.size() > signing ? g.signingCerts : g.encryptionCerts;
            certDefns.put(issued.get(issued.size() - 1), typeAndDefn);
        }
        return response;
    }

    private CertResponse certifyOneOf(CertReqMsg msg, Account account, byte[] secret, SubjectPublicKeyInfo protocolKey, Grant g) throws Exception {
        ASN1Integer id = msg.getCertReq().getCertReqId();
        CertTemplate template = msg.getCertReq().getCertTemplate();
        PKIStatusInfo granted = new PKIStatusInfo(PKIStatus.granted);
        if (msg.getPopo() != null && msg.getPopo().getType() == ProofOfPossession.TYPE_RA_VERIFIED) {
            if (!raVerified || template.getPublicKey() == null) {
                throw new Refusal("Request " + id.getValue() + " claims an RA verified the key, without a valid proof of RA");
            }
            int usage = keyUsage(template, KeyUsage.digitalSignature);
            X509Certificate cert = issue(account.dn, template.getPublicKey(), usage);
            ((usage & KeyUsage.keyEncipherment) != 0 ? g.encryptionCerts : g.signingCerts).add(cert);
            return new CertResponse(id, granted, new CertifiedKeyPair(new CertOrEncCert(cmp(cert))), null);
        }
        if (msg.getPopo() != null) {
            checkProofOfPossession(msg, account, secret);
            X509Certificate cert = issue(account.dn, template.getPublicKey(), keyUsage(template, KeyUsage.digitalSignature));
            g.signingCerts.add(cert);
            return new CertResponse(id, granted, new CertifiedKeyPair(new CertOrEncCert(cmp(cert))), null);
        }
        if (makesKey(msg)) {
            if (protocolKey == null) {
                throw new Refusal("A protocol encryption key is needed to return the encryption key made by the CA");
            }
            KeyPair keys = generateKeyPair();
            X509Certificate cert = issue(account.dn, SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()), keyUsage(template, KeyUsage.keyEncipherment));
            g.encryptionCerts.add(cert);
            g.archive.add(cert);
            g.archive.add(keys.getPrivate());
            EncryptedValue key = (EncryptedValue) encrypt(keys.getPrivate().getEncoded(), protocolKey)[0];
            return new CertResponse(id, granted, new CertifiedKeyPair(new CertOrEncCert(cmp(cert)), key, null), null);
        }
        if (template.getPublicKey() == null) {
            throw new Refusal("Request " + id.getValue() + " holds no public key and does not ask the CA to make one");
        }
        X509Certificate cert = issue(account.dn, template.getPublicKey(), keyUsage(template, KeyUsage.keyEncipherment));
        g.encryptionCerts.add(cert);
        // The certificate goes encrypted for its own key: only the key's holder reads it, and the
        // content key becomes the secret of the confirmation's MAC.
        Object[] encrypted = encrypt(cert.getEncoded(), template.getPublicKey());
        g.protectionKey = (byte[]) encrypted[1];
        return new CertResponse(id, granted, new CertifiedKeyPair(new CertOrEncCert((EncryptedValue) encrypted[0])), null);
    }

    // Whether the request asks the CA to make (and archive) the key pair.
    private static boolean makesKey(CertReqMsg msg) {
        ASN1Encodable archive = control(msg, CRMFObjectIdentifiers.id_regCtrl_pkiArchiveOptions);
        if (archive == null) {
            return false;
        }
        PKIArchiveOptions options = PKIArchiveOptions.getInstance(archive);
        return options.getType() == PKIArchiveOptions.archiveRemGenPrivKey && ASN1Boolean.getInstance(options.getValue()).isTrue();
    }

    private static ASN1Encodable control(CertReqMsg msg, ASN1ObjectIdentifier type) {
        if (msg.getCertReq().getControls() == null) {
            return null;
        }
        for (AttributeTypeAndValue atv : msg.getCertReq().getControls().toAttributeTypeAndValueArray()) {
            if (atv.getType().equals(type)) {
                return atv.getValue();
            }
        }
        return null;
    }

    private static SubjectPublicKeyInfo protocolKeyOf(PKIHeader header, CertReqMsg[] msgs) {
        for (int i = 0; header.getGeneralInfo() != null && i < header.getGeneralInfo().length; i++) {
            if (CRMFObjectIdentifiers.id_regCtrl_protocolEncrKey.equals(header.getGeneralInfo()[i].getInfoType())) {
                return SubjectPublicKeyInfo.getInstance(header.getGeneralInfo()[i].getInfoValue());
            }
        }
        for (CertReqMsg msg : msgs) {
            ASN1Encodable key = control(msg, CRMFObjectIdentifiers.id_regCtrl_protocolEncrKey);
            if (key != null) {
                return SubjectPublicKeyInfo.getInstance(key);
            }
        }
        for (CertReqMsg msg : msgs) {
            if (msg.getPopo() == null && msg.getCertReq().getCertTemplate().getPublicKey() != null) {
                return msg.getCertReq().getCertTemplate().getPublicKey();
            }
        }
        return null;
    }

    private static int keyUsage(CertTemplate template, int otherwise) {
        Extensions ext = template.getExtensions();
        KeyUsage ku = ext == null ? null : KeyUsage.fromExtensions(ext);
        return ku == null ? otherwise : ku.getBytes().length == 0 ? otherwise : new BigInteger(1, reverse(ku.getBytes())).intValue();
    }

    // KeyUsage bits as the int the KeyUsage constructor takes: the first byte low, the second high.
    private static byte[] reverse(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[b.length - 1 - i] = b[i];
        }
        return r;
    }

    // The signature proof of possession: a signature of the POPOSigningKeyInput by the key
    // certified, whose input names the sender or carries a MAC of the key over the authorization code.
    private void checkProofOfPossession(CertReqMsg msg, Account account, byte[] secret) throws Exception {
        ProofOfPossession pop = msg.getPopo();
        if (pop.getType() != ProofOfPossession.TYPE_SIGNING_KEY) {
            throw new Refusal("Only a signature proof of possession is accepted");
        }
        POPOSigningKey sk = POPOSigningKey.getInstance(pop.getObject());
        POPOSigningKeyInput input = sk.getPoposkInput();
        SubjectPublicKeyInfo key = msg.getCertReq().getCertTemplate().getPublicKey();
        if (input == null || key == null) {
            throw new Refusal("The proof of possession names no key input");
        }
        if (input.getPublicKeyMAC() != null) {
            if (secret == null || !MessageDigest.isEqual(pbm(key.getEncoded(ASN1Encoding.DER), secret, input.getPublicKeyMAC().getAlgId()),
                    input.getPublicKeyMAC().getValue().getBytes())) {
                throw new Refusal("The MAC of the proof of possession does not verify");
            }
        } else if (!new GeneralName(account.dn).equals(input.getSender())) {
            throw new Refusal("The proof of possession names another sender");
        }
        if (!verify(key, sk.getAlgorithmIdentifier(), input.getEncoded(ASN1Encoding.DER), sk.getSignature().getBytes())) {
            throw new Refusal("The signature of the proof of possession does not verify");
        }
    }

    // A key recovery: a new signing certificate and the archived encryption keys.
    private ASN1Sequence recover(PKIMessage req, Account account, byte[] secret, String tx) throws Exception {
        CertReqMsg[] msgs = CertReqMessages.getInstance(req.getBody().getContent()).toCertReqMsgArray();
        SubjectPublicKeyInfo protocolKey = protocolKeyOf(req.getHeader(), msgs);
        if (protocolKey == null) {
            throw new Refusal("A protocol encryption key is needed to return the archived keys");
        }
        Grant g = new Grant();
        g.account = account;
        List history = new ArrayList();
        for (int i = 0; i < account.archive.size(); i += 2) {
            X509Certificate cert = (X509Certificate) account.archive.get(i);
            PrivateKey key = (PrivateKey) account.archive.get(i + 1);
            history.add(new CertifiedKeyPair(new CertOrEncCert(cmp(cert)), (EncryptedValue) encrypt(key.getEncoded(), protocolKey)[0], null));
        }
        X509Certificate newSigCert = null;
        for (CertReqMsg msg : msgs) {
            if (msg.getCertReq().getControls() == null && msg.getCertReq().getCertTemplate().getPublicKey() == null) {
                continue; // asks for nothing new
            }
            CertResponse r = certifyOne(msg, account, secret, protocolKey, g);
            if (msg.getPopo() != null) {
                newSigCert = (X509Certificate) g.signingCerts.get(g.signingCerts.size() - 1);
            } else {
                history.add(r.getCertifiedKeyPair());
            }
        }
        pending.put(tx, g);
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new PKIStatusInfo(PKIStatus.granted));
        if (newSigCert != null) {
            v.add(new DERTaggedObject(true, 0, cmp(newSigCert)));
        }
        v.add(new DERTaggedObject(true, 1, new DERSequence(cmp(caCert))));
        if (!history.isEmpty()) {
            v.add(new DERTaggedObject(true, 2, new DERSequence((ASN1Encodable[]) history.toArray(new ASN1Encodable[history.size()]))));
        }
        return new DERSequence(v);
    }

    // For certificates requested for certificate definitions, the definition of each certificate a
    // key recovery response returns (EntrustCertDefnList), else null.
    private InfoTypeAndValue[] certDefnList(ASN1Sequence krp) throws Exception {
        List certs = new ArrayList();
        for (int i = 1; i < krp.size(); i++) {
            ASN1TaggedObject field = ASN1TaggedObject.getInstance(krp.getObjectAt(i));
            if (field.getTagNo() == 0) {
                certs.add(field.getExplicitBaseObject());
            } else if (field.getTagNo() == 2) {
                for (ASN1Encodable pair : ASN1Sequence.getInstance(field.getExplicitBaseObject())) {
                    certs.add(CertifiedKeyPair.getInstance(pair).getCertOrEncCert().getCertificate());
                }
            }
        }
        ASN1EncodableVector list = new ASN1EncodableVector();
        for (Object c : certs) {
            CMPCertificate cert = CMPCertificate.getInstance(c);
            for (Object k : certDefns.keySet()) {
                X509Certificate known = (X509Certificate) k;
                if (Arrays.equals(known.getEncoded(), cert.getEncoded(ASN1Encoding.DER))) {
                    list.add(new DERSequence(new ASN1Encodable[] {
                        new org.bouncycastle.asn1.crmf.CertId(new GeneralName(name), known.getSerialNumber()), (ASN1Encodable) certDefns.get(k)}));
                }
            }
        }
        return list.size() == 0 ? null : new InfoTypeAndValue[] {new InfoTypeAndValue(CERT_DEFN_LIST, new DERSequence(list))};
    }

    // A PKCS#10 request of an initialized user: a certificate for its key and subject.
    private CertRepMessage certifyP10(PKIMessage req, Account account, String tx) throws Exception {
        CertificationRequest p10 = CertificationRequest.getInstance(req.getBody().getContent());
        SubjectPublicKeyInfo key = p10.getCertificationRequestInfo().getSubjectPublicKeyInfo();
        if (!verify(key, p10.getSignatureAlgorithm(), p10.getCertificationRequestInfo().getEncoded(ASN1Encoding.DER), p10.getSignature().getBytes())) {
            throw new Refusal("The signature of the PKCS#10 request does not verify");
        }
        X500Name subject = p10.getCertificationRequestInfo().getSubject();
        X509Certificate cert = issue(subject == null || subject.getRDNs().length == 0 ? account.dn : subject, key, KeyUsage.digitalSignature);
        Grant g = new Grant();
        g.account = account;
        g.signingCerts.add(cert);
        pending.put(tx, g);
        return new CertRepMessage(new CMPCertificate[] {cmp(caCert)}, new CertResponse[] {
            new CertResponse(new ASN1Integer(0), new PKIStatusInfo(PKIStatus.granted), new CertifiedKeyPair(new CertOrEncCert(cmp(cert))), null)});
    }

    // The client confirmed what it was granted: the user's state and the directory take it in.
    private void confirm(String tx, Account account) throws Exception {
        Grant g = (Grant) pending.remove(tx);
        if (g == null || g.account != account) {
            throw new Refusal("Nothing to confirm");
        }
        boolean enrolment = !ACTIVE.equals(account.state);
        account.signingCerts.addAll(g.signingCerts);
        account.encryptionCerts.addAll(g.encryptionCerts);
        account.archive.addAll(g.archive);
        if (enrolment) {
            // The reference number and authorization code serve one enrolment or recovery.
            users.remove(account.refNum);
            account.authCode = null;
            account.state = ACTIVE;
            users.put("#" + account.dn, account);
        }
        if (directory != null) {
            for (Object c : g.encryptionCerts) {
                directory.publishCertificate((X509Certificate) c);
            }
            for (Object c : g.signingCerts) {
                directory.publishCertificate((X509Certificate) c);
            }
        }
    }

    // Encrypts a value for the holder of an RSA key: the content key under AES-128-CBC goes with
    // RSA (PKCS#1 v1.5) key transport. { EncryptedValue, content key bytes }.
    private Object[] encrypt(byte[] value, SubjectPublicKeyInfo recipient) throws Exception {
        PublicKey key = publicKey(recipient);
        if (!"RSA".equals(key.getAlgorithm())) {
            throw new Refusal("Only RSA protocol encryption keys are supported, found " + key.getAlgorithm());
        }
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        kg.init(128);
        SecretKey contentKey = kg.generateKey();
        byte[] iv = randomBytes(16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, contentKey, new IvParameterSpec(iv));
        byte[] encValue = cipher.doFinal(value);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        byte[] encSymmKey = rsa.doFinal(contentKey.getEncoded());
        EncryptedValue ev = new EncryptedValue(null, new AlgorithmIdentifier(NISTObjectIdentifiers.id_aes128_CBC, new DEROctetString(iv)),
                new DERBitString(encSymmKey), null, null, new DERBitString(encValue));
        return new Object[] {ev, contentKey.getEncoded()};
    }

    private X509Certificate issue(X500Name subject, SubjectPublicKeyInfo key, int keyUsage) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(name, nextSerial(), new Date(now - 60000), new Date(now + lifetime), subject, key);
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
        b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(caCert));
        if (crlDistributionPoint != null) {
            GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlDistributionPoint));
            b.addExtension(Extension.cRLDistributionPoints, false,
                    new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(new DistributionPointName(names), null, null)}));
        }
        if (ocspUrl != null) {
            b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    X509ObjectIdentifiers.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
        }
        return sign(b);
    }

    private X509Certificate sign(X509v3CertificateBuilder b) throws Exception {
        X509CertificateHolder holder = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()));
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    private BigInteger nextSerial() {
        return BigInteger.valueOf(serial++);
    }

    // A key pair of the CA's key type ("RSA-2048").
    private KeyPair generateKeyPair() throws GeneralSecurityException {
        String t = keyType.toUpperCase(Locale.ROOT);
        if (!t.startsWith("RSA")) {
            throw new GeneralSecurityException("Unsupported key type " + keyType);
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(Integer.parseInt(t.substring(3).replace("-", "").trim()), random);
        return kpg.generateKeyPair();
    }

    private static PublicKey publicKey(SubjectPublicKeyInfo info) throws Exception {
        return KeyFactory.getInstance(info.getAlgorithm().getAlgorithm().getId(), BC)
                .generatePublic(new X509EncodedKeySpec(info.getEncoded(ASN1Encoding.DER)));
    }

    private static boolean verify(SubjectPublicKeyInfo key, AlgorithmIdentifier alg, byte[] data, byte[] signature) throws Exception {
        return verify(publicKey(key), alg, data, signature);
    }

    private static boolean verify(PublicKey key, AlgorithmIdentifier alg, byte[] data, byte[] signature) throws Exception {
        ContentVerifier v = new JcaContentVerifierProviderBuilder().setProvider(BC).build(key).get(alg);
        OutputStream out = v.getOutputStream();
        out.write(data);
        out.close();
        return v.verify(signature);
    }

    /**
     * The password-based MAC of PKIX-CMP as the toolkit computes it: the secret followed by the
     * salt, hashed with the one-way function as many times as the iteration count says, is the
     * base key; the MAC key is the first bytes of the stream of H(base key || i), i = 1, 2, ... as
     * four big-endian bytes; the MAC is the CBC MAC named (zero IV unless given).
     */
    static byte[] pbm(byte[] data, byte[] secret, AlgorithmIdentifier alg) throws GeneralSecurityException, Refusal {
        if (!PBM.equals(alg.getAlgorithm())) {
            throw new Refusal("Not a password-based MAC: " + alg.getAlgorithm());
        }
        PBMParameter p = PBMParameter.getInstance(alg.getParameters());
        String macOid = p.getMac().getAlgorithm().getId();
        String macName;
        String keyName;
        int keyLength;
        if ("1.3.14.3.2.17".equals(macOid)) {
            macName = "DESedeMac";
            keyName = "DESede";
            keyLength = 24;
        } else if ("1.3.14.3.2.10".equals(macOid)) {
            macName = "DESMac";
            keyName = "DES";
            keyLength = 8;
        } else {
            throw new Refusal("Unsupported MAC of the password-based MAC: " + macOid);
        }
        MessageDigest md = MessageDigest.getInstance(p.getOwf().getAlgorithm().getId(), BC);
        byte[] salt = p.getSalt().getOctets();
        byte[] base = new byte[secret.length + salt.length];
        System.arraycopy(secret, 0, base, 0, secret.length);
        System.arraycopy(salt, 0, base, secret.length, salt.length);
        for (int i = p.getIterationCount().intValueExact(); i > 0; i--) {
            base = md.digest(base);
        }
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        for (int block = 1; key.size() < keyLength; block++) {
            md.update(base);
            md.update(new byte[] {(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block});
            key.write(md.digest(), 0, md.getDigestLength());
        }
        ASN1Encodable macParams = p.getMac().getParameters();
        byte[] iv = macParams instanceof ASN1OctetString ? ((ASN1OctetString) macParams).getOctets() : new byte[8];
        Mac mac = Mac.getInstance(macName, BC);
        mac.init(new SecretKeySpec(Arrays.copyOf(key.toByteArray(), keyLength), keyName), new IvParameterSpec(iv));
        return mac.doFinal(data);
    }

    // A name written as RFC 2253 says (the most significant RDN last).
    private static X500Name x500(String dn) {
        return X500Name.getInstance(new X500Principal(dn).getEncoded());
    }

    private static byte[] subjectKeyId(X509Certificate cert) {
        byte[] ext = cert.getExtensionValue(Extension.subjectKeyIdentifier.getId());
        return ext == null ? new byte[0] : ASN1OctetString.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getOctets();
    }

    private static CMPCertificate cmp(X509Certificate cert) throws Exception {
        return CMPCertificate.getInstance(cert.getEncoded());
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }
}
