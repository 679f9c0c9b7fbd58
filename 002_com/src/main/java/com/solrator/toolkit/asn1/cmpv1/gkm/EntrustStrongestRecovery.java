package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * The strongest key type among the user's keys kept for recovery (such as "RSA-2048"), which the
 * protocol encryption key must match; a general message response value.
 *
 * <pre>
 * EntrustStrongestRecovery ::= UTF8String
 * </pre>
 */
public class EntrustStrongestRecovery {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.17", "entrustStrongestRecovery");

    private final String keyType;

    public EntrustStrongestRecovery(ASN1Object obj) throws CodingException {
        keyType = DerUtil.string(obj);
    }

    /** The key type, as EntrustAsymKeyType names it. */
    public String getStrongestRecovery() {
        return keyType;
    }
}
