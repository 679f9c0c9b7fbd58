package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * The user's certificate type, a general message response value.
 *
 * <pre>
 * EntrustCertType ::= EntrustCertInfoId
 * </pre>
 */
public class EntrustCertType {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.15", "entrustCertType");

    private final EntrustCertInfoId certType;

    public EntrustCertType(ASN1Object obj) throws CodingException {
        certType = new EntrustCertInfoId(obj);
    }

    @Override
    public String toString() {
        return certType.toMessageString();
    }
}
