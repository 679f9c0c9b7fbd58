/*
 * Hands out JCA engines by algorithm name and joins or zeroes byte and char arrays. Each getter
 * calls the engine's own getInstance, so the first installed provider that supports the name is
 * used, and an unknown name throws NoSuchAlgorithmException. append only reads its inputs and
 * builds a new array, so callers that passed secrets still have to wipe them.
 */
package com.solrator.toolkit.util;

import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;

/**
 * Helpers for secret data: JCA engines by algorithm name from the installed providers (in their
 * preference order), and wiping of secret arrays.
 */
public final class SecureUtils {

    /**
     * Only static members, so no instance is ever made.
     */
    private SecureUtils() {
    }

    public static MessageDigest getMessageDigest(String algorithm) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm);
    }

    public static Signature getSignature(String algorithm) throws NoSuchAlgorithmException {
        return Signature.getInstance(algorithm);
    }

    /**
     * The transformation is "algorithm/mode/padding" or an algorithm alone; a known algorithm with
     * an unsupported padding throws NoSuchPaddingException instead.
     */
    public static Cipher getCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(transformation);
    }

    public static KeyAgreement getKeyAgreement(String algorithm) throws NoSuchAlgorithmException {
        return KeyAgreement.getInstance(algorithm);
    }

    public static KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        return KeyFactory.getInstance(algorithm);
    }

    public static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        return KeyPairGenerator.getInstance(algorithm);
    }

    public static KeyGenerator getKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
        return KeyGenerator.getInstance(algorithm);
    }

    public static SecretKeyFactory getSecretKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        return SecretKeyFactory.getInstance(algorithm);
    }

    public static AlgorithmParameters getAlgorithmParameters(String algorithm) throws NoSuchAlgorithmException {
        return AlgorithmParameters.getInstance(algorithm);
    }

    /** A new array holding a followed by b; null counts as empty. */
    public static byte[] append(byte[] a, byte[] b) {
        // Turning null into an empty array makes append(null, null) a new zero-length array and
        // append(x, null) a copy of x, never x itself.
        byte[] first = (a == null) ? new byte[0] : a;
        byte[] second = (b == null) ? new byte[0] : b;
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        // The second array starts at offset first.length: with a of 3 bytes and b of 2, b lands at
        // indexes 3 and 4 of a 5-byte result.
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /** Overwrites the array with zeros; null is ignored. */
    public static void wipe(byte[] data) {
        if (data != null) {
            // The array is zeroed in place and keeps its length, so every holder of the reference
            // sees zeros afterwards.
            Arrays.fill(data, (byte) 0);
        }
    }

    /** Overwrites the array with zeros; null is ignored. */
    public static void wipe(char[] data) {
        if (data != null) {
            Arrays.fill(data, '\0');
        }
    }
}
