package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureUtils;

import iaik.x509.extensions.KeyUsage;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * A private key kept in memory only in masked form: its PKCS#8 encoding XORed with a key stream
 * that an ExtendedHasher derives from a random seed. The key is unmasked only for the moment a
 * JCA engine reads it. An Exportable key also hands out its masked form (seed and masked bytes),
 * so that it can be written to a credential store; an unexportable one does not. The JDK's
 * engines take RSA and EC keys by their interfaces, which the key answers from its unmasked
 * encoding.
 */
public class ConfinedPrivateKey implements EntrustPrivateKey, RSAPrivateKey, ECPrivateKey {

    private static final long serialVersionUID = 1L;

    private final String algorithm;

    private byte[] seed;

    private byte[] masked;

    ConfinedPrivateKey(String algorithm, byte[] seed, byte[] masked) {
        this.algorithm = algorithm;
        this.seed = seed;
        this.masked = masked;
    }

    /**
     * An exportable key of the PKCS#8 encoding, checked by decoding it. The key usage (that of
     * the key's certificate, may be null) is not kept: the engines that use the key check none.
     */
    public static Exportable getExportableInstance(byte[] pkcs8, KeyUsage keyUsage) throws InvalidKeyException {
        String algorithm = null;
        for (String candidate : new String[] {"RSA", "DSA", "EC"}) {
            try {
                PrivateKey key = KeyFactory.getInstance(candidate).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
                algorithm = key.getAlgorithm();
                break;
            } catch (GeneralSecurityException notThisAlgorithm) {
            }
        }
        if (algorithm == null) {
            throw new InvalidKeyException("Not a PKCS#8 RSA, DSA or EC private key");
        }
        byte[] seed = new byte[20];
        Entrust.getDefaultSecureRandomInstance().nextBytes(seed);
        return new Exportable(algorithm, seed, mask(seed, pkcs8));
    }

    private static byte[] mask(byte[] seed, byte[] data) {
        ExtendedHasher hasher = new ExtendedHasher();
        hasher.setInput(seed);
        byte[] stream = hasher.getOutput(data.length, 1);
        hasher.wipe();
        byte[] out = new byte[data.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (data[i] ^ stream[i]);
        }
        SecureUtils.wipe(stream);
        return out;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFormat() {
        return "PKCS#8";
    }

    /** The PKCS#8 encoding, unmasked into a new array. */
    public byte[] getEncoded() {
        if (masked == null) {
            throw new IllegalStateException("The private key has been destroyed");
        }
        return mask(seed, masked);
    }

    private PrivateKey unmasked() {
        byte[] encoded = getEncoded();
        try {
            return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot decode the " + algorithm + " private key", e);
        } finally {
            SecureUtils.wipe(encoded);
        }
    }

    public BigInteger getModulus() {
        return ((RSAPrivateKey) unmasked()).getModulus();
    }

    public BigInteger getPrivateExponent() {
        return ((RSAPrivateKey) unmasked()).getPrivateExponent();
    }

    public BigInteger getS() {
        return ((ECPrivateKey) unmasked()).getS();
    }

    /** The EC domain parameters of an EC key; null for other keys. */
    public ECParameterSpec getParams() {
        return "EC".equals(algorithm) ? ((ECPrivateKey) unmasked()).getParams() : null;
    }

    public void destroyCriticalData() {
        SecureUtils.wipe(seed);
        SecureUtils.wipe(masked);
        seed = null;
        masked = null;
    }

    public void delete() {
        destroyCriticalData();
    }

    /** A confined key that may leave the toolkit in its masked form. */
    public static class Exportable extends ConfinedPrivateKey {

        private static final long serialVersionUID = 1L;

        Exportable(String algorithm, byte[] seed, byte[] masked) {
            super(algorithm, seed, masked);
        }

        /** Copies of the seed and of the masked encoding, in that order. */
        public byte[][] getObfuscated() {
            return new byte[][] {seedCopy(), maskedCopy()};
        }

        /** The same key, no longer exportable. */
        public ConfinedPrivateKey toUnexportableInstance() {
            return new ConfinedPrivateKey(getAlgorithm(), seedCopy(), maskedCopy());
        }
    }

    byte[] seedCopy() {
        return seed.clone();
    }

    byte[] maskedCopy() {
        return masked.clone();
    }
}
