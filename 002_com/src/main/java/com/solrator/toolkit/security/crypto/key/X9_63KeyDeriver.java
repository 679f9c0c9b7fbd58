package com.solrator.toolkit.security.crypto.key;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The ANSI X9.63 key derivation function: key material is the leading bytes of
 * Hash(Z || counter || SharedInfo) for counter = 1, 2, ... (a 32-bit big-endian integer), where Z
 * is the shared secret.
 */
public final class X9_63KeyDeriver {

    private X9_63KeyDeriver() {
    }

    /**
     * Derives keyLength bytes from the shared secret and the shared info (may be null) with the
     * given digest.
     */
    public static byte[] derive(byte[] sharedSecret, byte[] sharedInfo, int keyLength, MessageDigest digest) {
        byte[] key = new byte[keyLength];
        int offset = 0;
        for (int counter = 1; offset < keyLength; counter++) {
            digest.reset();
            digest.update(sharedSecret);
            digest.update(new byte[] {(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter});
            if (sharedInfo != null) {
                digest.update(sharedInfo);
            }
            byte[] block = digest.digest();
            int n = Math.min(block.length, keyLength - offset);
            System.arraycopy(block, 0, key, offset, n);
            offset += n;
        }
        return key;
    }

    /** derive with SHA-1. */
    public static byte[] deriveUsingSHA1(byte[] sharedSecret, byte[] sharedInfo, int keyLength)
            throws NoSuchAlgorithmException {
        return derive(sharedSecret, sharedInfo, keyLength, MessageDigest.getInstance("SHA-1"));
    }
}
