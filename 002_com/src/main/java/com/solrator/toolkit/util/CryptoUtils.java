package com.solrator.toolkit.util;

import java.math.BigInteger;

/**
 * Byte comparisons that take the same time whatever the bytes, and the unsigned bytes of
 * big numbers (key components).
 */
public class CryptoUtils {

    /** Whether two arrays hold the same bytes; the time taken does not depend on where they differ. */
    public static boolean isEqual(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) {
            return a == b;
        }
        return isEqual(a, 0, b, 0, a.length);
    }

    /** Whether len bytes of a from aOff equal len bytes of b from bOff. */
    public static boolean isEqual(byte[] a, int aOff, byte[] b, int bOff, int len) {
        if (a == null || b == null || aOff < 0 || bOff < 0 || len < 0
                || aOff + len > a.length || bOff + len > b.length) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < len; i++) {
            diff |= a[aOff + i] ^ b[bOff + i];
        }
        return diff == 0;
    }

    /** The magnitude of a number as unsigned big-endian bytes, without a leading sign byte. */
    public static byte[] getMagnitude(BigInteger n) {
        byte[] bytes = n.abs().toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
            return trimmed;
        }
        return bytes;
    }
}
