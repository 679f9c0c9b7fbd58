package com.solrator.toolkit.asn1.cmpv1;

import com.solrator.toolkit.asn1.crmf.EncryptedValue;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

/**
 * A certificate, in plain text or encrypted.
 *
 * <pre>
 * CertOrEncCert ::= CHOICE {
 *     certificate    [0] Certificate,
 *     encryptedCert  [1] EncryptedValue }
 * </pre>
 */
public class CertOrEncCert {

    private final int type;
    private final Object value;

    public CertOrEncCert(ASN1Object obj) throws CodingException {
        type = DerUtil.tagOf(obj);
        if (type == 0) {
            value = DerUtil.certificate(DerUtil.untag(obj));
        } else if (type == 1) {
            value = new EncryptedValue(DerUtil.untag(obj));
        } else {
            throw new CodingException("CertOrEncCert: [0] or [1] expected");
        }
    }

    /** 0 for a certificate, 1 for an encrypted certificate. */
    public int getType() {
        return type;
    }

    /** The iaik.x509.X509Certificate (type 0) or the EncryptedValue (type 1). */
    public Object getValue() {
        return value;
    }
}
