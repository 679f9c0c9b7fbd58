package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;

/**
 * The position, among the CA protocol encryption certificates (the single one first, then the
 * list), of the certificate a value was encrypted for; held in an EncryptedValue's value hint.
 *
 * <pre>
 * EntrustCAProtEncPos ::= INTEGER
 * </pre>
 */
public class EntrustCAProtEncPos {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.9", "entrustCAProtEncPos");

    private final int position;

    public EntrustCAProtEncPos(int position) {
        this.position = position;
    }

    public ASN1Object toASN1Object() {
        return new INTEGER(position);
    }
}
