package com.solrator.toolkit.security.spec;

/**
 * The initialization vector of a block cipher mode (the JCA's IvParameterSpec, under the
 * toolkit's name).
 */
public class IvParameterSpec extends javax.crypto.spec.IvParameterSpec {

    public IvParameterSpec(byte[] iv) {
        super(iv);
    }
}
