// Stand-in for the outside iaik library's iaik.utils.CryptoUtils.
package iaik.utils;

/** Byte array helpers. */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    /** Whether the two arrays hold the same bytes. */
    public static boolean equalsBlock(byte[] a, byte[] b) {
        return a != null && b != null && a.length == b.length && equalsBlock(a, 0, b, 0, a.length);
    }

    /** Whether len bytes of a from aOff equal len bytes of b from bOff (time independent of where they differ). */
    public static boolean equalsBlock(byte[] a, int aOff, byte[] b, int bOff, int len) {
        if (a == null || b == null || aOff + len > a.length || bOff + len > b.length) return false;
        int diff = 0;
        for (int i = 0; i < len; i++) diff |= a[aOff + i] ^ b[bOff + i];
        return diff == 0;
    }
}
