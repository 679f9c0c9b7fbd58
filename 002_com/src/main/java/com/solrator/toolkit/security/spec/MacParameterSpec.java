package com.solrator.toolkit.security.spec;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;

/**
 * The parameters of a block-cipher CBC MAC (such as the DES-EDE MAC of a PKIX-CMP password-based
 * MAC): the initialization vector, one zero block unless given. Encoded as an OCTET STRING, which
 * AlgorithmID.getAlgorithmParameterSpec reads back as an IvParameterSpec.
 */
public class MacParameterSpec extends IvParameterSpec {

    private static final int BLOCK_SIZE = 8;

    public MacParameterSpec() {
        super(new byte[BLOCK_SIZE]);
    }

    public ASN1Object toASN1Object() {
        return new OCTET_STRING(getIV());
    }
}
