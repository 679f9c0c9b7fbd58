package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * The protocol capabilities of the CA, a general message response value.
 *
 * <pre>
 * EntrustCapabilities ::= BIT STRING {
 *     proofOfRA        (0),   -- administrator (RA) authenticated requests
 *     proofOfRASigned  (1) }  -- the same for signed requests
 * </pre>
 */
public class EntrustCapabilities {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.10", "entrustCapabilities");

    private final byte[] bits;

    public EntrustCapabilities(ASN1Object obj) throws CodingException {
        bits = DerUtil.bits(obj);
    }

    private boolean isSet(int bit) {
        return bit / 8 < bits.length && (bits[bit / 8] & (0x80 >>> (bit % 8))) != 0;
    }

    public boolean isEntrustProofOfRASupported() {
        return isSet(0);
    }

    public boolean isEntrustProofOfRASignedSupported() {
        return isSet(1);
    }
}
