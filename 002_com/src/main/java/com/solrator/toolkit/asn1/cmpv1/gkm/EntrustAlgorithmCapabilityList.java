package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.util.BinaryString;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.ObjectID;

/**
 * The algorithms the client supports, one bit per algorithm, a general information value of the
 * request header.
 *
 * <pre>
 * EntrustAlgorithmCapabilityList ::= BIT STRING
 * </pre>
 */
public class EntrustAlgorithmCapabilityList {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.6", "entrustAlgorithmCapabilityList");

    private final boolean[] bits;

    /** The bits are the characters of the string: '1' set, '0' clear, the first character bit 0. */
    public EntrustAlgorithmCapabilityList(BinaryString supported) {
        String s = supported.toString();
        bits = new boolean[s.length()];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = s.charAt(i) == '1';
        }
    }

    public ASN1Object toASN1Object() {
        return new BIT_STRING(bits);
    }
}
