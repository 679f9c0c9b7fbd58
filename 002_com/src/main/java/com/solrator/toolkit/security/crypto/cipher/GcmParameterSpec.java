package com.solrator.toolkit.security.crypto.cipher;

/**
 * The parameters of a block cipher in Galois/Counter Mode: the authentication tag length in bits
 * and the nonce (the JCA's GCMParameterSpec, under the toolkit's name).
 */
public class GcmParameterSpec extends javax.crypto.spec.GCMParameterSpec {

    public GcmParameterSpec(int tagLengthBits, byte[] nonce) {
        super(tagLengthBits, nonce);
    }
}
