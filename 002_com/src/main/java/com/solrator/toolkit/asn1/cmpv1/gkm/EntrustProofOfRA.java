package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * The administrator's (RA's) signature on a request, a general information value of the request
 * header.
 *
 * <pre>
 * EntrustProofOfRA ::= SEQUENCE {
 *     info       EntrustProofOfRAInfo,
 *     signAlg    AlgorithmIdentifier,
 *     signature  BIT STRING }   -- over the DER encoding of info
 * </pre>
 */
public class EntrustProofOfRA {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.22", "entrustProofOfRA");

    private final EntrustProofOfRAInfo info;
    private final AlgorithmID signAlg;
    private final byte[] signature;

    public EntrustProofOfRA(EntrustProofOfRAInfo info, AlgorithmID signAlg, byte[] signature) {
        this.info = info;
        this.signAlg = signAlg;
        this.signature = signature;
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(info.toASN1Object());
        seq.addComponent(signAlg.toASN1Object());
        seq.addComponent(new BIT_STRING(signature, 0));
        return seq;
    }
}
