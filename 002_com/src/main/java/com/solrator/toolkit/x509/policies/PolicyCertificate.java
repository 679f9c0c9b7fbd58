package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.x509.extensions.AuthorityKeyIdentifier;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A policy certificate: settings a CA signs for its users, as attributes of an owner (the CA for
 * the main policy, a role for a client settings policy). It is read as
 * <pre>
 * PolicyCertificate ::= SEQUENCE {
 *   toBeSigned         SEQUENCE {
 *     version          INTEGER OPTIONAL,   -- 1; present in the version 2 format only
 *     owner            Name,
 *     issuer           Name,
 *     validity         SEQUENCE { notBefore GeneralizedTime, notAfter GeneralizedTime },
 *     attributes       SEQUENCE OF Attribute,
 *     authorityKeyId   [0] EXPLICIT AuthorityKeyIdentifier OPTIONAL },  -- as the X.509 extension
 *   signatureAlgorithm AlgorithmIdentifier,
 *   signature          BIT STRING }
 * </pre>
 * Each setting is the first value of an attribute named by one of the object identifiers below
 * (under the 2.16.840.1.114027 arc); a missing setting gives the caller's default.
 */
public abstract class PolicyCertificate {

    private static final String ARC = "2.16.840.1.114027.30.";

    /** The role of a user, an attribute of the subject directory attributes of its certificate. */
    public static final ObjectID ROLE_ATTRIBUTE_OID = oid(1, "entrustRoleAttribute");

    /** The role map of the main policy: SEQUENCE OF SEQUENCE { role INTEGER, policyMap SEQUENCE, defaultPolicyDN Name }. */
    static final ObjectID ROLE_MAP_ATTR = oid(2, "entrustRoleMap");

    /** The password rules: SEQUENCE OF SEQUENCE { role INTEGER, rules SEQUENCE }. */
    static final ObjectID PASSWORD_RULES_ATTR = oid(3, "entrustPasswordRules");

    /** The directory search bases: SEQUENCE OF SEQUENCE { base Name, friendlyName IA5String }. */
    static final ObjectID SEARCH_BASES_ATTR = oid(4, "entrustSearchBases");

    /** Key backup: SEQUENCE { ..., ..., flags BIT STRING }. */
    static final ObjectID KEY_BACKUP_ATTR = oid(5, "entrustKeyBackup");

    public static final ObjectID ACCEPTABLE_POLICIES_ATTR = oid(10, "entrustAcceptablePolicies");
    public static final ObjectID ALLOW_SERVER_LOGIN_ATTR = oid(11, "entrustAllowServerLogin");
    public static final ObjectID ALL_EXPORTABLE_ATTR = oid(12, "entrustAllExportable");
    public static final ObjectID APPLICATION_FLAGS_ATTR = oid(13, "entrustApplicationFlags");
    public static final ObjectID BUSINESS_CONTROL_FLAGS_ATTR = oid(14, "entrustBusinessControlFlags");
    public static final ObjectID CAPI_FLAGS_ATTR = oid(15, "entrustCapiFlags");
    public static final ObjectID CLIENT_KEY_TYPE_ATTR = oid(16, "entrustClientKeyType");
    public static final ObjectID CRL_GRACE_PERIOD_ATTR = oid(17, "entrustCRLGracePeriod");
    public static final ObjectID DIRECTORY_CONSISTENCY_ATTR = oid(18, "entrustDirectoryConsistency");
    public static final ObjectID DN_ENCODINGS_ATTR = oid(19, "entrustDNEncodings");
    public static final ObjectID ENCRYPTION_ALGS_ATTR = oid(20, "entrustEncryptionAlgs");
    public static final ObjectID ENCRYPTION_KEY_TYPE_ATTR = oid(21, "entrustEncryptionKeyType");
    public static final ObjectID ENFORCE_IDENTITY_USE_ATTR = oid(22, "entrustEnforceIdentityUse");
    public static final ObjectID FEATURE_LIST_ATTR = oid(23, "entrustFeatureList");
    public static final ObjectID HASH_ALGS_ATTR = oid(24, "entrustHashAlgs");
    public static final ObjectID HTTP_PROXY_ATTR = oid(25, "entrustHttpProxy");
    public static final ObjectID LIFETIME_ATTR = oid(26, "entrustPolicyLifetime");
    public static final ObjectID MESSAGE_OF_THE_DAY_ATTR = oid(27, "entrustMessageOfTheDay");
    public static final ObjectID OFFLINE_PROFILE_USE_ATTR = oid(28, "entrustOfflineProfileUse");
    public static final ObjectID PERMIT_P12_EXPORT_ATTR = oid(29, "entrustPermitP12Export");
    public static final ObjectID PKCS12_MIN_HASH_ATTR = oid(30, "entrustPKCS12MinHash");
    public static final ObjectID PROFILE_PROTECTION_ATTR = oid(31, "entrustProfileProtection");
    public static final ObjectID PROTECT_KEY_TRANSFER_ATTR = oid(32, "entrustProtectKeyTransfer");
    public static final ObjectID PROTOCOL_SIGNING_ATTR = oid(33, "entrustProtocolSigningAlgs");
    public static final ObjectID PROTOCOL_SYMM_ENC_ATTR = oid(34, "entrustProtocolSymmEncAlgs");
    public static final ObjectID PUBLIC_TOKEN_CERTS_ATTR = oid(35, "entrustPublicTokenCerts");
    public static final ObjectID ROAMING_FLAGS_ATTR = oid(36, "entrustRoamingFlags");
    public static final ObjectID SIGNING_KEY_TYPE_ATTR = oid(37, "entrustSigningKeyType");
    public static final ObjectID SKIP_RL_CHECK_ATTR = oid(38, "entrustSkipRLCheck");
    public static final ObjectID SUPPRESS_AUTHORITY_REVOCATION_ATTR = oid(39, "entrustSuppressAuthorityRevocation");
    public static final ObjectID USER_ENC_KEY_ALG_ATTR = oid(40, "entrustUserEncKeyAlg");
    public static final ObjectID XCERT_CACHE_ATTR = oid(41, "entrustXCertCache");

    /** The feature of the feature list saying profiles are written in version 2. */
    public static final ObjectID FEATURE_V2_PROFILE = oid(100, "entrustFeatureV2Profile");

    private static ObjectID oid(int n, String name) {
        return new ObjectID(ARC + n, name);
    }

    private ASN1Object encoded;
    private byte[] toBeSigned;
    private Name owner;
    private Name issuer;
    private Date notBefore;
    private Date notAfter;
    private final List attributes = new ArrayList();
    private AuthorityKeyIdentifier authorityKeyIdentifier;
    private AlgorithmID signatureAlgorithm;
    private byte[] signature;

    /** A policy certificate without contents (see OverridePolicyCertificate). */
    PolicyCertificate() {
    }

    /**
     * Decodes a policy certificate.
     *
     * @param versioned whether the toBeSigned part starts with the version (format 2).
     * @exception CodingException when the structure is not of that format.
     */
    PolicyCertificate(ASN1Object obj, boolean versioned) throws CodingException {
        try {
            ASN1Object tbs = obj.getComponentAt(0);
            int i = 0;
            boolean hasVersion = tbs.getComponentAt(0) instanceof INTEGER;
            if (hasVersion != versioned) {
                throw new CodingException(versioned ? "version 2 policy certificate expected" : "version 1 policy certificate expected");
            }
            if (versioned) {
                i++;
            }
            owner = new Name(tbs.getComponentAt(i++));
            issuer = new Name(tbs.getComponentAt(i++));
            ASN1Object validity = tbs.getComponentAt(i++);
            notBefore = DerUtil.date(validity.getComponentAt(0));
            notAfter = DerUtil.date(validity.getComponentAt(1));
            ASN1Object attrs = tbs.getComponentAt(i++);
            for (int j = 0; j < attrs.countComponents(); j++) {
                attributes.add(new Attribute(attrs.getComponentAt(j)));
            }
            if (i < tbs.countComponents() && tbs.getComponentAt(i) instanceof CON_SPEC) {
                authorityKeyIdentifier = new AuthorityKeyIdentifier();
                authorityKeyIdentifier.init((ASN1Object) ((CON_SPEC) tbs.getComponentAt(i)).getValue());
            }
            toBeSigned = DerCoder.encode(tbs);
            signatureAlgorithm = new AlgorithmID(obj.getComponentAt(1));
            signature = DerUtil.bits(obj.getComponentAt(2));
            encoded = obj;
        } catch (CodingException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new CodingException("Invalid policy certificate: " + e);
        }
    }

    /** @return the attribute with the given type, or null. */
    public Attribute getAttribute(ObjectID type) {
        for (int i = 0; i < attributes.size(); i++) {
            Attribute a = (Attribute) attributes.get(i);
            if (a.getType().equals(type)) {
                return a;
            }
        }
        return null;
    }

    // The first value of an attribute, or null.
    private ASN1Object first(ObjectID type) {
        Attribute a = getAttribute(type);
        ASN1Object[] values = a == null ? null : a.getValue();
        return values == null || values.length == 0 ? null : values[0];
    }

    public BIT_STRING getBitString(ObjectID type, BIT_STRING defaultValue) {
        ASN1Object v = first(type);
        return v instanceof BIT_STRING ? (BIT_STRING) v : defaultValue;
    }

    public SEQUENCE getSequence(ObjectID type, SEQUENCE defaultValue) {
        ASN1Object v = first(type);
        return v instanceof SEQUENCE ? (SEQUENCE) v : defaultValue;
    }

    public int getInt(ObjectID type, int defaultValue) {
        ASN1Object v = first(type);
        return v instanceof INTEGER ? ((BigInteger) v.getValue()).intValue() : defaultValue;
    }

    /** A BOOLEAN setting. */
    public boolean getBoolean(ObjectID type, boolean defaultValue) {
        ASN1Object v = first(type);
        try {
            return v == null ? defaultValue : DerUtil.booleanValue(v);
        } catch (CodingException e) {
            return defaultValue;
        }
    }

    /** A text setting: a UTF8String, another string type, or an OCTET STRING of ASCII. */
    public String getString(ObjectID type, String defaultValue) {
        ASN1Object v = first(type);
        if (v == null) {
            return defaultValue;
        }
        if (v instanceof UTF8String) {
            return (String) v.getValue();
        }
        if (v instanceof OCTET_STRING) {
            return new String((byte[]) v.getValue(), java.nio.charset.StandardCharsets.US_ASCII);
        }
        try {
            return DerUtil.string(v);
        } catch (CodingException e) {
            return defaultValue;
        }
    }

    /**
     * The password rules (SEQUENCE { INTEGER, INTEGER, INTEGER, INTEGER, BIT STRING }) for a role;
     * role -1 (no role) gives the first rules listed.
     *
     * @return the rules, or null when the certificate has none for the role.
     */
    public SEQUENCE getSequenceForRole(int role) {
        SEQUENCE all = getSequence(PASSWORD_RULES_ATTR, null);
        for (int i = 0; all != null && i < all.countComponents(); i++) {
            ASN1Object entry = all.getComponentAt(i);
            int r = ((BigInteger) entry.getComponentAt(0).getValue()).intValue();
            if (role == -1 || r == role) {
                return (SEQUENCE) entry.getComponentAt(1);
            }
        }
        return null;
    }

    /**
     * @return the values of the role map attribute, or null when there is none.
     * @exception CodingException when the attribute has no value.
     */
    public ASN1Object[] getRoleMapValues() throws CodingException {
        Attribute a = getAttribute(ROLE_MAP_ATTR);
        if (a == null) {
            return null;
        }
        if (a.getValue() == null || a.getValue().length == 0) {
            throw new CodingException("The role map has no value");
        }
        return a.getValue();
    }

    /** @return the directory search bases, or null. */
    public SEQUENCE getSearchBases() {
        return getSequence(SEARCH_BASES_ATTR, null);
    }

    /** @return the key backup attribute, or null. */
    public Attribute getKeyBackupAttribute() throws CodingException {
        return getAttribute(KEY_BACKUP_ATTR);
    }

    /** The attributes, for OverridePolicyCertificate. */
    List getAttributes() {
        return attributes;
    }

    public Name getOwnerName() {
        return owner;
    }

    public Name getIssuerName() {
        return issuer;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public AuthorityKeyIdentifier getAuthorityKeyIdentifier() {
        return authorityKeyIdentifier;
    }

    public AlgorithmID getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    /** @return the DER encoding of the signed part. */
    public byte[] getToBeSigned() {
        return toBeSigned;
    }

    public byte[] getSignature() {
        return signature;
    }

    /** @return the DER encoding of the certificate, or null for one made here. */
    public byte[] getEncoded() {
        return encoded == null ? null : DerCoder.encode(encoded);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("owner: ").append(owner).append("\nissuer: ").append(issuer)
          .append("\nvalidity: ").append(notBefore).append(" - ").append(notAfter).append('\n');
        for (int i = 0; i < attributes.size(); i++) {
            sb.append(attributes.get(i)).append('\n');
        }
        return sb.toString();
    }
}
