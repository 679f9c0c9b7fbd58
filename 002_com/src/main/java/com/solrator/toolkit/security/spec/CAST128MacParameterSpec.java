package com.solrator.toolkit.security.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The parameters of a CAST-128 (CAST5) MAC: the key length in bits (RFC 2144 Parameters).
 */
public class CAST128MacParameterSpec implements AlgorithmParameterSpec {

    private final int keyLength;

    public CAST128MacParameterSpec(int keyLength) {
        this.keyLength = keyLength;
    }

    /** The key length in bits. */
    public int getKeyLength() {
        return keyLength;
    }
}
