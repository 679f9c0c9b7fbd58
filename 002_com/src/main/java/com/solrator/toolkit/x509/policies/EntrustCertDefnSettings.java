package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;

import java.util.Date;

/**
 * The settings of one certificate definition of a certificate type (e.g. "Verification" or
 * "Encryption"): a policy certificate whose attributes (under 2.16.840.1.114027.31) name the
 * definition, the key usage and type, how the key is generated and backed up, and when the
 * certificate is updated.
 */
public class EntrustCertDefnSettings {

    private static final String ARC = "2.16.840.1.114027.31.";

    /** The key usage bits the CA puts in the certificates (BIT STRING), iaik ObjectID.EntrustCertDefn.keyUsagePolicy. */
    static final ObjectID KEY_USAGE_POLICY = new ObjectID(ARC + 1, "entrustCertDefnKeyUsagePolicy");
    /** The definition (EntrustCertInfoId). */
    static final ObjectID CERT_DEFN = new ObjectID(ARC + 2, "entrustCertDefn");
    /** "verification", "encryption" or another usage (UTF8String). */
    static final ObjectID KEY_USAGE = new ObjectID(ARC + 3, "entrustCertDefnKeyUsage");
    /** The key type, e.g. "RSA-2048" (UTF8String). */
    static final ObjectID KEY_TYPE = new ObjectID(ARC + 4, "entrustCertDefnKeyType");
    static final ObjectID KEY_BACKUP = new ObjectID(ARC + 5, "entrustCertDefnKeyBackup");
    static final ObjectID KEY_CLIENT_GEN = new ObjectID(ARC + 6, "entrustCertDefnKeyClientGen");
    static final ObjectID KEY_CSP = new ObjectID(ARC + 7, "entrustCertDefnKeyCSP");
    static final ObjectID KEY_CSP_EXPORT = new ObjectID(ARC + 8, "entrustCertDefnKeyCSPExport");
    static final ObjectID KEY_CSP_PROTECT = new ObjectID(ARC + 9, "entrustCertDefnKeyCSPProtect");
    /** The percentage of the key lifetime after which the certificate is updated (INTEGER). */
    static final ObjectID UPD_PERCENT = new ObjectID(ARC + 10, "entrustCertDefnUpdPercent");
    /** The date from which earlier certificates are updated (GeneralizedTime). */
    static final ObjectID UPD_DATE = new ObjectID(ARC + 11, "entrustCertDefnUpdDate");
    static final ObjectID UPD_DATE_ENABLED = new ObjectID(ARC + 12, "entrustCertDefnUpdDateEnabled");
    /** Whether keys of this definition may sign PKIX-CMP messages. */
    static final ObjectID CMP_SIGN_CMP = new ObjectID(ARC + 13, "entrustCertDefnCMPSignCMP");
    /** Whether only the latest key of this definition signs PKIX-CMP messages. */
    static final ObjectID CMP_LATEST_SIGN = new ObjectID(ARC + 14, "entrustCertDefnCMPLatestSign");
    /** Whether a verification key is made for smart-card logon (SCLO): then it is a key-exchange key in its CSP. */
    static final ObjectID KEY_CSP_FOR_SCLO = new ObjectID(ARC + 15, "entrustCertDefnKeyCSPForSCLO");

    private final PolicyCertificate policy;

    private final EntrustCertInfoId certDefn;

    /** @exception CodingException when the policy certificate names no certificate definition. */
    EntrustCertDefnSettings(PolicyCertificate policy) throws CodingException {
        this.policy = policy;
        Attribute a = policy.getAttribute(CERT_DEFN);
        if (a == null || a.getValue() == null || a.getValue().length == 0) {
            throw new CodingException("The certificate definition policy certificate names no definition");
        }
        this.certDefn = new EntrustCertInfoId(a.getValue()[0]);
    }

    /** @return the attribute of the definition's policy certificate, or null. */
    public Attribute getAttribute(ObjectID type) {
        return policy.getAttribute(type);
    }

    public EntrustCertInfoId getCertdefn() {
        return certDefn;
    }

    /** @return the DER encoding of the definition's policy certificate. */
    public byte[] getEncodedCertDefnPolicyCert() {
        return policy.getEncoded();
    }

    /** "verification", "encryption" or another usage; "verification" when the policy names none. */
    public String getKeyUsage() {
        return policy.getString(KEY_USAGE, "verification");
    }

    /** @return the key type name, or null when the policy leaves it to the client settings. */
    public String getKeyType() {
        return policy.getString(KEY_TYPE, null);
    }

    public String getKeyCSP() {
        return policy.getString(KEY_CSP, null);
    }

    public boolean isKeyBackup() {
        return policy.getBoolean(KEY_BACKUP, false);
    }

    public boolean isKeyClientGen() {
        return policy.getBoolean(KEY_CLIENT_GEN, true);
    }

    public boolean isKeyCSPExport() {
        return policy.getBoolean(KEY_CSP_EXPORT, false);
    }

    public boolean isKeyCSPProtect() {
        return policy.getBoolean(KEY_CSP_PROTECT, false);
    }

    public boolean isKeyCSPForSCLO() {
        return policy.getBoolean(KEY_CSP_FOR_SCLO, false);
    }

    /** The update percentage, 0 for the default rule. */
    public int getUpdPercent() {
        return policy.getInt(UPD_PERCENT, 0);
    }

    /** @return the forced update date, or null. */
    public Date getUpdDate() {
        Attribute a = policy.getAttribute(UPD_DATE);
        ASN1Object[] v = a == null ? null : a.getValue();
        try {
            return v == null || v.length == 0 ? null : com.solrator.toolkit.asn1.cmpv1.DerUtil.date(v[0]);
        } catch (CodingException e) {
            return null;
        }
    }

    public boolean isUpdDateEnabled() {
        return policy.getBoolean(UPD_DATE_ENABLED, false);
    }

    public boolean isCMPSignCMP() {
        return policy.getBoolean(CMP_SIGN_CMP, true);
    }

    public boolean isCMPLatestSign() {
        return policy.getBoolean(CMP_LATEST_SIGN, false);
    }

    public String toString() {
        return certDefn.toMessageString() + " (" + getKeyUsage() + ")";
    }
}
