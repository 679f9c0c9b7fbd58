package com.solrator.toolkit.asn1.crmf;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.SEQUENCE;

/**
 * A password-based MAC over a public key.
 *
 * <pre>
 * PKMACValue ::= SEQUENCE {
 *     algId  AlgorithmIdentifier,   -- id-PasswordBasedMac with its PBMParameter
 *     value  BIT STRING }
 * </pre>
 */
public class PKMACValue {

    private final AlgorithmID algId;
    private final byte[] value;

    public PKMACValue(AlgorithmID algId, byte[] value) {
        this.algId = algId;
        this.value = value;
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(algId.toASN1Object());
        seq.addComponent(new BIT_STRING(value, 0));
        return seq;
    }
}
