package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKey;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;

/**
 * An RSA key in an MS-CAPI key container; its modulus is read from the public half.
 */
final class CapiRsaPrivateKey extends CapiPrivateKey implements RSAKey {

    private final BigInteger modulus;

    CapiRsaPrivateKey(CryptKey cryptKey, PublicKey publicKey) {
        super(cryptKey);
        this.modulus = ((RSAPublicKey) publicKey).getModulus();
    }

    public BigInteger getModulus() {
        return modulus;
    }
}
