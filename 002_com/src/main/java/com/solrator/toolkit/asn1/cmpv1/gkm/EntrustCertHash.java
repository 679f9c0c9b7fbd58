package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * The hash of a certificate the client decrypted, with the ID of the request it answered.
 *
 * <pre>
 * EntrustCertHash ::= SEQUENCE {
 *     certHash   OCTET STRING,
 *     certReqId  INTEGER }
 * </pre>
 */
public class EntrustCertHash {

    private final byte[] hash;
    private final BigInteger certReqId;

    public EntrustCertHash(byte[] hash, BigInteger certReqId) {
        this.hash = hash;
        this.certReqId = certReqId;
    }

    ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new OCTET_STRING(hash));
        seq.addComponent(new INTEGER(certReqId));
        return seq;
    }
}
