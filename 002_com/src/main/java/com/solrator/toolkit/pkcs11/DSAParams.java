package com.solrator.toolkit.pkcs11;

import com.solrator.toolkit.exceptions.UserFatalException;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.GeneralSecurityException;
import java.security.spec.DSAParameterSpec;

/**
 * DSA domain parameters (p, q, g) for a key size, generated for a token key pair.
 */
public class DSAParams {

    private final DSAParameterSpec spec;

    /**
     * @param keySize the size of p in bits: 1024, 2048 or 3072
     * @throws UserFatalException for any other size
     */
    public DSAParams(int keySize) throws UserFatalException {
        if (keySize != 1024 && keySize != 2048 && keySize != 3072) {
            throw new UserFatalException("DSA keys are 1024, 2048 or 3072 bits long");
        }
        try {
            AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance("DSA");
            generator.init(keySize);
            spec = generator.generateParameters().getParameterSpec(DSAParameterSpec.class);
        } catch (GeneralSecurityException e) {
            throw new UserFatalException("Unable to generate DSA parameters", e);
        }
    }

    public byte[] getP() {
        return magnitude(spec.getP());
    }

    public byte[] getQ() {
        return magnitude(spec.getQ());
    }

    public byte[] getG() {
        return magnitude(spec.getG());
    }

    private static byte[] magnitude(BigInteger n) {
        byte[] b = n.toByteArray();
        if (b[0] != 0 || b.length == 1) {
            return b;
        }
        byte[] m = new byte[b.length - 1];
        System.arraycopy(b, 1, m, 0, m.length);
        return m;
    }
}
