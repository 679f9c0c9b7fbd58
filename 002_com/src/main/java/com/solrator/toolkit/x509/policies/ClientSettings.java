/*
 * Holds a user's client policy, read from a main policy certificate for the CA and a role policy
 * certificate chosen through the main policy's role map, and answers policy questions from them
 * with built-in defaults. Policies come from a DN-keyed policy certificate store through
 * refreshPolicies, from DER bytes in a PKIX-CMP client info value, or from local override
 * attributes written by the setters. refreshPolicies first detects a CA key change by comparing
 * the CA certificate's SKI with the main policy's AKI. On a change it fetches the new CA
 * certificate from the directory and validates its chain, then checks each policy certificate's
 * dates, issuer and signature against the current CA certificate. The protocol algorithm lists and
 * the allowed hash set are built lazily and cached; copyFrom clears all of these caches and
 * setOverrideAttribute clears the hash set. getCaCertificate and getRootCaCertificate repeat the
 * key-change check at most once per hour.
 */
package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustClientInfo;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.credentials.DigitalIdentity;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.exceptions.DisallowedAlgorithmException;
import com.solrator.toolkit.exceptions.UserFailureException;
import com.solrator.toolkit.security.crypto.rsa.RsaPssParameterSpec;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.UserRevocationInfo;
import com.solrator.toolkit.x509.certstore.CertificateGraph;
import com.solrator.toolkit.x509.certstore.ValidationConfig;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.IA5String;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Client policy settings, taken from the main policy certificate of the CA and
 * from the role (client settings) policy certificate of the user.
 */
public final class ClientSettings {

    /**
     * Shared trace logger; it is static because the static getDefaultProtocolSigningAlgs uses it
     * as well as the instance methods.
     */
    private static final TraceLog LOG = TraceLogFactory.getInstance().getTraceLogInstance(
        ClientSettings.class.getName(), "ClientSettings");

    /**
     * Clock-skew allowance for policy certificate dates: 120 * 60 * 1000 = 7,200,000 ms, two
     * hours. validatePolicyCertificate widens the validity window by this amount on both sides.
     */
    static final int CERT_VALIDITY_TOLERANCE_MILLIS = 120 * 60 * 1000;
    /**
     * Minimum gap between CA key-change checks in getCaCertificate and getRootCaCertificate:
     * 3,600,000 ms, one hour.
     */
    private static final long CA_REFRESH_INTERVAL_MILLIS = 60 * 60 * 1000;

    /**
     * Role index passed to the role policy's getSequenceForRole when reading password rules; the
     * main policy is asked with the numeric role instead.
     */
    static final int NO_ROLE_INDEX = -1;

    /**
     * Source codes for where the policies came from; the store reports the same codes through
     * getSource, and refreshPolicies copies its answer into source.
     */
    static final int DEFAULT_SOURCE_CODE = 0;
    static final int CACHE_SOURCE_CODE = 1;
    static final int DIRECTORY_SOURCE_CODE = 2;

    /**
     * Role used when the user certificate has no readable role attribute; it becomes the key
     * looked up in the main policy's role map.
     */
    private static final int DEFAULT_ROLE_IDENTIFIER = 2;
    private static final int FALLBACK_ROLE_IDENTIFIER = 2;
    /**
     * Default for getPKCS12ExportMinimumHashCount when the role policy lacks the attribute.
     */
    private static final int PKCS12_MIN_HASH_COUNT = 2000;

    // Default values for policy attributes.
    private static final int DEFAULT_LIFETIME_DAYS = 30;
    private static final boolean DEFAULT_FLAG_1 = false;
    private static final boolean DEFAULT_FLAG_2 = false;
    private static final boolean DEFAULT_FLAG_3 = false;
    private static final boolean DEFAULT_FLAG_4 = false;
    private static final boolean DEFAULT_FLAG_5 = false;

    private static final String DEFAULT_MESSAGE_OF_THE_DAY = "";
    private static final String DEFAULT_HTTP_PROXY = "";
    private static final String DEFAULT_KEY_TYPE = "RSA-2048";
    private static final String DEFAULT_PROFILE_PROTECTION = "CAST";

    /**
     * Fallback BIT_STRING values for the flag getters. Each getter tests bits of the first value
     * byte, so these defaults decide what a missing attribute means.
     */
    private static final BIT_STRING FALSE_FLAGS;
    private static final BIT_STRING TRUE_FLAGS;
    private static final BIT_STRING EMPTY_BUSINESS_FLAGS;
    private static final BIT_STRING DEFAULT_PERMISSION_FLAGS;

    private static final SEQUENCE DEFAULT_ACCEPTABLE_POLICIES = new SEQUENCE();

    private static final SEQUENCE DEFAULT_ALLOWED_ALGORITHMS = new SEQUENCE();

    private static final SEQUENCE DEFAULT_DN_ENCODINGS = new SEQUENCE();

    private static final String SUBJECT_DIRECTORY_ATTRIBUTES_OID_STRING = "2.5.29.9";

    private static final ObjectID SUBJECT_DIRECTORY_ATTRIBUTES_OID = new ObjectID(
        SUBJECT_DIRECTORY_ATTRIBUTES_OID_STRING);
    private static final ObjectID USER_POLICY_SIGNED_OID = new ObjectID(
        "2.16.840.1.114027.30.2");

    /**
     * Public source codes returned by getClientSettingsSource; the first three reuse the package
     * constants, 3 is set by the PKIX-CMP constructor and 4 by any override setter.
     */
    public static final int SOURCE_DEFAULT = ClientSettings.DEFAULT_SOURCE_CODE;
    public static final int SOURCE_CACHE = ClientSettings.CACHE_SOURCE_CODE;
    public static final int SOURCE_DIRECTORY = ClientSettings.DIRECTORY_SOURCE_CODE;
    public static final int SOURCE_PKIXCMP = 3;
    public static final int SOURCE_USER_DEFINED = 4;

    /**
     * Filled once in the static block and read by assertAllowedSignatureAlgorithm.
     */
    private static final Map SIGNATURE_DIGEST_MAP;

    /**
     * Holds default values for getters; the private constructor blocks instances, and
     * CRL_GRACE_PERIOD is the default used by getCRLGracePeriod.
     */
    public class DefaultPolicyValues {
        public static final int CRL_GRACE_PERIOD = 2;

        private DefaultPolicyValues() {
        }
    }

    static {
        // One bit, false, so the first value byte is zero and every getter defaulting to
        // FALSE_FLAGS reports false.
        FALSE_FLAGS = new BIT_STRING(new boolean[] {
            DEFAULT_FLAG_1
        });
        // One bit, true, so the first byte has 0x80 set and getDirectoryConsistencyChecking
        // reports true when its attribute is absent.
        TRUE_FLAGS = new BIT_STRING(new boolean[] {
            true
        });
        // Eight bits minus three unused leaves five flag bits, all clear, so the inhibit and
        // require getters default to false.
        EMPTY_BUSINESS_FLAGS = new BIT_STRING(new byte[] {
            (byte) 0
        }, 3);
        // 0xd0 is 1101 0000 with two unused bits. Traced through the roaming getters, roaming
        // (0x80), non-roaming (0x40) and PAB (0x10) default to true, while token use (0x20) and CA
        // PAB (0x08) default to false.
        DEFAULT_PERMISSION_FLAGS = new BIT_STRING(new byte[] {
            (byte) 0xd0
        }, 2);

        // anyPolicy is both the default and the value substituted for an explicit empty list in
        // getAcceptablePolicyOids.
        DEFAULT_ACCEPTABLE_POLICIES.addComponent(ObjectID.anyPolicy);

        // "ALL" acts as a wildcard: isHashAllowed accepts any hash when the set holds it, so a
        // role policy without the hash attribute permits every hash.
        DEFAULT_ALLOWED_ALGORITHMS.addComponent(new UTF8String("ALL"));
        // Default DN encoding list, returned by getDNencoding in this order when the role policy
        // has none.
        DEFAULT_DN_ENCODINGS.addComponent(new UTF8String("printable"));
        DEFAULT_DN_ENCODINGS.addComponent(new UTF8String("teletex"));
        DEFAULT_DN_ENCODINGS.addComponent(new UTF8String("utf8"));

        // Maps each signature algorithm OID to the digest it uses; assertAllowedSignatureAlgorithm
        // looks the digest up here and checks it against the allowed hash set. Signature OIDs not
        // listed map to null, and a null hash counts as allowed.
        SIGNATURE_DIGEST_MAP = new HashMap();
        SIGNATURE_DIGEST_MAP.put(
            AlgorithmID.SignatureAlgs.md2WithRSAEncryption.getAlgorithm(),
            AlgorithmID.MessageDigestAlgs.md2);
        SIGNATURE_DIGEST_MAP.put(
            AlgorithmID.SignatureAlgs.md2WithRSASignature.getAlgorithm(),
            AlgorithmID.MessageDigestAlgs.md2);
        SIGNATURE_DIGEST_MAP.put(
            AlgorithmID.SignatureAlgs.md5WithRSA.getAlgorithm(),
            AlgorithmID.MessageDigestAlgs.md5);
        SIGNATURE_DIGEST_MAP.put(
            AlgorithmID.SignatureAlgs.md5WithRSAEncryption.getAlgorithm(),
            AlgorithmID.MessageDigestAlgs.md5);
        SIGNATURE_DIGEST_MAP.put(
            AlgorithmID.SignatureAlgs.md5WithRSASignature.getAlgorithm(),
            AlgorithmID.MessageDigestAlgs.md5);
        SIGNATURE_DIGEST_MAP.put(
            AlgorithmID.SignatureAlgs.shaWithRSASignature.getAlgorithm(),
            AlgorithmID.MessageDigestAlgs.id_sha1);
        SIGNATURE_DIGEST_MAP.put(
            AlgorithmID.SignatureAlgs.sha1WithRSAEncryption.getAlgorithm(),
            AlgorithmID.MessageDigestAlgs.id_sha1);
        SIGNATURE_DIGEST_MAP.put(
            AlgorithmID.SignatureAlgs.sha1WithRSASignature.getAlgorithm(),
            AlgorithmID.MessageDigestAlgs.id_sha1);
        SIGNATURE_DIGEST_MAP.put(
            AlgorithmID.SignatureAlgs.sha1WithRSASignature.getAlgorithm(),
            AlgorithmID.MessageDigestAlgs.id_sha1);
        SIGNATURE_DIGEST_MAP.put(
            AlgorithmID.SignatureAlgs.dsaCommonWithSHA.getAlgorithm(),
            AlgorithmID.MessageDigestAlgs.id_sha1);
        SIGNATURE_DIGEST_MAP.put(
            AlgorithmID.SignatureAlgs.dsaCommonWithSHA1.getAlgorithm(),
            AlgorithmID.MessageDigestAlgs.id_sha1);
        SIGNATURE_DIGEST_MAP.put(
            AlgorithmID.SignatureAlgs.dsaWithSHA.getAlgorithm(),
            AlgorithmID.MessageDigestAlgs.id_sha1);
        SIGNATURE_DIGEST_MAP.put(
            AlgorithmID.SignatureAlgs.dsaWithSHA1.getAlgorithm(),
            AlgorithmID.MessageDigestAlgs.id_sha1);
        SIGNATURE_DIGEST_MAP.put(
            AlgorithmID.SignatureAlgs.id_dsa_with_sha1.getAlgorithm(),
            AlgorithmID.MessageDigestAlgs.id_sha1);
        SIGNATURE_DIGEST_MAP.put(
            AlgorithmID.SignatureAlgs.ecdsaWithSHA1.getAlgorithm(),
            AlgorithmID.MessageDigestAlgs.id_sha1);
        SIGNATURE_DIGEST_MAP.put(
            AlgorithmID.SignatureAlgs.sha256WithRSAEncryption.getAlgorithm(),
            AlgorithmID.MessageDigestAlgs.id_sha256);
        SIGNATURE_DIGEST_MAP.put(
            AlgorithmID.SignatureAlgs.sha384WithRSAEncryption.getAlgorithm(),
            AlgorithmID.MessageDigestAlgs.id_sha384);
        SIGNATURE_DIGEST_MAP.put(
            AlgorithmID.SignatureAlgs.sha512WithRSAEncryption.getAlgorithm(),
            AlgorithmID.MessageDigestAlgs.id_sha512);
    }

    /**
     * Store that fetches policy certificates by DN; it stays null after the no-argument and
     * PKIX-CMP constructors, and getCertificates then returns null.
     */
    private PolicyCertificateStore policyStore;
    /**
     * One of the SOURCE_ codes; getFresh skips work for the directory and PKIX-CMP sources, and
     * setOverrideAttribute switches it to user-defined.
     */
    private int source = DEFAULT_SOURCE_CODE;

    /**
     * Optional role OID. When set, getRolePolicyDN picks the DN paired with it in the role's
     * policy map instead of the role's default policy DN.
     */
    private ObjectID roleIdentifier;
    /**
     * The main policy supplies the role map, search bases, protocol algorithm lists and key backup
     * settings; the role policy supplies most other settings.
     */
    private PolicyCertificate mainPolicy;
    private PolicyCertificate clientPolicy;
    private X509Certificate caCertificate;
    /**
     * Optional root of trust. Its presence selects the verifier root in validateCaUpdate and,
     * inverted, decides whether validated chains must keep the CA's DN.
     */
    private X509Certificate rootCaCertificate;
    private X509Certificate userCertificate;
    /**
     * Set from validatePolicyCertificate; isValid needs both, and updateUserPolicyCertCache writes
     * back only policies whose flag is true.
     */
    private boolean mainPolicyValid;
    private boolean clientPolicyValid;

    // Last time the CA certificates were checked for updates
    private long rootCheckTime;
    /**
     * Both timers start at zero, so the first update-checking call always runs, since the current
     * time minus zero exceeds one hour.
     */
    private long caCheckTime;

    /**
     * Supplies the directory, revocation info and validation config used when fetching and
     * validating updated CA certificates.
     */
    private User user;

    private DigitalIdentity digitalIdentity;

    /**
     * Hash policy cache built by loadHashAlgorithmSet: the names as written in the policy, and the
     * set of upper-case names or digest OID strings actually tested. A null hashAlgorithmNames
     * means not yet loaded; copyFrom and setOverrideAttribute null both fields.
     */
    private List hashAlgorithmNames;
    private Set allowedHashAlgorithms;
    /**
     * String form of the policy's hash names, appended to the disallowed-hash error messages.
     */
    private String hashAlgorithmList;

    /**
     * Cached unmodifiable protocol algorithm lists, built on first use from the main policy and
     * cleared by copyFrom.
     */
    private List encryptionConfigs;
    private List signingConfigs;

    /**
     * Starts with empty override policies, no certificates and no store, and both validity flags
     * false; clear uses such an instance as the template state.
     */
    public ClientSettings() {
        this.mainPolicy = new OverridePolicyCertificate();
        this.clientPolicy = new OverridePolicyCertificate();
        this.source = DEFAULT_SOURCE_CODE;
    }

    /**
     * Like the no-argument form but keeps the user; the policies stay empty overrides until init
     * or another load replaces them.
     */
    public ClientSettings(User user) {
        this();
        this.user = user;
    }

    /**
     * Constructor.
     * 
     * @param user
     *            required. The user. The user is not modified.
     * @param caCertificate
     *            required. The CA certificate. The reference is not modified.
     * @param userCertificate
     *            maybe null. The user certificate. The reference is not
     *            modified.
     * @param rootCaCertificate
     *            maybe null. The root CA certificate.
     */
    public ClientSettings(User user,
                          X509Certificate caCertificate,
                          X509Certificate userCertificate,
                          X509Certificate rootCaCertificate)
        throws CertificationRootException
    {
        // The store must exist before refreshPolicies, because every policy lookup and the CA
        // update check go through it.
        this.user = user;
        this.policyStore = new PolicyCertificateStore(user);
        this.caCertificate = caCertificate;
        this.userCertificate = userCertificate;
        this.rootCaCertificate = rootCaCertificate;
        // CertificationRootException is rethrown so an unverifiable CA update stops construction;
        // any other failure leaves a usable object with empty, invalid override policies and the
        // default source.
        try {
            refreshPolicies();
        }
        catch (CertificationRootException e) {
            throw e;
        }
        catch (Exception e) {
            // Cannot find or verify the policy certificates: fall back to
            // empty override policies.
            this.mainPolicy = new OverridePolicyCertificate();
            mainPolicyValid = false;

            this.clientPolicy = new OverridePolicyCertificate();
            clientPolicyValid = false;
            this.source = DEFAULT_SOURCE_CODE;
        }
    }

    /**
     * Builds settings from a PKIX-CMP client info value; its DER bytes must hold a SEQUENCE of
     * exactly two policy certificates, main first, then role.
     */
    public ClientSettings(EntrustClientInfo clientInfo)
        throws CertificateException
    {
        byte[] settingBytes = clientInfo.getEntrustClientInfo();
        try {
            decodeSettingsBytes(settingBytes);
        }
        catch (Exception ex) {
            // Every decoding error reaches the caller as a CertificateException carrying the
            // wrapped message.
            throw new CertificateException(ex.getMessage());
        }

        // Both policies are marked valid directly, and the PKIX-CMP source makes getFresh return
        // later without reloading them.
        this.mainPolicyValid = true;
        this.clientPolicyValid = true;
        this.source = SOURCE_PKIXCMP;
    }

    /**
     * Any failure of the DER decoder becomes a CodingException; decodeSettings then checks the
     * structure.
     */
    private void decodeSettingsBytes(byte[] settingsBytes)
        throws CodingException
    {
        ASN1Object seq = null;

        try {
            seq = DerCoder.decode(settingsBytes);
        }
        catch (Exception e) {
            throw new CodingException(
                "Unable to ASN1 decode the clients settings:" + e.getMessage());
        }

        decodeSettings(seq);
    }

    /**
     * Decodes ClientSettings ::= SEQUENCE { mainPolicyCert, clientSettingsPolicy }.
     * 
     * @param seq
     *            ASN1Object that is the SEQUENCE for the ClientSettings to be
     *            decoded
     */
    private void decodeSettings(ASN1Object seq)
        throws CodingException
    {
        // Errors are wrapped twice, first with the failing field and then with a common prefix,
        // for example "ClientSettings decode error - 'mainPolicyCert': Unknown main policy
        // certificate format: ...".
        try {
            SEQUENCE settingsSequence = null;
            try {
                // A non-SEQUENCE input fails this cast with ClassCastException and is reported as
                // "must be a SEQUENCE".
                settingsSequence = (SEQUENCE) seq;
            }
            catch (Exception e) {
                throw new CodingException("must be a SEQUENCE");
            }

            int numberOfSequenceComponents = settingsSequence.countComponents();
            int currentSequenceElement = 0;

            // Exactly two components are accepted: one component gives "not enough components",
            // three give "too many components".
            if (numberOfSequenceComponents < 2) {
                throw new CodingException("not enough components");
            }
            if (numberOfSequenceComponents > 2) {
                throw new CodingException("too many components");
            }

            // mainPolicyCert
            try {
                // The post-increment reads index 0 here and index 1 for the role policy below.
                ASN1Object mpCert = settingsSequence.getComponentAt(currentSequenceElement++);
                decodeMainPolicy(mpCert);
            }
            catch (Exception e) {
                throw new CodingException("'mainPolicyCert': " + e.getMessage());
            }

            // clientSettingsPolicy
            try {
                ASN1Object csCert = settingsSequence.getComponentAt(currentSequenceElement++);
                decodeClientPolicy(csCert);
            }
            catch (Exception e) {
                throw new CodingException("'clientSettingsPolicy': "
                    + e.getMessage());
            }

        }
        catch (CodingException ce) {
            throw new CodingException("ClientSettings decode error - "
                + ce.getMessage());
        }
    }

    /**
     * Tries the V1 format first and falls back to V2; when both fail only the V2 error message is
     * reported.
     */
    private void decodeMainPolicy(ASN1Object firstComponent)
        throws CertificateException
    {
        try {
            this.mainPolicy = new PolicyCertificateV1(firstComponent);
        }
        catch (Exception e) {
            try {
                this.mainPolicy = new PolicyCertificateV2(firstComponent);
            }
            catch (Exception ce) {
                throw new CertificateException(
                    "Unknown main policy certificate format: " + ce.getMessage());
            }
        }
    }

    /**
     * Role policies are accepted only in the V1 format.
     */
    private void decodeClientPolicy(ASN1Object clientPolicy)
        throws CertificateException
    {
        try {
            this.clientPolicy = new PolicyCertificateV1(clientPolicy);
        }
        catch (Exception e) {
            throw new CertificateException(
                "Unknown client settings policy certificate format: "
                    + e.getMessage());
        }
    }

    /**
     * Refresh the main policy and role policy certificates, updating the CA
     * certificate first if a CA key update is detected.
     */
    private void refreshPolicies()
        throws CertificateException,
        CertificationRootException
    {
        // Captured before caCertificate may be replaced, so the chain check below compares against
        // the DN of the CA the settings started with.
        Name issuerDN = (Name) caCertificate.getSubjectDN();

        // loadMainPolicy returns null when the store lookup throws; findUpdatedCaCertificate then
        // throws because no policy was given, and with continueOnFailure false that exception
        // leaves this method.
        mainPolicy = loadMainPolicy(caCertificate);

        // Passing rootCaCertificate != null as searchForLink lets a non-self-signed certificate be
        // taken from the directory when a separate root exists; without a root only a self-signed
        // certificate qualifies.
        X509Certificate updatedCACert = findUpdatedCaCertificate(mainPolicy, caCertificate, rootCaCertificate != null, false);
        if (updatedCACert != null) {
            LOG.trace(" -- Starting validation of most recent CA certificate, "
                + updatedCACert.getSerialNumber() + "...");
            // The third argument turns on the DN check in validateCaUpdate only when there is no
            // separate root, so every certificate in the validated chain must then carry the old
            // CA's subject as both subject and issuer.
            if (validateCaUpdate(
                issuerDN.getName(),
                updatedCACert,
                rootCaCertificate == null))
            {
                LOG.trace(" -- Most recent CA certificate is valid.");
                caCertificate = updatedCACert;
            }
            else {
                // A failed CA update is only fatal when the policies come
                // from the Directory.
                if (policyStore.getSource() == DIRECTORY_SOURCE_CODE) {
                    throw new CertificationRootException(
                        "Could not find a valid certificate chain "
                            + "from this user's root of trust (serial number "
                            + caCertificate.getSerialNumber()
                            + ") to the updated CA certificate ("
                            + updatedCACert.getSerialNumber() + ")");
                }
            }
        }

        // The check time is stamped whether or not an update was found, so getCaCertificate waits
        // a full interval before checking again.
        caCheckTime = System.currentTimeMillis();

        // Validation uses caCertificate as it stands after the update step, so a policy signed by
        // a new CA key verifies only if the new CA certificate was accepted above. The call
        // returns true or throws, and an exception leaves refreshPolicies.
        mainPolicyValid = validatePolicyCertificate(mainPolicy);

        // The role DN comes from the main policy's role map, so the main policy has to be loaded
        // before this point.
        Name rolePolicyDN = getRolePolicyDN();
        LOG.trace("Getting role policy certificate " + rolePolicyDN);
        clientPolicy = policyStore.getPolicyCertificate(rolePolicyDN);

        // The store reports where its last lookup came from, and that code becomes the settings'
        // source.
        source = policyStore.getSource();

        // Make sure the owner name of the role policy certificate matches
        // the DN from the main policy certificate.
        if (!ownerMatches(clientPolicy, rolePolicyDN)) {
            throw new CertificateException(
                "Owner name in role policy certificate does not match "
                    + "the appropiate role policy DN found in the main policy"
                    + " certificate");
        }
        // As with the main policy, a failed check throws rather than returning false; this flag
        // can only be false for a null policy or CA certificate, and ownerMatches has already
        // thrown for a null policy.
        clientPolicyValid = validatePolicyCertificate(clientPolicy);
    }

    /**
     * Reads the role identifier from the user certificate (default 2), looks
     * it up in the role map of the main policy certificate and returns the DN
     * of the role policy certificate.
     */
    private Name getRolePolicyDN()
        throws CertificateException
    {
        // Note: first check for an role attribute in the user cert
        int roleIndex = DEFAULT_ROLE_IDENTIFIER;
        // Expected extension layout: a SEQUENCE of attributes, each SEQUENCE { OID, SET { INTEGER,
        // ... } }; the first value of the first role attribute wins.
        if (userCertificate != null) {
            try {
                // A missing extension or any component of an unexpected type ends in the catch
                // below, which keeps role 2.
                SEQUENCE attributes = (SEQUENCE) userCertificate.getExtension(
                    SUBJECT_DIRECTORY_ATTRIBUTES_OID).toASN1Object();
                for (int i = 0; i < attributes.countComponents(); i++) {
                    SEQUENCE attributeSeq = (SEQUENCE) attributes.getComponentAt(i);
                    ObjectID attributeOID = (ObjectID) attributeSeq.getComponentAt(0);
                    if (attributeOID.equals(PolicyCertificate.ROLE_ATTRIBUTE_OID)) {
                        SET values = (SET) attributeSeq.getComponentAt(1);
                        INTEGER value = (INTEGER) values.getComponentAt(0);
                        // Example: an INTEGER 1 here makes the lookup below use key 1 instead of
                        // the default 2.
                        roleIndex = ((BigInteger) value.getValue()).intValue();
                        break;
                    }
                }
            }
            catch (Exception fault) {
                // no extensions, no role attribute — fall back to role 2
            }
        }

        LOG.trace("Using client role: " + roleIndex);

        try {
            Name rolePolicyCertDN = null;
            Map roleMap = getRoleMap();
            // The map is keyed by BigInteger, so the int is converted the same way for equals to
            // match. A role missing from the map gives null, and using it below ends in the catch
            // with "Unable to determine the DN ...".
            CMPConfig cMPConfig = (CMPConfig) roleMap.get(BigInteger.valueOf(roleIndex));

            // Each policy map entry is SEQUENCE { OID, Name }; the first entry whose OID equals
            // roleIdentifier supplies the DN.
            if (roleIdentifier != null) {
                SEQUENCE policyMap = cMPConfig.getPolicyMap();
                int numberOfComponents = policyMap.countComponents();
                for (int i = 0; i < numberOfComponents; i++) {
                    SEQUENCE roleAttr = (SEQUENCE) policyMap.getComponentAt(i);

                    ObjectID oid = (ObjectID) roleAttr.getComponentAt(0);
                    if (oid.equals(roleIdentifier)) {
                        rolePolicyCertDN = new Name(roleAttr.getComponentAt(1));
                        break;
                    }
                }
            }

            else {
                rolePolicyCertDN = cMPConfig.getDefaultPolicyDN();
            }

            // No matching OID leaves the DN null; this exception is rewrapped by the catch below,
            // so callers see both messages.
            if (rolePolicyCertDN == null) {
                throw new CertificateException(
                    "A role mapping for role identifier '" + roleIndex
                        + "' did not exist in the main policy certificate");
            }

            return rolePolicyCertDN;
        }
        catch (Exception ex) {
            throw new CertificateException(
                "Unable to determine the DN of the user role policy certificate: "
                    + ex.getMessage());
        }
    }

    /**
     * init. Initialise this object from the state of clientSettings.
     * Certificates that are null in clientSettings are not copied.
     *
     * @param clientSettings
     *            the settings to copy
     */
    public void init(ClientSettings clientSettings) {
        // Certificates already set here survive when the source has nulls, unlike clear, which
        // copies nulls as well.
        copyFrom(clientSettings, false);
    }

    /**
     * copyFrom Set the state of this object to that of the specified
     * clientSettings.
     *
     * @param clientSettings
     *            the settings to copy
     * @param updateCertificates
     *            whether to copy the certificates even when they are null
     */
    private void copyFrom(ClientSettings clientSettings,
                          boolean updateCertificates)
    {
        // The store, policy objects and user are shared by reference with the source object.
        policyStore = clientSettings.policyStore;
        roleIdentifier = clientSettings.roleIdentifier;
        mainPolicy = clientSettings.mainPolicy;
        clientPolicy = clientSettings.clientPolicy;
        caCheckTime = clientSettings.caCheckTime;
        rootCheckTime = clientSettings.rootCheckTime;
        mainPolicyValid = clientSettings.mainPolicyValid;
        clientPolicyValid = clientSettings.clientPolicyValid;
        source = clientSettings.source;
        user = clientSettings.user;
        digitalIdentity = clientSettings.digitalIdentity;

        // Derived caches are dropped rather than copied, so the next getter rebuilds them from the
        // newly assigned policies.
        encryptionConfigs = null;
        signingConfigs = null;
        hashAlgorithmNames = null;
        allowedHashAlgorithms = null;

        // clear passes true so nulls overwrite; init passes false so nulls leave the existing
        // certificates in place.
        if (updateCertificates) {
            caCertificate = clientSettings.caCertificate;
            rootCaCertificate = clientSettings.rootCaCertificate;
            userCertificate = clientSettings.userCertificate;
        }
        else {
            if (clientSettings.caCertificate != null) {
                caCertificate = clientSettings.caCertificate;
            }
            if (clientSettings.rootCaCertificate != null) {
                rootCaCertificate = clientSettings.rootCaCertificate;
            }
            if (clientSettings.userCertificate != null) {
                userCertificate = clientSettings.userCertificate;
            }
        }
    }

    /**
     * True only when both policies passed validation or came from PKIX-CMP; any override setter
     * makes it false.
     */
    public boolean isValid() {
        return mainPolicyValid && clientPolicyValid;
    }

    /**
     * @return the source of the client settings (one of the SOURCE_ values)
     */
    public int getClientSettingsSource() {
        return source;
    }

    /**
     * getFresh. Get a *fresh* copy of the Client Settings and Policy
     * Certificates from the Directory. Does nothing if the settings already
     * come from the Directory or from PKIX-CMP.
     *
     * @throws CertificateException
     * @param user
     *            required. The User.
     * @param caCertificate
     *            The CA certificate.
     * @param userCertificate
     *            The user certificate.
     * @param rootCertificate
     *            The root CA certificate.
     */
    public void getFresh(User user,
                         X509Certificate caCertificate,
                         X509Certificate userCertificate,
                         X509Certificate rootCertificate)
        throws CertificateException
    {

        // Directory and PKIX-CMP sources count as already fresh; cache, default and user-defined
        // sources are reloaded.
        if (source == DIRECTORY_SOURCE_CODE || source == SOURCE_PKIXCMP) {
            return;
        }

        // Resetting first drops overrides, cached lists and validity flags, so a failure below
        // leaves no stale policy in place.
        clear();

        // Reinitialize.
        this.policyStore = new PolicyCertificateStore(user);
        this.caCertificate = caCertificate;
        this.rootCaCertificate = rootCertificate;
        this.userCertificate = userCertificate;

        // The store is told to use the directory source for this refresh and is put back to
        // default in finally, whether refreshPolicies succeeds or throws.
        policyStore.setSource(DIRECTORY_SOURCE_CODE);
        try {
            refreshPolicies();
        }
        catch (CertificationRootException ce) {
            // A CA-root failure is reported as a CertificateException so callers handle a single
            // exception type.
            throw new CertificateException(
                "Failed to get fresh policy certificates from the Directory: "
                    + ce.getMessage());
        }
        finally {
            policyStore.setSource(DEFAULT_SOURCE_CODE);
        }
    }

    /**
     * Copying from a new instance also leaves policyStore and user null, so getCertificates
     * returns null afterwards.
     */
    public void clear() {
        // All member variables are set to the state of a newly constructed
        // object, including the certificates.
        copyFrom(new ClientSettings(), true);
    }

    public PasswordRuleTester getPasswordRuleTester()
        throws CertificateException
    {
        // Role 0 means no special role: the fourth rule keeps the tester's default and the main
        // policy is asked for role 0.
        return buildPasswordRuleTester(0);
    }

    public PasswordRuleTester getPasswordRuleTester(String passwordChangingRole)
        throws CertificateException
    {
        int role = roleIdFromName(passwordChangingRole);
        return buildPasswordRuleTester(role);
    }

    /**
     * Only the exact strings "adm" and "officer" map to roles 1 and 2; any other string, null
     * included, maps to 0.
     */
    private int roleIdFromName(String roleName) {
        if ("adm".equals(roleName)) {
            return 1;
        }
        if ("officer".equals(roleName)) {
            return 2;
        }
        return 0;
    }

    private PasswordRuleTester buildPasswordRuleTester(int role)
        throws CertificateException
    {
        PasswordRuleTester rules = new PasswordRuleTester();

        // Any special role starts with the fourth rule at 10; a rules sequence found below
        // overwrites it.
        if (role != 0) {
            rules.fourthRuleValue = 10;
        }

        // abort if no policy certificates
        if (!mainPolicyValid && !clientPolicyValid) {
            return rules;
        }

        // first try the client policy
        SEQUENCE rulesSequence = null;
        // The role policy's general rules take precedence; the main policy's per-role rules are
        // used only when the role policy is invalid or yields nothing.
        try {
            if (clientPolicyValid) {
                rulesSequence = clientPolicy.getSequenceForRole(NO_ROLE_INDEX);
            }
        }
        catch (Exception fault) {
            // cannot get rules sequence, check in main policy below
        }

        // now try the main policy, for the specific role
        try {
            if ((rulesSequence == null) && mainPolicyValid) {
                rulesSequence = mainPolicy.getSequenceForRole(role);
            }
        }
        catch (Exception fault) {
            // cannot get rules sequence, use defaults below
        }

        if (rulesSequence == null) {
            return rules;
        }

        // read out each rule in the sequence: four integers, then flag bits
        try {
            int index = 0;

            // Expected layout: four INTEGERs, then a BIT_STRING. A shorter or differently typed
            // sequence throws and is reported as a CertificateException, unlike the lookups above,
            // which fall back quietly.
            INTEGER intObject = (INTEGER) rulesSequence.getComponentAt(index++);
            rules.firstRuleValue = ((BigInteger) intObject.getValue()).intValue();

            intObject = (INTEGER) rulesSequence.getComponentAt(index++);
            rules.secondRuleValue = ((BigInteger) intObject.getValue()).intValue();

            intObject = (INTEGER) rulesSequence.getComponentAt(index++);
            rules.thirdRuleValue = ((BigInteger) intObject.getValue()).intValue();

            intObject = (INTEGER) rulesSequence.getComponentAt(index++);
            rules.fourthRuleValue = ((BigInteger) intObject.getValue()).intValue();

            BIT_STRING bitsObject = (BIT_STRING) rulesSequence.getComponentAt(index++);
            byte[] bitsArray = (byte[]) bitsObject.getValue();
            // The bits are read as an unsigned big-endian number, so testBit(0) is the lowest bit
            // of the last byte. Example: a single byte 0x91 (1001 0001) sets bits 0, 4 and 7,
            // leaving bits 5 and 6 false.
            BigInteger bitsNumber = new BigInteger(1, bitsArray);
            rules.flagBit0 = bitsNumber.testBit(0);
            rules.flagBit4 = bitsNumber.testBit(4);
            rules.flagBit5 = bitsNumber.testBit(5);
            rules.flagBit6 = bitsNumber.testBit(6);
            rules.flagBit7 = bitsNumber.testBit(7);
            return rules;
        }
        catch (Exception fault) {
            throw new CertificateException(
                "Error in finding password rules in policy certificate: "
                    + fault.getMessage());
        }
    }

    /**
     * @return List of SearchBase objects came from main policy certificate.
     */
    public List getSearchBaseList() {
        // A missing attribute yields an empty list; parsing stops at the first malformed entry,
        // and the entries before it are still returned.
        List searchBaseList = new ArrayList();

        try {
            // Each entry is SEQUENCE { Name, IA5String friendly name }.
            SEQUENCE sequence = mainPolicy.getSearchBases();

            IA5String ia5;
            for (int i = 0; i < sequence.countComponents(); i++) {
                ASN1Object entry = sequence.getComponentAt(i);
                Name name = new Name(entry.getComponentAt(0));

                ia5 = (IA5String) entry.getComponentAt(1);

                String friendlyName = (String)ia5.getValue();
                searchBaseList.add(new SearchBase(name, friendlyName));
            }
        }
        catch (Exception fault) {
            // Ignore ==> return the list built so far
        }

        return searchBaseList;
    }

    public boolean getKeyBackupAllowed() {
        // Backup is allowed unless a valid main policy carries the attribute with its flag bit
        // clear.
        boolean b = true;

        if (!mainPolicyValid) {
            return b;
        }

        try {
            // Get key backup attribute
            Attribute bkeysAttr = getKeyBackupAttribute();
            if (bkeysAttr == null) {
                return b;
            }

            // Get key backup flag
            ASN1Object[] values = bkeysAttr.getValue();
            // Only the first value is read; with two or fewer components the flag is absent and
            // backup stays allowed.
            SEQUENCE s = (SEQUENCE) values[0];
            if (s.countComponents() > 2) {
                BIT_STRING flags = (BIT_STRING) s.getComponentAt(2);
                byte[] data = (byte[]) flags.getValue();
                // The signed constructor still leaves testBit(0) on the lowest bit of the last
                // byte. Example: {0x01} gives true, {0x80} gives false.
                BigInteger bigInteger = new BigInteger(data);
                b = bigInteger.testBit(0);
            }

        }
        catch (Exception fault) {
            // Ignore ==> keep the value found so far
        }
        return b;
    }

    private Attribute getKeyBackupAttribute()
        throws CodingException
    {
        return mainPolicy.getKeyBackupAttribute();
    }

    /***
     * Get user encryption key algorithm
     *
     * @return A String containg the user encryption key algorithm
     */
    public String getUserEncKeyAlgm() {
        // The value is an OCTET_STRING of ASCII text; an invalid main policy or any exception
        // while reading returns the default RSA-2048.
        if (!mainPolicyValid) {
            return DEFAULT_KEY_TYPE;
        }
        String algorithmName = DEFAULT_KEY_TYPE;
        try {
            Attribute encKeyAlgAttr = mainPolicy.getAttribute(PolicyCertificate.USER_ENC_KEY_ALG_ATTR);
            ASN1Object[] values = encKeyAlgAttr.getValue();
            if (values != null) {
                OCTET_STRING osAlgo = (OCTET_STRING) values[0];
                byte[] ba = null;
                if (osAlgo != null) {
                    ba = (byte[]) osAlgo.getValue();
                }
                algorithmName = Util.toASCIIString(ba);
            }
        }
        catch (Exception fault) {
            // ignore
        }
        return algorithmName;
    }

    public boolean isFeatureV2Profile()
        throws CertificateException
    {
        // Only the first value is scanned, component by component, for the V2 profile feature OID.
        if (mainPolicy == null || !mainPolicyValid) {
            return false;
        }

        try {
            Attribute featureListAttribute = mainPolicy.getAttribute(PolicyCertificate.FEATURE_LIST_ATTR);
            if (featureListAttribute == null) {
                return false;
            }

            ASN1Object[] values = featureListAttribute.getValue();
            if (values == null) {
                return false;
            }

            // This exception is caught below and rewrapped, so the caller sees the extraction
            // message.
            if (values.length < 1) {
                throw new CertificateException(
                    "Attribute does not contain any values");
            }

            ASN1Object features = values[0];
            int numberOfFeatures = features.countComponents();

            for (int i = 0; i < numberOfFeatures; i++) {
                ASN1Object feature = features.getComponentAt(i);
                if (PolicyCertificate.FEATURE_V2_PROFILE.equals(feature)) {
                    return true;
                }
            }
            return false;
        }
        catch (Exception e) {
            throw new CertificateException(
                "Unable to extract the 'entrustFeatureList' "
                    + "attribute from the main policy certificate: "
                    + e.getMessage());
        }
    }

    /**
     * The role policy shadows the main policy: the main policy is consulted only when the role
     * policy has no such attribute.
     */
    public Attribute getAttribute(String oidstr) {
        ObjectID oid = new ObjectID(oidstr);
        Attribute attribute = null;

        if (clientPolicy != null) {
            attribute = clientPolicy.getAttribute(oid);
        }
        if (attribute == null && mainPolicy != null) {
            attribute = mainPolicy.getAttribute(oid);
        }

        return attribute;
    }

    private Map getRoleMap()
        throws CodingException
    {
        INTEGER roleNumber;
        SEQUENCE policyMap;
        Name name;

        // Extract EntrustRoleMap sequence.
        SEQUENCE rolesSequence;
        try {
            // Null means the main policy has no role map; the empty map returned then makes
            // getRolePolicyDN fail to find any role.
            ASN1Object[] rolesAttribute = mainPolicy.getRoleMapValues();
            if (rolesAttribute == null) {
                // No roles in the certificate.
                return new HashMap();
            }

            rolesSequence = (SEQUENCE) rolesAttribute[0];
        }
        catch (CodingException e) {
            throw new CodingException(
                "Unable to extract the 'entrustRoleMap' "
                    + "attribute from the main policy certificate: "
                    + e.getMessage());
        }

        int numberOfEntries = rolesSequence.countComponents();
        // Each entry is SEQUENCE { INTEGER role, SEQUENCE policy map, Name default policy DN }; a
        // repeated role number keeps the later entry.
        Map roleMap = new HashMap(numberOfEntries * 2);
        try {
            for (int i = 0; i < numberOfEntries; i++) {
                ASN1Object cmpConfigAsn = rolesSequence.getComponentAt(i);
                roleNumber = (INTEGER) cmpConfigAsn.getComponentAt(0);

                BigInteger roleIdentifierBigInteger = (BigInteger) roleNumber.getValue();
                policyMap = (SEQUENCE) cmpConfigAsn.getComponentAt(1);
                name = new Name(cmpConfigAsn.getComponentAt(2));
                // Keyed by the BigInteger itself so getRolePolicyDN's BigInteger.valueOf lookup
                // matches by equals.
                roleMap.put(roleIdentifierBigInteger, new CMPConfig(roleIdentifierBigInteger.intValue(), policyMap, name));
            }
        }
        catch (Exception ex) {
            throw new CodingException(
                "An error occurred while parsing the EntrustRoleMap from the "
                    + "main policy certificate: " + ex.getMessage());
        }

        return roleMap;
    }

    public List getAllowedEncryptionAlgorithms() {
        List toReturn = new ArrayList();
        SEQUENCE allowedAlgorithms = null;

        // Falls back to ["ALL"] when the attribute is absent; a component that is not a UTF8String
        // throws ClassCastException out of this method.
        allowedAlgorithms = clientPolicy.getSequence(PolicyCertificate.ENCRYPTION_ALGS_ATTR, DEFAULT_ALLOWED_ALGORITHMS);
        UTF8String s;
        for (int i = 0; i < allowedAlgorithms.countComponents(); i++) {
            s = (UTF8String) allowedAlgorithms.getComponentAt(i);
            toReturn.add((String) s.getValue());
        }

        return toReturn;
    }

    public List getAllowedHashAlgorithms() {
        List toReturn = new ArrayList();

        // The same list that loadHashAlgorithmSet turns into the allowed set, returned here in its
        // original spelling.
        SEQUENCE allowedAlgorithms = clientPolicy.getSequence(PolicyCertificate.HASH_ALGS_ATTR, DEFAULT_ALLOWED_ALGORITHMS);
        UTF8String s;
        for (int i = 0; i < allowedAlgorithms.countComponents(); i++) {
            s = (UTF8String) allowedAlgorithms.getComponentAt(i);
            toReturn.add((String) s.getValue());
        }
        return toReturn;
    }

    public boolean getPermitRoaming() {
        boolean b = false;
        // Each permission getter reads one bit of the first byte of this attribute;
        // DEFAULT_PERMISSION_FLAGS fixes what each one returns when the attribute is absent.
        BIT_STRING flags = clientPolicy.getBitString(PolicyCertificate.ROAMING_FLAGS_ATTR, DEFAULT_PERMISSION_FLAGS);

        byte[] data = (byte[]) flags.getValue();
        // 0x80 is the first bit; an empty value reads as false.
        if (data.length > 0 && (data[0] & 0x80) == 0x80) {
            b = true;
        }
        return b;
    }

    public boolean getPermitNonRoaming() {
        boolean b = false;
        BIT_STRING flags = clientPolicy.getBitString(PolicyCertificate.ROAMING_FLAGS_ATTR, DEFAULT_PERMISSION_FLAGS);

        byte[] data = (byte[]) flags.getValue();
        if ((data.length > 0) && ((data[0] & 0x40) == 0x40)) {
            b = true;
        }
        return b;
    }

    public boolean getEnforceTokenUse() {
        boolean b = false;
        BIT_STRING flags = clientPolicy.getBitString(PolicyCertificate.ROAMING_FLAGS_ATTR, DEFAULT_PERMISSION_FLAGS);

        byte[] data = (byte[]) flags.getValue();
        if ((data.length > 0) && ((data[0] & 0x20) == 0x20)) {
            b = true;
        }
        return b;
    }

    public boolean getPermitPAB() {
        boolean b = false;
        BIT_STRING flags = clientPolicy.getBitString(PolicyCertificate.ROAMING_FLAGS_ATTR, DEFAULT_PERMISSION_FLAGS);

        byte[] data = (byte[]) flags.getValue();
        if ((data.length > 0) && ((data[0] & 0x10) == 0x10)) {
            b = true;
        }
        return b;
    }

    public boolean getPermitCApab() {
        boolean b = false;
        BIT_STRING flags = clientPolicy.getBitString(PolicyCertificate.ROAMING_FLAGS_ATTR, DEFAULT_PERMISSION_FLAGS);

        byte[] data = (byte[]) flags.getValue();
        if ((data.length > 0) && ((data[0] & 0x08) == 0x08)) {
            b = true;
        }
        return b;
    }

    public int getCRLGracePeriod() {
        // Defaults to 2 when the attribute is absent.
        return clientPolicy.getInt(PolicyCertificate.CRL_GRACE_PERIOD_ATTR, DefaultPolicyValues.CRL_GRACE_PERIOD);
    }

    // for PKCS12 Export
    public boolean getPermitP12Export() {
        return clientPolicy.getBoolean(PolicyCertificate.PERMIT_P12_EXPORT_ATTR, DEFAULT_FLAG_1);
    }

    // for PKCS12 Export
    public int getPKCS12ExportMinimumHashCount() {
        return clientPolicy.getInt(PolicyCertificate.PKCS12_MIN_HASH_ATTR, PKCS12_MIN_HASH_COUNT);
    }

    /**
     * Returns 4 whatever the policies say.
     */
    public int getCAVersion() {
        // fixed value
        return 4;
    }

    public String getMessageOfTheDay() {
        return clientPolicy.getString(PolicyCertificate.MESSAGE_OF_THE_DAY_ATTR, DEFAULT_MESSAGE_OF_THE_DAY);
    }

    public String getProfileProtectionPolicy() {
        return clientPolicy.getString(PolicyCertificate.PROFILE_PROTECTION_ATTR, DEFAULT_PROFILE_PROTECTION);
    }

    public String getHttpProxy() {
        return clientPolicy.getString(PolicyCertificate.HTTP_PROXY_ATTR, DEFAULT_HTTP_PROXY);
    }

    public boolean getSkipRLcheck() {
        return clientPolicy.getBoolean(PolicyCertificate.SKIP_RL_CHECK_ATTR, DEFAULT_FLAG_1);
    }

    /*
     * @param defaultSuppressChecks
     *            The default value to be used if no policy value exists.
     * @return boolean If true, revocation checks for the authority
     *         certificates are suppressed.
     */
    public boolean getSuppressAuthorityRevocationChecks(boolean defaultSuppressChecks) {
        // The caller's value is returned when the role policy lacks the attribute.
        return clientPolicy.getBoolean(PolicyCertificate.SUPPRESS_AUTHORITY_REVOCATION_ATTR, defaultSuppressChecks);
    }

    public int getPolicyCertificateLifeTime() {
        return clientPolicy.getInt(PolicyCertificate.LIFETIME_ATTR, DEFAULT_LIFETIME_DAYS);
    }

    public int getClientNKeyType() {
        // Defaults to 2 when the attribute is absent.
        return clientPolicy.getInt(PolicyCertificate.CLIENT_KEY_TYPE_ATTR, 2);
    }

    public boolean getPublicTokenCerts() {
        return clientPolicy.getBoolean(PolicyCertificate.PUBLIC_TOKEN_CERTS_ATTR, DEFAULT_FLAG_1);
    }

    public String getSigningKeyType() {
        return clientPolicy.getString(PolicyCertificate.SIGNING_KEY_TYPE_ATTR, DEFAULT_KEY_TYPE);
    }

    public String getEncryptionKeyType() {
        return clientPolicy.getString(PolicyCertificate.ENCRYPTION_KEY_TYPE_ATTR, DEFAULT_KEY_TYPE);
    }

    public boolean getApplicationFlags() {
        boolean b = false;
        // With FALSE_FLAGS as the default, an absent attribute means false.
        BIT_STRING flags = clientPolicy.getBitString(PolicyCertificate.APPLICATION_FLAGS_ATTR, FALSE_FLAGS);

        byte[] data = (byte[]) flags.getValue();
        if ((data.length > 0) && ((data[0] & 0x80) == 0x80)) {
            b = true;
        }
        return b;
    }

    public boolean getOfflineProfileUse() {
        boolean b = false;
        BIT_STRING flags = clientPolicy.getBitString(PolicyCertificate.OFFLINE_PROFILE_USE_ATTR, FALSE_FLAGS);

        byte[] data = (byte[]) flags.getValue();
        if ((data.length > 0) && ((data[0] & 0x80) == 0x80)) {
            b = true;
        }
        return b;
    }

    public boolean getAllowServerLogin() {
        boolean b = false;
        BIT_STRING flags = clientPolicy.getBitString(PolicyCertificate.ALLOW_SERVER_LOGIN_ATTR, FALSE_FLAGS);

        byte[] data = (byte[]) flags.getValue();
        if ((data.length > 0) && ((data[0] & 0x80) == 0x80)) {
            b = true;
        }
        return b;
    }

    public boolean getPrivateKeyExportFromCapi() {
        boolean b = false;
        // Private key export is the second bit (0x40) of the CAPI flags and no-protection is the
        // first bit (0x80); both default to false.
        BIT_STRING flags = clientPolicy.getBitString(PolicyCertificate.CAPI_FLAGS_ATTR, FALSE_FLAGS);

        byte[] data = (byte[]) flags.getValue();
        if ((data.length > 0) && ((data[0] & 0x40) == 0x40)) {
            b = true;
        }
        return b;
    }

    public boolean getAllowNoCapiProtection() {
        boolean b = false;
        BIT_STRING flags = clientPolicy.getBitString(PolicyCertificate.CAPI_FLAGS_ATTR, FALSE_FLAGS);

        byte[] data = (byte[]) flags.getValue();
        if ((data.length > 0) && ((data[0] & 0x80) == 0x80)) {
            b = true;
        }
        return b;
    }

    public boolean getEnforceIdentityUse() {
        boolean b = false;
        BIT_STRING flags = clientPolicy.getBitString(PolicyCertificate.ENFORCE_IDENTITY_USE_ATTR, FALSE_FLAGS);

        byte[] data = (byte[]) flags.getValue();
        if ((data.length > 0) && ((data[0] & 0x80) == 0x80)) {
            b = true;
        }
        return b;
    }

    public List getAcceptablePolicyOids() {
        List toReturn = new ArrayList();
        SEQUENCE acceptablePolicies = null;
        // An absent attribute gives the anyPolicy default; an explicit empty list, as written by
        // resetAcceptablePolicies, is also read as anyPolicy below.
        acceptablePolicies = clientPolicy.getSequence(PolicyCertificate.ACCEPTABLE_POLICIES_ATTR, DEFAULT_ACCEPTABLE_POLICIES);

        // Handle empty sequence as interpret it as the "any policy"
        // oid.
        if (acceptablePolicies.countComponents() == 0) {
            acceptablePolicies = DEFAULT_ACCEPTABLE_POLICIES;
        }

        for (int i = 0; i < acceptablePolicies.countComponents(); i++) {
            // A component that is not an ObjectID throws ClassCastException.
            ObjectID oid = (ObjectID) acceptablePolicies.getComponentAt(i);
            toReturn.add(oid);
        }

        return toReturn;
    }

    public BIT_STRING getBusinessControlFlags() {
        // Bits of the first byte: 0x80 inhibits policy mapping, 0x40 requires policy OIDs and 0x08
        // inhibits any policy; the matching setters below write the same bits.
        return clientPolicy.getBitString(PolicyCertificate.BUSINESS_CONTROL_FLAGS_ATTR, EMPTY_BUSINESS_FLAGS);
    }

    public boolean getInhibitPolicyMapping() {
        boolean b = false;

        BIT_STRING inhibitFlags = getBusinessControlFlags();
        byte[] data = (byte[]) inhibitFlags.getValue();
        if (data.length > 0) {
            b = ((data[0] & 0x80) == 0x80);
        }
        return b;
    }

    public boolean getInhibitAnyPolicy() {
        boolean b = false;

        BIT_STRING inhibitFlags = getBusinessControlFlags();
        byte[] data = (byte[]) inhibitFlags.getValue();
        if (data.length > 0) {
            b = ((data[0] & 0x08) == 0x08);
        }
        return b;
    }

    public boolean getRequirePolicyOIDs() {
        boolean b = false;

        BIT_STRING inhibitFlags = getBusinessControlFlags();
        byte[] data = (byte[]) inhibitFlags.getValue();
        if (data.length > 0) {
            b = ((data[0] & 0x40) == 0x40);
        }
        return b;
    }

    public List getDNencoding() {
        List toReturn = new ArrayList();
        SEQUENCE encodings = clientPolicy.getSequence(PolicyCertificate.DN_ENCODINGS_ATTR, DEFAULT_DN_ENCODINGS);
        UTF8String s;
        for (int i = 0; i < encodings.countComponents(); i++) {
            s = (UTF8String) encodings.getComponentAt(i);
            toReturn.add((String) s.getValue());
        }
        return toReturn;
    }

    public boolean getDirectoryConsistencyChecking() {
        boolean b = false;
        // TRUE_FLAGS is the default, so checking stays on unless the role policy clears the first
        // bit.
        BIT_STRING flags = clientPolicy.getBitString(PolicyCertificate.DIRECTORY_CONSISTENCY_ATTR, TRUE_FLAGS);

        byte[] data = (byte[]) flags.getValue();
        if ((data.length > 0) && ((data[0] & 0x80) == 0x80)) {
            b = true;
        }
        return b;
    }

    public boolean getProtectKeyTransfer() {
        return clientPolicy.getBoolean(PolicyCertificate.PROTECT_KEY_TRANSFER_ATTR, DEFAULT_FLAG_1);
    }

    /**
     * The cross-certificate cache flag is the third bit (0x20).
     */
    public boolean isXCertCacheEnabled() {
        byte[] data = (byte[]) getXCertCacheFlags().getValue();
        return data != null && data.length > 0 && (data[0] & 0x20) != 0;
    }

    private BIT_STRING getXCertCacheFlags() {
        // When the role policy has no attribute, four default bits are built on each call. With
        // the system property unset the byte is 0xF0 and the cache is enabled; with "false" in any
        // case it is 0xD0 and disabled.
        BIT_STRING flags = clientPolicy.getBitString(PolicyCertificate.XCERT_CACHE_ATTR, (BIT_STRING) null);
        if (flags != null) {
            return flags;
        }

        // default flags; the cross certificate cache bit is set unless the
        // system property is "false"
        return new BIT_STRING(new boolean[] {
                true,
                true,
                !(
                    "false".equalsIgnoreCase(System.getProperty("com.solrator.toolkit.x509.policies.ClientSettings.enableCacheUsage.xcc"))
                ),
                true });
    }

    public List getProtocolSymmetricEncAlgs()
        throws CertificateException
    {
        // Built once; later calls return the same unmodifiable list until copyFrom clears it.
        if (encryptionConfigs == null) {
            // Throws if the main policy is missing or invalid; null means the attribute or its
            // value is absent, and the AES default is used.
            String algs = getMainPolicyString(PolicyCertificate.PROTOCOL_SYMM_ENC_ATTR);
            List configs = new LinkedList();

            if (algs != null) {
                int left = 0;
                int right = 0;
                // Splits on commas without trimming. Example with "A,,B": left 0 finds right 1 and
                // takes "A"; left 2 finds right 2 and skips the empty token; left 3 finds -1,
                // takes "B" and ends the loop.
                while (right != -1) {
                    right = algs.indexOf(',', left);
                    String remaining = ((right != -1) ? algs
                        .substring(left, right) : algs.substring(left));

                    if (remaining.length() > 0) {
                        try {
                            EntrustSymmEncConfig config = EntrustSymmEncConfig
                                .getInstance(remaining);
                            // Duplicates are dropped by equals, so each config appears once, in
                            // first-seen order.
                            if (!configs.contains(config)) {
                                configs.add(config);
                            }
                        }
                        catch (final IllegalArgumentException ex) {
                            // Unsupported names are skipped rather than failing the whole list, so
                            // a list of only unsupported names yields an empty list.
                            if (LOG.isBasicTraceEnabled()) {
                                LOG
                                    .trace("Ignoring unsupported symmetric encryption algorithm in main policy certificate "
                                        + "'entrustProtocolSymmetricEncAlgs'; unsupported symmetric encryption algorithm: '"
                                        + remaining + "'");
                            }
                        }
                    }
                    left = right + 1;
                }
            }
            else {
                // No encryption settings specified. we fall back to AES CBC
                if (EntrustSymmEncConfig.AES_CBC_256.isAllowed()) {
                    // AES-256 is used only when the runtime allows it; the else branch falls back
                    // to AES-128. Either way the result is cached like a policy-derived list.
                    configs.add(EntrustSymmEncConfig.AES_CBC_256);
                    LOG
                        .trace(
                            "Defaulting to AES-CBC-256 for protocol symmetric encryption algorithm list (system default); "
                                + "unlimited strength jursidication policy detected",
                            TraceLevel.BASIC);
                }
                else {
                    // can't use AES 256, default to AES128
                    configs.add(EntrustSymmEncConfig.AES_CBC_128);
                    LOG
                        .trace(
                            "Defaulting to AES-CBC-128 for protocol symmetric encryption algorithm list (system default); "
                                + "limited strength jursidication policy detected",
                            TraceLevel.BASIC);
                }
            }
            // Wrapped unmodifiable before caching so callers cannot alter the shared list.
            encryptionConfigs = Collections.unmodifiableList(configs);
        }
        return encryptionConfigs;
    }

    /**
     * Gets an unmodifiable list of protocol signing algorithms.
     * Calling this method will return the supported signing algorithms
     * listed in the <code>entrustProtocolSigningAlgs</code> of the main policy,
     * or the default values if the attribute is not present.
     * 
     * @param defaultSigConfigs an optional list of default signing
     *        configurations
     * 
     * @throws CertificateException if any error occurs getting
     *         the list of signing algorithms
     */
    public List getProtocolSigningAlgs(final List defaultSigConfigs)
        throws CertificateException
    {
        // Only a list read from the main policy is cached; the default path builds a fresh list on
        // every call, so different caller defaults take effect each time.
        if (signingConfigs == null) {
            String algs = getMainPolicyString(PolicyCertificate.PROTOCOL_SIGNING_ATTR);
            if (algs != null) {
                // Build immutable signing list.
                signingConfigs = Collections.unmodifiableList(
                    EntrustSigConfig.getListInstance(
                        algs, LOG, "main policy certificate attribute 'entrustProtocolSigningAlgs'"));
            }
            else {
                // getMainPolicyString throws when the main policy is missing or invalid, so
                // defaults are used only when a valid main policy lacks the attribute.
                return getDefaultProtocolSigningAlgs(defaultSigConfigs);
            }
        }
        return signingConfigs;
    }
    
    /**
     * Get the default values for protocol signing algorithms.
     */
    public static List getDefaultProtocolSigningAlgs(final List defaultSigConfigs) {
        List configs = null;
        
        // Caller defaults are copied into a new list, so later changes to the caller's list do not
        // affect it; without them the system default is RSA, ECDSA and DSA with SHA-1, in that
        // order. The returned list is modifiable, unlike the cached policy list.
        if (defaultSigConfigs != null) {
            LOG
            .trace("Defaulting to '"
                + defaultSigConfigs
                + "' (custom default, configured by caller) for protocol signature algorithms",
                TraceLevel.BASIC);
            
            // Return a defensive copy of the specified defaults.
            configs = new ArrayList(defaultSigConfigs);
        }
        else {
            configs = new LinkedList();
            configs.add(EntrustSigConfig.RSA_SHA1);
            configs.add(EntrustSigConfig.ECDSA_SHA1);
            configs.add(EntrustSigConfig.DSA_SHA1);
    
            LOG
            .trace("Defaulting to '"
                + configs
                + "' (system default) for protocol signature algorithms",
                TraceLevel.BASIC);
        }
        
        return configs;
    }
    
    // gets a string attribute from the main policy certificate.
    private String getMainPolicyString(ObjectID oid) throws CertificateException {
        // A missing or invalid main policy is an error, while a missing attribute or value returns
        // null, which callers use to pick their defaults.
        if (mainPolicy == null) {
            throw new CertificateException("The main policy certificate is missing");
        }

        if (!mainPolicyValid) {
            throw new CertificateException("The main policy certificate is invalid");
        }

        try {
            Attribute attribute = mainPolicy.getAttribute(oid);
            if (attribute == null) {
                LOG.trace(
                    "Main policy certificate does not contain the '"
                        + oid.getName() + "' attribute",
                    TraceLevel.FINE);
                return null;
            }

            ASN1Object[] values = attribute.getValue();
            if (values == null) {
                LOG.trace(
                    "Main policy certificate '" + oid.getName() + "' attribute value is missing",
                    TraceLevel.FINE);
                return null;
            }

            // An empty value array or a value of another type counts as malformed; the outer catch
            // rewraps it as a CertificateException naming the attribute.
            if (values.length < 1) {
                throw new CertificateParsingException(
                    "Attribute does not contain any values");
            }

            if (values[0] == null) {
                LOG.trace(
                    "Main policy certificate '" + oid.getName() + "' attribute value is empty",
                    TraceLevel.FINE);
                return null;
            }

            String ret;
            try {
                ret = (String) ((UTF8String) values[0]).getValue();

            }
            catch (ClassCastException e) {
                throw new CertificateParsingException(
                    "Attribute value must be an UTF8String", e);
            }

            if (LOG.isBasicTraceEnabled()) {
                LOG
                    .trace("Main policy certificate '" + oid.getName()
                        + "' value: " + ret);
            }
            return ret;
        }
        catch (Exception e) {
            throw new CertificateException("Unable to extract the '"
                + oid.getName()
                + "' attribute from the main policy certificate", e);
        }
    }

    public boolean isAllExportable() {
        return clientPolicy.getBoolean(PolicyCertificate.ALL_EXPORTABLE_ATTR, DEFAULT_FLAG_1);
    }

    public void setAttribute(Attribute attr)
        throws UserFailureException
    {
        // Every public setter checks this first, so a user certificate with the policy-signed
        // extension blocks all overrides.
        assertNotUserSigned();
        setOverrideAttribute(attr);
    }

    public void setAllowCAPAB(boolean allow)
        throws UserFailureException
    {
        assertNotUserSigned();

        // Starts from the current roaming flags, or the 0xd0 default, and changes only bit 0x08;
        // example: 0xd0 with allow gives 0xd8. The clone keeps the edit off the array the
        // BIT_STRING handed back.
        byte[] flags = ((byte[]) clientPolicy
            .getBitString(PolicyCertificate.ROAMING_FLAGS_ATTR,
                DEFAULT_PERMISSION_FLAGS).getValue()).clone();
        if (allow) {
            flags[0] |= (1 << 3);
        }
        else {
            flags[0] &= ~(1 << 3);
        }

        // Two unused bits, matching DEFAULT_PERMISSION_FLAGS.
        BIT_STRING bits = new BIT_STRING(flags, 2);
        // override these flags
        setOverrideAttribute(new Attribute(
            PolicyCertificate.ROAMING_FLAGS_ATTR, new ASN1Object[] {
                bits
            }));
    }

    public void setInhibitPolicyMapping(boolean enable)
        throws UserFailureException
    {
        assertNotUserSigned();

        // Same clone-and-edit pattern on the business control flags; an empty value array is
        // written back unchanged.
        byte[] flags = ((byte[]) getBusinessControlFlags().getValue())
            .clone();

        if (flags.length > 0) {
            if (enable) {
                flags[0] |= 0x80;
            }
            else {
                flags[0] &= ~0x80;
            }
        }

        // Three unused bits, matching EMPTY_BUSINESS_FLAGS.
        BIT_STRING bits = new BIT_STRING(flags, 3);
        setOverrideAttribute(new Attribute(
            PolicyCertificate.BUSINESS_CONTROL_FLAGS_ATTR, new ASN1Object[] {
                bits
            }));
    }

    public void setInhibitAnyPolicy(boolean enable)
        throws UserFailureException
    {
        assertNotUserSigned();

        byte[] flags = ((byte[]) getBusinessControlFlags().getValue())
            .clone();

        if (flags.length > 0) {
            if (enable) {
                flags[0] |= 0x08;
            }
            else {
                flags[0] &= ~0x08;
            }
        }

        BIT_STRING bits = new BIT_STRING(flags, 3);
        setOverrideAttribute(new Attribute(
            PolicyCertificate.BUSINESS_CONTROL_FLAGS_ATTR, new ASN1Object[] {
                bits
            }));
    }

    public void setRequireExplicitPolicy(boolean enable)
        throws UserFailureException
    {
        assertNotUserSigned();

        byte[] flags = ((byte[]) getBusinessControlFlags().getValue())
            .clone();

        if (flags.length > 0) {
            if (enable) {
                flags[0] |= 0x40;
            }
            else {
                flags[0] &= ~0x40;
            }
        }

        BIT_STRING bits = new BIT_STRING(flags, 3);
        setOverrideAttribute(new Attribute(
            PolicyCertificate.BUSINESS_CONTROL_FLAGS_ATTR, new ASN1Object[] {
                bits
            }));
    }

    public void addAcceptablePolicy(ObjectID policyOid)
        throws UserFailureException
    {
        assertNotUserSigned();

        // Appends to the role policy's current list, or to an empty one when the attribute is
        // absent. The anyPolicy default is not carried over, so adding X to a default policy gives
        // just [X], and duplicates are not checked.
        SEQUENCE currentPolicies = clientPolicy.getSequence(PolicyCertificate.ACCEPTABLE_POLICIES_ATTR, null);
        SEQUENCE s = new SEQUENCE();
        if (currentPolicies != null) {
            for (int i = 0; i < currentPolicies.countComponents(); i++) {
                ObjectID oid = (ObjectID) currentPolicies.getComponentAt(i);
                s.addComponent(oid);
            }
        }
        s.addComponent(policyOid);

        setOverrideAttribute(new Attribute(
            PolicyCertificate.ACCEPTABLE_POLICIES_ATTR, new ASN1Object[] {
                s
            }));
    }

    public void resetAcceptablePolicies()
        throws UserFailureException
    {
        assertNotUserSigned();

        // An empty list, which getAcceptablePolicyOids reads back as anyPolicy.
        setOverrideAttribute(new Attribute(
            PolicyCertificate.ACCEPTABLE_POLICIES_ATTR, new ASN1Object[] {
                new SEQUENCE()
            }));
    }

    private void setOverrideAttribute(Attribute attribute) {
        // The role policy is wrapped once so overrides layer over its loaded attributes; later
        // calls add to the same wrapper.
        if (!(clientPolicy instanceof OverridePolicyCertificate)) {
            clientPolicy = new OverridePolicyCertificate(clientPolicy);
        }

        // Overrides are unsigned, so from now on the role policy counts as invalid: isValid
        // becomes false and updateUserPolicyCertCache stops writing it. The hash caches are
        // dropped so a new hash list takes effect at the next check.
        clientPolicyValid = false;
        source = SOURCE_USER_DEFINED;
        hashAlgorithmNames = null;
        allowedHashAlgorithms = null;
        ((OverridePolicyCertificate) clientPolicy).addAttribute(attribute);
    }

    /**
     * assertNotUserSigned. Users whose certificate carries the policy-signed
     * extension have policies that cannot be overriden.
     *
     * @throws UserFailureException
     */
    private void assertNotUserSigned()
        throws UserFailureException
    {
        // An extension that fails to initialise is ignored, so the override proceeds.
        if (userCertificate != null) {
            try {
                if (userCertificate.getExtension(USER_POLICY_SIGNED_OID) != null) {
                    throw new UserFailureException(
                        "User requires valid policy signed by their CA");
                }
            }
            catch (X509ExtensionInitException e) {
                // Ignore
            }
        }
    }

    public void setXCertCacheEnabled(boolean enabled)
        throws UserFailureException
    {
        assertNotUserSigned();

        // Starts from the current flags or the four-bit default; an empty value is widened to one
        // zero byte so bit 0x20 can be set.
        BIT_STRING bits = getXCertCacheFlags();
        byte[] flags = ((byte[]) bits.getValue()).clone();
        if (flags.length == 0) {
            flags = new byte[1];
        }

        // The bit is toggled only when it differs from the requested state, so the other bits keep
        // their values.
        if (enabled != ((flags[0] & 0x20) != 0)) {
            flags[0] ^= 0x20;
        }

        // Capped at four unused bits so at least the first four bits, including 0x20, stay inside
        // the valid range; example: a one-bit value with seven unused bits is rewritten with four.
        int unused = bits.bitsNotValid();
        if (unused > 4) {
            unused = 4;
        }

        bits = new BIT_STRING(flags, unused);
        setOverrideAttribute(new Attribute(
            PolicyCertificate.XCERT_CACHE_ATTR, new ASN1Object[] {
                bits
            }));
    }

    private boolean ownerMatchesSubject(PolicyCertificate cert) {
        if (cert == null) {
            return false;
        }

        try {
            // Compares the policy certificate's issuer name with the current CA certificate's
            // subject DN; any exception counts as no match.
            Name ca_subject = cert.getIssuerName();
            Name certSubject = (Name) caCertificate.getSubjectDN();
            if (!ca_subject.equals(certSubject)) {
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    /*
     * isIssuerKeyMatch - make sure the Authority Key Identifier (AKI) in the
     * policy cert matches the Subject Key Identifier (SKI) in the issuer cert.
     */
    private static boolean isIssuerKeyMatch(X509Certificate issuer,
                                            PolicyCertificate cert)
    {
        if (cert == null) {
            return false;
        }
        try {
            // Fetch the SKI from the CA cert.
            SubjectKeyIdentifier ski = (SubjectKeyIdentifier) issuer
                .getExtension(SubjectKeyIdentifier.oid);

            // Fetch the AKI from the policy cert.
            AuthorityKeyIdentifier aki = cert.getAuthorityKeyIdentifier();
            // A policy certificate without an AKI is treated as matching, so
            // findUpdatedCaCertificate sees no key change for it.
            if (aki == null) {
            }
            else {
                LOG.trace("AuthorityKeyIdentifier in policy cert: " + aki);
                LOG.trace("SubjectKeyIdentifier in caCertificate: " + ski);
                // Key IDs are compared byte for byte; a CA certificate without an SKI ends in the
                // catch and gives false.
                if (!CryptoUtils.equalsBlock(aki.getKeyIdentifier(), ski.get())) {
                    return false;
                }
            }
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    public boolean issuedByUpdatedCAkey(X509Certificate userCertificate)
        throws CertificateException
    {
        // Requires a valid main policy; answers whether the user certificate's AKI key ID equals
        // the main policy's AKI key ID.
        if (mainPolicy == null || !mainPolicyValid) {
            throw new CertificateException("Policy certificate has not been validated");
        }
        try {
            byte[] issuerSKI = null;
            byte[] subjectSKI = null;

            // Fetch the AKI from the user cert.
            AuthorityKeyIdentifier userAKI = (AuthorityKeyIdentifier) userCertificate
                .getExtension(AuthorityKeyIdentifier.oid);

            // Fetch the AKI from the policy cert.
            AuthorityKeyIdentifier aki = mainPolicy.getAuthorityKeyIdentifier();
            // With no AKI in the policy there is nothing to compare, and the answer is false.
            if (aki == null) {
                return false;
            }
            issuerSKI = aki.getKeyIdentifier();
            subjectSKI = userAKI.getKeyIdentifier();
            // Key IDs are compared as ASCII-converted strings; a user certificate without an AKI
            // ends in the catch and throws.
            if (issuerSKI == null || !Util.toASCIIString(issuerSKI).equals(Util.toASCIIString(subjectSKI))) {
                return false;
            }
        }
        catch (Exception fault) {
            throw new CertificateException(
                "Failure checking authority key identifiers");
        }
        return true;
    }

    private static boolean ownerMatches(PolicyCertificate cert,
                                        Name policyName)
    {
        if (cert == null) {
            return false;
        }

        try {
            // Exact Name equality; a null certificate or any exception gives false.
            if (!cert.getOwnerName().equals(policyName)) {
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    boolean validatePolicyCertificate(PolicyCertificate policyCert)
        throws CertificateException
    {
        // Returns false only for missing inputs; otherwise it returns true or throws, and
        // refreshPolicies lets the exception propagate.
        if (policyCert == null || caCertificate == null) {
            return false;
        }

        // Check for expiry, allowing two hours of clock skew.
        Date currentDate = new Date();

        Date notBefore = policyCert.getNotBefore();
        // The tolerance applies on both ends. Example: notAfter 12:00 is still accepted at 13:59
        // and rejected after 14:00; notBefore 12:00 is accepted from 10:00.
        if (notBefore != null && currentDate.before(new Date(notBefore.getTime() - CERT_VALIDITY_TOLERANCE_MILLIS))) {
            throw new CertificateNotYetValidException("Certificate not valid until " + notBefore);
        }

        Date notAfter = policyCert.getNotAfter();
        if (notAfter != null && currentDate.after(new Date(notAfter.getTime() + CERT_VALIDITY_TOLERANCE_MILLIS))) {
            throw new CertificateExpiredException(
                "Certificate expired on " + notAfter);
        }
        if (!ownerMatchesSubject(policyCert)) {
            throw new CertificateException(
                "Policy certificate was not issued by my CA");
        }

        try {
            Signature signature;
            iaik.asn1.structures.AlgorithmID algorithmId = policyCert.getSignatureAlgorithm();

            try {
                // A provider-specific instance is tried first, then the default provider.
                signature = algorithmId.getSignatureInstance("Entrust");
            }
            catch (Exception ex) {
                signature = algorithmId.getSignatureInstance();
            }

            try {
                // Verified with the current caCertificate key, which is why the CA update step
                // must run first when the CA key has changed.
                algorithmId.initSignatureVerify(signature, caCertificate
                    .getPublicKey());
            }
            catch (InvalidAlgorithmParameterException e) {
                throw new CertificateException(
                    "The algorithm parameters that are set in the signature "
                        + "Algorithm Identifier ('"
                        + algorithmId.getAlgorithm().getName()
                        + "') are not supported", e);
            }

            // The signature covers the to-be-signed bytes; a false verify throws an empty
            // exception that the catch turns into the "signature failed" message.
            signature.update(policyCert.getToBeSigned());
            if (!signature.verify(policyCert.getSignature())) {
                throw new CertificateException();
            }
        }
        catch (Exception e) {
            throw new CertificateException(
                "Verification of policy certificate signature failed: "
                    + e.getMessage());
        }

        return true;
    }

    public X509Certificate getCaCertificate(boolean updateCaIfKeyChanged) {
        // Check cache if requested
        if (updateCaIfKeyChanged) {
            // Example: with the last check at 10:00, a call at 10:30 returns the cached
            // certificate and one at 11:05 checks again. The time is stamped before the work, so a
            // failed check also waits an hour.
            long currentTime = System.currentTimeMillis();

            // Note: don't recheck if we have not reached our refresh interval
            if (currentTime - caCheckTime < CA_REFRESH_INTERVAL_MILLIS) {
                return caCertificate;
            }
            caCheckTime = currentTime;

            PolicyCertificate mainPolicyCert;

            try {
                // Fetch the main policy certificate, ignore any failures
                mainPolicyCert = loadMainPolicy(caCertificate);
            }
            catch (Exception e) {
                return caCertificate;
            }

            X509Certificate latestCA = null;
            try {
                LOG.trace("Checking for latest CA cert");
                // A null main policy or a directory failure yields null here, which keeps the
                // current certificate.
                latestCA = findUpdatedCaCertificate(mainPolicyCert, caCertificate, rootCaCertificate != null, true);
            }
            catch (CertificateException e) {
                LOG.trace(
                    "Error retrieving latest CA cert, continuing");
            }

            // If an updated CA cert exists, validate it
            if (latestCA != null) {
                LOG.trace("CA certificate has been updated, validating.");
                String issuerDn = caCertificate.getSubjectDN().getName();

                // Only a certificate that chains to the root of trust replaces the current one;
                // otherwise the old certificate is returned.
                if (validateCaUpdate(
                    issuerDn,
                    latestCA,
                    rootCaCertificate == null))
                {
                    caCertificate = latestCA;

                    // Now try and update the policy certificate
                    LOG.trace(
                        "New CA certificate is valid, updating policy certificates.");
                    try {
                        // Policies are reloaded against the new CA; their failures are ignored, so
                        // the new certificate is returned even when the refresh stops partway.
                        refreshPolicies();
                    }
                    catch (CertificationRootException ce) {
                        // Ignored, we still got the cert
                    }
                    catch (CertificateException ce) {
                        // Ignored, we still got the cert
                    }
                }
            }
        }

        return caCertificate;
    }

    public X509Certificate getRootCaCertificate(boolean updateCaIfKeyChanged) {
        // Without a root of trust there is nothing to update.
        if (rootCaCertificate == null) {
            return null;
        }

        // Check cache if requested
        if (updateCaIfKeyChanged) {
            long currentTime = System.currentTimeMillis();

            // Note: don't recheck if we have not reached our refresh interval
            if (currentTime - rootCheckTime < CA_REFRESH_INTERVAL_MILLIS) {
                return rootCaCertificate;
            }
            // Uses a timer separate from the CA check, so both checks can run within the same
            // interval.
            rootCheckTime = currentTime;

            PolicyCertificate mainPolicyCert;

            try {
                // Fetch the main policy certificate, ignore any failures
                mainPolicyCert = loadMainPolicy(rootCaCertificate);
            }
            catch (Exception e) {
                return rootCaCertificate;
            }

            X509Certificate latestCA = null;
            try {
                // searchForLink false means only a self-signed replacement root is accepted.
                latestCA = findUpdatedCaCertificate(mainPolicyCert, rootCaCertificate, false, true);
            }
            catch (CertificateException e) {
                LOG.trace(
                    "Error retrieving latest Root CA cert, continuing");
            }

            // If an updated CA cert exists, validate it
            if (latestCA != null) {
                LOG.trace("Root CA certificate has been updated, validating.");
                String issuerDn = rootCaCertificate.getSubjectDN().getName();

                // The DN check is always on for roots, so every certificate in the chain must have
                // the old root's subject as both subject and issuer.
                if (validateCaUpdate(issuerDn, latestCA, true)) {
                    rootCaCertificate = latestCA;
                }
            }
        }

        return rootCaCertificate;
    }

    /**
     * Retrieves and checks whether a new CA certificate exists after a CA key
     * update.
     * 
     * @param mainPolicyCert
     *            The main policy certificate for the CA (issuer).
     * @param caCertificate
     *            The CA (issuer) certificate.
     * @param searchForLink
     *            If true, a matching certificate that is not self-signed may
     *            also be returned
     * @param continueOnFailure
     *            If true, null is returned instead of throwing on failure
     * @return The new CA certificate, or null if the CA key was not updated.
     * @throws CertificateException
     *             Thrown if there was a problem searching for new CA cert
     */
    private X509Certificate findUpdatedCaCertificate(PolicyCertificate mainPolicyCert,
                                                     X509Certificate caCertificate,
                                                     boolean searchForLink,
                                                     boolean continueOnFailure)
        throws CertificateException
    {
        try {
            // A null policy is thrown into the catch below, where continueOnFailure decides
            // between returning null and rethrowing.
            if (mainPolicyCert == null) {
                throw new CertificateException(
                    "Failed to find the most recent CA certificate because no policy certificate was provided.");
            }

            Name issuerDN = (Name) caCertificate.getSubjectDN();

            // Change of CA key is detected by comparing SKI inside
            // the CA certificate and AKI inside the CA
            // policy certificate. if the keys match the CA key hasn't
            // been updated
            if (isIssuerKeyMatch(caCertificate, mainPolicyCert)) {
                // Matching key IDs, or a policy without an AKI, mean the CA key is unchanged.
                return null; // no update to the CA certificate
            }
            LOG.trace(" -- A CA key update occurred -- finding most recent CA certificate...");

            // CA key update occurred, locate the CA certificate in the
            // directory.
            return fetchCaCertificateFromDirectory(issuerDN, mainPolicyCert, caCertificate, searchForLink);
        }
        catch (CertificateException certEx) {
            LOG.trace("", certEx);
            if (continueOnFailure) {
                return null;
            }
            throw certEx;
        }
    }

    private PolicyCertificate loadMainPolicy(X509Certificate caCertificate)
        throws CertificateException
    {
        Name issuerDN = (Name) caCertificate.getSubjectDN();
        PolicyCertificate mainPolicyCert = null;
        try {
            // Store failures return null instead of throwing; callers treat a null policy as an
            // error or skip the check.
            mainPolicyCert = policyStore.getPolicyCertificate(issuerDN);
        }
        catch (Exception ex) {
            return null;
        }

        // Make sure the owner name of the main policy certificate matches
        // the DN of the CA certificate.
        if (!ownerMatches(mainPolicyCert, issuerDN)) {
            // A null policy from the store also fails ownerMatches and throws here.
            throw new CertificateException(
                "Owner name in main policy certificate does not match CA name");
        }
        return mainPolicyCert;
    }

    private
        X509Certificate
        fetchCaCertificateFromDirectory(Name issuerDN,
                                        PolicyCertificate mainPolicyCert,
                                        X509Certificate caCertificate,
                                        boolean searchForLink)
            throws CertificateException
    {
        // A null directory means offline, so no update can be found.
        LdapDirectory dir = user.getDirectory();
        if (dir == null) {
            throw new CertificateException(
                "Offline so cannot get the CA certificate that issued the policy certificate");
        }

        X509Certificate updatedCACert = null;

        try {
            // All values of the caCertificate attribute at the CA's DN are read.
            byte[][] cacertAttr = dir.getAttr(issuerDN.getRFC2253String(), "caCertificate");
            LOG.trace("Found " + cacertAttr.length
                + " certificates at " + issuerDN.getName()
                + " with attribute caCertificates");

            X509Certificate[] cacerts = new X509Certificate[cacertAttr.length];
            for (int i = 0; i < cacertAttr.length; i++) {
                // Every parsed certificate goes into the shared graph, including those not chosen,
                // so validateCaUpdate can later find link certificates among them.
                cacerts[i] = new X509Certificate(cacertAttr[i]);

                // Add cert to graph
                CertificateGraph.Graph().addCertificate(cacerts[i]);
            }

            // Locate the CA certificate pointed to by policy certificate
            for (int i = 0; i < cacertAttr.length; i++) {
                // The first certificate whose SKI matches the policy's AKI wins; unless
                // searchForLink is set it must also be self-signed.
                if (isIssuerKeyMatch(cacerts[i], mainPolicyCert)) {
                    if (searchForLink || cacerts[i].isSelfSigned()) {
                        updatedCACert = cacerts[i];
                        break;
                    }
                }
            }

            // The replacement must name the same issuer as the current CA certificate. When no
            // candidate matched, updatedCACert is null here, and the catch below reports the
            // resulting exception as a missing CA certificate.
            if (!updatedCACert.getIssuerDN().getName().equals(
                caCertificate.getIssuerDN().getName()))
            {
                throw new CertificateException(
                    "Issuers of updated CA certificate and current CA certificate are different !");
            }
        }
        catch (Exception ex) {
            throw new CertificateException(
                "The Directory did not provide a CA certificate for this policy certificate"
                    + ex.toString());
        }

        return updatedCACert;
    }

    /**
     * Validate that we can chain a new CA certificate back to the client's
     * root of trust.
     * 
     * @param originalRootDn
     *            The DN that every certificate of the chain must have as
     *            subject and issuer when searchForLink is true
     * @param updatedCACert
     *            The CA certificate to validate. If it is self-signed, a link
     *            certificate with the same public key is validated instead
     *            when one is found in the certificate graph.
     * @param searchForLink
     *            If true, the subject and issuer DNs of the validated chain
     *            are checked against originalRootDn.
     * @return True if the new CA certificate was successfully validated,
     *         otherwise false.
     */
    private boolean validateCaUpdate(String originalRootDn, 
                                     X509Certificate updatedCACert,
                                     boolean searchForLink)
    {
        X509Certificate linkCert = updatedCACert;

        // A self-signed new CA certificate is replaced for validation by a non-self-signed
        // certificate from the graph with the same subject and public key; if none is found, the
        // self-signed certificate itself is validated.
        if (updatedCACert != null && updatedCACert.isSelfSigned()) {
            LOG
                .trace("Searching for CA link certificate to perform CA update validation",
                    TraceLevel.BASIC);

            PublicKey m_publicKey = updatedCACert.getPublicKey();
            X509Certificate[] certs = CertificateGraph.Graph().findCerts(updatedCACert.getSubjectDN())
                .getCertificates();

            LOG.trace(
                "Found " + certs.length + " certificates with CA subject DN: "
                    + updatedCACert.getSubjectDN(), TraceLevel.FINEST);

            // Look for a certificate that is not self signed and has the
            // public key that we have from the CA update
            LOG
                .trace(
                    "Searching for link certificate that contains the same CA public key : "
                        + updatedCACert.getSubjectDN(), TraceLevel.FINEST);

            for (int i = 0; i < certs.length; i++) {
                if (m_publicKey.equals(certs[i].getPublicKey())) {
                    LOG
                        .trace(
                            "Found matching public key, checking to see if it is a link certificate (not self signed)", TraceLevel.FINEST);

                    if (!certs[i].isSelfSigned()) {
                        linkCert = certs[i];
                        LOG.trace("Found link certificate with serial '"
                            + certs[i].getSerialNumber()
                            + "' for updated CA", TraceLevel.BASIC);
                        break;
                    }

                    LOG.trace("Certificate with serial '" + certs[i].getSerialNumber() + "' is not a link certificate (it is self signed)", TraceLevel.FINEST);
                }
            }
        }

        CertVerifier verifier = null;
        // Revocation data is bound to the user before validation when present, and a validation
        // config from the user settings is applied to the verifier.
        UserRevocationInfo ri = user.getUserConfigSettings().getRevocationInfo();
        ValidationConfig vc = user.getUserConfigSettings().getValidationConfig();
        
        if (ri != null) {
            ri.setKeyAndCertContainer(user);
        }
        
        // With a root of trust, the old CA certificate is added to the graph so it can serve as an
        // intermediate; without one, the old CA certificate itself is the root.
        if (rootCaCertificate != null) {
            // use the root of trust as the root of the chain
            verifier = new CertVerifier(rootCaCertificate, user.getDirectory(),
                null,
                ri);
            // Add the old ca cert to the cache so it can be used when
            // validating the updated cert
            CertificateGraph.Graph().addCertificate(caCertificate);
        }
        else {
            // we must use the old CA certificate
            verifier = new CertVerifier(caCertificate, user.getDirectory(),
                null,
                ri);
        }
        if (vc != null) {
            verifier.setValidationConfig(vc);
        }

        X509Certificate[] caChain = null;

        LOG.trace(
            "Validating certificate with serial number "
                + updatedCACert.getSerialNumber()
                + " starting from root of trust "
                + verifier.getRootOfTrust().getSerialNumber());

        try {
            // Any validation failure rejects the update.
            caChain = verifier.validate(linkCert);
        }
        catch (Exception e) {
            return false;
        }

        // validate every certificate in the chain has originalRootDn as
        // subject and issuer DN
        if (searchForLink) {
            // Walks the chain from last to first; every certificate must have the original DN
            // string as both subject and issuer, so a chain through any other authority is
            // rejected.
            for (int i = caChain.length; i > 0;) {
                i--;
                if (!caChain[i].getSubjectDN().getName().equals(
                    originalRootDn))
                {
                    return false;
                }
                if (!caChain[i].getIssuerDN().getName().equals(
                    originalRootDn))
                {
                    return false;
                }
            }
        }

        LOG.trace("Validated most recent CA key");

        return true;
    }

    /**
     * getCertificates
     * 
     * @return IniFile of the policy certificate store, or null if there is no
     *         policy certificate store.
     */
    public IniFile getCertificates() {
        // Null after the no-argument or PKIX-CMP constructor, or after clear.
        if (policyStore == null) {
            return null;
        }
        return policyStore.getIniFile();
    }

    public void updateUserPolicyCertCache(User user) {
        // Creates and attaches an empty cache to the user when none exists.
        IniFile targetCache = user.getPolicyCertificate();
        if (targetCache == null) {
            targetCache = new IniFile();
            user.setPolicyCertificate(targetCache);
        }

        // Only write back certificates that are valid.
        if (mainPolicy != null && mainPolicyValid) {
            // Only validated policies are written, so an overridden role policy never reaches the
            // cache.
            PolicyCertificateStore.writeCertificate(mainPolicy, targetCache);
        }
        if (clientPolicy != null && clientPolicyValid) {
            PolicyCertificateStore.writeCertificate(clientPolicy, targetCache);
        }
    }

    @Override
    public String toString() {
        StringBuffer text = new StringBuffer();

        if (mainPolicy != null) {
            text.append("Main policy certificate:\n" + mainPolicy.toString()
                + "\n");
        }

        Collection collection = null;
        Map roleMap = null;
        // A role map decode failure ends the text early, skipping search bases, the role policy,
        // the summary and the password rules.
        try {
            roleMap = getRoleMap();
            collection = roleMap.values();
        }
        catch (CodingException ce) {
            text.append("\nFailed while accessing the Role Map: "
                + ce.toString());
            return text.toString();
        }

        Iterator iterator = collection.iterator();
        text.append("Roles: " + collection.size() + "\n");
        // The index follows the map's iteration order, not the role number; each line shows the
        // role's default policy DN.
        for (int i = 0; iterator.hasNext(); i++) {
            CMPConfig cmpConfig = (CMPConfig) iterator.next();
            Name name = cmpConfig.getDefaultPolicyDN();
            text.append("Role: " + i + ": " + name.getName() + "\n");
        }
        text.append("\n");

        List searchBaseList = getSearchBaseList();
        text.append("SearchBases: " + searchBaseList.size() + "\n");
        iterator = searchBaseList.iterator();
        for (int i = 0; iterator.hasNext(); i++) {
            SearchBase searchBase = (SearchBase) iterator.next();
            Name name = searchBase.getName();
            String friendlyName = searchBase.getFriendlyName();
            text.append("SearchBase: " + i + ": " + name.getName()
                + " " + friendlyName + "\n");
        }
        text.append("\n");

        if (clientPolicy != null) {
            text.append("Client settings policy certificate:\n"
                + clientPolicy.toString() + "\n");
        }

        // The summary stops at the first getter that throws; the password rules are appended after
        // it either way.
        text.append(buildSettingsSummary());
        try {
            PasswordRuleTester tester = getPasswordRuleTester();
            text.append(tester.toString());
        }
        catch (CertificateException cfe) {
            text.append("\nFailed while accessing the Password Tester: "
                + cfe.toString());
        }
        return text.toString();
    }

    /**
     * Lines are appended in order until a getter throws, and the partial buffer is returned.
     */
    private StringBuffer buildSettingsSummary() {
        StringBuffer sb = new StringBuffer();
        try {
            sb.append("authority version: " + this.getCAVersion() + "\n");
            sb.append("key backup allowed: " + this.getKeyBackupAllowed()
                + "\n");
            sb
                .append("client PKIX type: " + this.getClientNKeyType()
                    + "\n");

            List algorithms = getAllowedEncryptionAlgorithms();
            sb.append("allowed encryption algorithms: "
                + algorithms.toString() + "\n");

            algorithms = getAllowedHashAlgorithms();
            if (algorithms != null) {
                sb.append("allowed hash algorithms: " + algorithms.toString()
                    + "\n");
            }

            sb.append("enforce token use: " + getEnforceTokenUse() + "\n");
            sb.append("message of the day: " + getMessageOfTheDay() + "\n");
            sb.append("application flags: " + this.getApplicationFlags()
                + "\n");
            sb.append("signing key type: " + this.getSigningKeyType() + "\n");
            sb.append("encryption key type: " + this.getEncryptionKeyType()
                + "\n");
            sb.append("acceptable policy oids: "
                + getAcceptablePolicyOids().toString() + "\n");
            sb.append("business control flags: "
                + getBusinessControlFlags().toString() + "\n");
            sb.append("policy certificate default lifetime: "
                + getPolicyCertificateLifeTime() + " days" + "\n");

            sb.append("DN encodings: " + getDNencoding() + "\n");
            sb.append("directory consistency checking: "
                + getDirectoryConsistencyChecking() + "\n");
        }
        catch (Exception fault) {
            // ignore
        }
        return sb;
    }

    public User getUser() {
        return this.user;
    }

    /***************************************************************************
     * Make sure the hash algorithm used by the supplied signature algorithm is
     * allowed.
     * 
     * @param id
     *            The algorithm to check.
     * @exception DisallowedAlgorithmException
     *                If the algorithm is not allowed.
     *  
     */
    private void assertAllowedSignatureAlgorithm(AlgorithmID id)
        throws DisallowedAlgorithmException
    {
        // A null algorithm has nothing to check.
        if (id == null) {
            return;
        }

        // For RSA-PSS the hash comes from the parameters; when they are missing or of another
        // type, the plain sha digest ID is checked instead.
        if (id.equalOIDs(AlgorithmID.SignatureAlgs.id_RSASAA_PSS)) {
            RsaPssParameterSpec params = null;
            try {
                params = ((RsaPssParameterSpec) id
                    .getAlgorithmParameterSpec());
            }
            catch (ClassCastException ioe) {
            }
            catch (InvalidAlgorithmParameterException ioe) {
            }

            if (params == null) {
                assertAllowedHashAlgorithm(AlgorithmID.MessageDigestAlgs.sha);
            }
            else {
                assertAllowedHashAlgorithm(params.getHashAlgorithm());
            }
        }
        else {
            // Other algorithms map to their digest; an unmapped one gives null, which
            // isAllowedHashAlgorithm accepts.
            AlgorithmID hashAlgorithm = (AlgorithmID) SIGNATURE_DIGEST_MAP
                .get(id.getAlgorithm());

            try {
                // A rejection is rethrown with both the signature and hash names and the original
                // exception as cause.
                assertAllowedHashAlgorithm(hashAlgorithm);
            }
            catch (DisallowedAlgorithmException ex) {
                throw new DisallowedAlgorithmException(
                    "An attempt was made to use the '"
                        + id.toMessageString()
                        + "' signature algorithm, but this signature algorithm requires usage"
                        + " of the '" + hashAlgorithm.toMessageString()
                        + "' hash algorithm which is not allowed according to the user's client"
                        + " policy settings", ex);
            }
        }
    }

    /**
     * Make sure the supplied algorithm is allowed.
     * 
     * @param id
     *            The algorithm to check.
     * @exception DisallowedAlgorithmException
     *                If the algorithm is not allowed.
     */
    public void assertAllowedHashAlgorithm(AlgorithmID id)
        throws DisallowedAlgorithmException
    {
        // The set is loaded during this check if needed, so hashAlgorithmList is filled before the
        // message uses it.
        if (isAllowedHashAlgorithm(id)) {
            return;
        }

        throw new DisallowedAlgorithmException(
            "An attempt was made to use the '"
                + id.toMessageString()
                + "' hash algorithm, but this hash algorithm is not allowed according to the user's"
                + " client policy settings - " + hashAlgorithmList);
    }

    /**
     * Make sure the supplied algorithm is allowed.
     * 
     * @param id
     *            The algorithm to check.
     * @exception DisallowedAlgorithmException
     *                If the algorithm is not allowed.
     */
    public void
        assertAllowedHashAlgorithm(iaik.asn1.structures.AlgorithmID id)
            throws DisallowedAlgorithmException
    {
        // Overload for the ASN.1 library's AlgorithmID type; same check, with the algorithm named
        // through getName.
        if (isAllowedHashAlgorithm(id)) {
            return;
        }

        throw new DisallowedAlgorithmException(
            "An attempt was made to use the '" + id.getName()
                + "' hash algorithm, but this hash algorithm is not allowed according to the user's"
                + " client policy settings - " + hashAlgorithmList);
    }

    /**
     * A null algorithm is allowed.
     */
    public boolean isAllowedHashAlgorithm(AlgorithmID algorithm) {
        if (algorithm == null) {
            return true;
        }
        return isHashAllowed(algorithm.getAlgorithm());
    }

    public boolean isAllowedHashAlgorithm(
                                          iaik.asn1.structures.AlgorithmID algorithm)
    {
        if (algorithm == null) {
            return true;
        }
        return isHashAllowed(algorithm.getAlgorithm());
    }

    /**
     * Checks the digest OID's dotted string against the set, unless the policy allows "ALL".
     */
    private boolean isHashAllowed(ObjectID id) {
        if (id == null) {
            return true; // Allow null
        }
        // hashAlgorithmNames doubles as the loaded marker; both fields are nulled together
        // whenever the policy changes.
        if (hashAlgorithmNames == null) {
            loadHashAlgorithmSet();
        }

        if (allowedHashAlgorithms.contains("ALL")) {
            return true;
        }
        if (allowedHashAlgorithms.contains(id.getID())) {
            return true;
        }
        return false;
    }

    /***************************************************************************
     * Figure out what the allowed hash algorithms are and put them into a
     * convenient form.
     */
    private void loadHashAlgorithmSet() {
        // An absent attribute yields ["ALL"] and so allows every hash.
        SEQUENCE hashAlgorithms = clientPolicy.getSequence(PolicyCertificate.HASH_ALGS_ATTR, DEFAULT_ALLOWED_ALGORITHMS);

        hashAlgorithmNames = new LinkedList();
        allowedHashAlgorithms = new HashSet();
        for (int i = 0, size = hashAlgorithms.countComponents(); i < size; i++) {
            String name = (String) ((UTF8String) hashAlgorithms.getComponentAt(i))
                .getValue();
            hashAlgorithmNames.add(name);
            // Names are upper-cased so the matching below ignores case; the original spellings go
            // to hashAlgorithmNames.
            allowedHashAlgorithms.add(name.toUpperCase());
        }
        hashAlgorithmNames = Collections.unmodifiableList(hashAlgorithmNames);
        hashAlgorithmList = hashAlgorithmNames.toString();

        // Known names are replaced by their digest OID strings. Example: a policy listing
        // "sha-256" becomes "SHA-256", is removed, and the SHA-256 OID string is added, which
        // isHashAllowed then matches. Unknown names stay as upper-case text and match no OID.
        if (allowedHashAlgorithms.remove("MD2")) {
            allowedHashAlgorithms
                .add(AlgorithmID.MessageDigestAlgs.md2.getAlgorithm().getID());
        }
        if (allowedHashAlgorithms.remove("MD5")) {
            allowedHashAlgorithms
                .add(AlgorithmID.MessageDigestAlgs.md5.getAlgorithm().getID());
        }
        // Any of these SHA-1 spellings allows both the id_sha1 and the sha digest OIDs.
        if (allowedHashAlgorithms.remove("SHA")
                || allowedHashAlgorithms.remove("SHA1")
                || allowedHashAlgorithms.remove("SHA-1")) {
            allowedHashAlgorithms.add(AlgorithmID.MessageDigestAlgs.id_sha1
                .getAlgorithm().getID());
            allowedHashAlgorithms
                .add(AlgorithmID.MessageDigestAlgs.sha.getAlgorithm()
                    .getID());
        }
        if (allowedHashAlgorithms.remove("SHA256")
                || allowedHashAlgorithms.remove("SHA-256")) {
            allowedHashAlgorithms
                .add(AlgorithmID.MessageDigestAlgs.id_sha256.getAlgorithm()
                    .getID());
        }
        if (allowedHashAlgorithms.remove("SHA384")
                || allowedHashAlgorithms.remove("SHA-384")) {
            allowedHashAlgorithms
                .add(AlgorithmID.MessageDigestAlgs.id_sha384.getAlgorithm()
                    .getID());
        }
        if (allowedHashAlgorithms.remove("SHA512")
                || allowedHashAlgorithms.remove("SHA-512")) {
            allowedHashAlgorithms
                .add(AlgorithmID.MessageDigestAlgs.id_sha512.getAlgorithm()
                    .getID());
        }
    }
    
    public byte[] getEncodedRolePolicyCert() {
        // Null when there is no role policy; otherwise the role policy's encoding.
        return clientPolicy == null? null : clientPolicy.getEncoded();
    }
}
