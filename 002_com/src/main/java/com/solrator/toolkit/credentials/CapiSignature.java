/*
 * Signs with a key that stays in an MS-CAPI container. initKey accepts only a CapiPrivateKey; sign
 * then hands the input and the subclass's hash algorithm to CryptKey.sign. initKey must run before
 * sign, because key is null until then. SHA1withRSA and SHA256withRSA differ only in the algorithm
 * they pass to the constructor.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.HashAlgorithms;
import com.solrator.toolkit.exceptions.CapiException;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SignatureException;

/**
 * RSA signatures (PKCS#1 v1.5) made in MS-CAPI with the key of a CapiPrivateKey, which never
 * leaves its container.
 */
public abstract class CapiSignature extends DeviceSignature
{
    private final HashAlgorithms algorithm;
    private CapiPrivateKey key;

    CapiSignature(HashAlgorithms algorithm)
    {
        this.algorithm = algorithm;
    }

    void initKey(PrivateKey privateKey) throws InvalidKeyException
    {
        // A null key also fails instanceof, so it is rejected here.
        if (!(privateKey instanceof CapiPrivateKey)) {
            throw new InvalidKeyException("Only keys in MS-CAPI key containers are supported");
        }
        key = (CapiPrivateKey) privateKey;
    }

    byte[] sign(byte[] input) throws SignatureException
    {
        try {
            return key.getCryptKey().sign(algorithm, input);
        } catch (CapiException e) {
            // The SignatureException keeps only the CAPI message text, not the CapiException
            // itself.
            throw new SignatureException("MS-CAPI could not sign: " + e.getMessage());
        }
    }

    public static final class SHA1withRSA extends CapiSignature
    {
        public SHA1withRSA()
        {
            super(HashAlgorithms.CALG_SHA1);
        }
    }

    public static final class SHA256withRSA extends CapiSignature
    {
        public SHA256withRSA()
        {
            super(HashAlgorithms.CALG_SHA_256);
        }
    }
}
