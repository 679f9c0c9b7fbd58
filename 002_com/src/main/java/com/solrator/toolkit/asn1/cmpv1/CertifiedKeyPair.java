package com.solrator.toolkit.asn1.cmpv1;

import com.solrator.toolkit.asn1.crmf.EncryptedValue;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

/**
 * A certificate and, for a key made or kept by the CA, its private key.
 *
 * <pre>
 * CertifiedKeyPair ::= SEQUENCE {
 *     certOrEncCert    CertOrEncCert,
 *     privateKey       [0] EncryptedValue OPTIONAL,
 *     publicationInfo  [1] PKIPublicationInfo OPTIONAL }
 * </pre>
 */
public class CertifiedKeyPair {

    private final CertOrEncCert certOrEncCert;
    private EncryptedValue privateKey;

    public CertifiedKeyPair(ASN1Object obj) throws CodingException {
        if (obj.countComponents() < 1) {
            throw new CodingException("CertifiedKeyPair: certOrEncCert expected");
        }
        certOrEncCert = new CertOrEncCert(obj.getComponentAt(0));
        for (int i = 1; i < obj.countComponents(); i++) {
            if (DerUtil.tagOf(obj.getComponentAt(i)) == 0) {
                privateKey = new EncryptedValue(DerUtil.untag(obj.getComponentAt(i)));
            }
        }
    }

    public CertOrEncCert getCertOrEncCert() {
        return certOrEncCert;
    }

    /** The encrypted private key, or null when none was sent. */
    public EncryptedValue getPrivateKey() {
        return privateKey;
    }
}
