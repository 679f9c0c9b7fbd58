package com.solrator.toolkit.asn1.crmf;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;

/**
 * The proof that the requester holds the private key.
 *
 * <pre>
 * ProofOfPossession ::= CHOICE {
 *     raVerified       [0] NULL,           -- an RA checked it
 *     signature        [1] POPOSigningKey,
 *     keyEncipherment  [2] POPOPrivKey,
 *     keyAgreement     [3] POPOPrivKey }
 * </pre>
 * The tags are IMPLICIT.
 */
public class ProofOfPossession {

    private final int type;
    private final POPOSigningKey signature;

    /** Type 0 (raVerified, no value) or 1 (signature). */
    public ProofOfPossession(int type, POPOSigningKey signature) {
        if (type != 0 && (type != 1 || signature == null)) {
            throw new IllegalArgumentException("Proof of possession type " + type + " is not supported");
        }
        this.type = type;
        this.signature = signature;
    }

    ProofOfPossession(ASN1Object obj) throws CodingException {
        type = DerUtil.tagOf(obj);
        if (type == 0) {
            signature = null;
        } else if (type == 1) {
            signature = new POPOSigningKey(DerUtil.implicitSequence(obj));
        } else {
            throw new CodingException("ProofOfPossession: type " + type + " is not supported");
        }
    }

    /** 0 raVerified, 1 signature. */
    public int getType() {
        return type;
    }

    public ASN1Object toASN1Object() {
        return type == 0 ? DerUtil.implicit(0, new NULL()) : DerUtil.implicit(1, signature.toASN1Object());
    }
}
