package com.solrator.toolkit.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A secret string (a password, an authorization code) kept in a char array that can be wiped,
 * instead of in an immutable String. Every conversion returns a new array that the caller owns
 * and should wipe.
 */
public class SecureStringBuffer {

    /** Mode for the (char[], int) constructor: the buffer copies the array it is given. */
    public static final int COPY = 1;

    /** Mode for the (char[], int) constructor: the buffer takes the array itself and wipes it. */
    public static final int ADOPT = 2;

    private char[] chars;

    public SecureStringBuffer(char[] chars) {
        this(chars, COPY);
    }

    public SecureStringBuffer(char[] chars, int mode) {
        this.chars = (mode == ADOPT) ? chars : chars.clone();
    }

    public SecureStringBuffer(SecureStringBuffer other) {
        this.chars = other.chars.clone();
    }

    public SecureStringBuffer(StringBuffer sb) {
        this.chars = new char[sb.length()];
        sb.getChars(0, sb.length(), this.chars, 0);
    }

    /** A copy of the characters. */
    public char[] toCharArray() {
        return chars.clone();
    }

    public byte[] toUTF8ByteArray() {
        return encode("UTF-8");
    }

    public byte[] toISO88591ByteArray() {
        return encode("ISO-8859-1");
    }

    public byte[] toUSASCIIByteArray() {
        return encode("US-ASCII");
    }

    private byte[] encode(String charset) {
        ByteBuffer bb = Charset.forName(charset).encode(CharBuffer.wrap(chars));
        byte[] bytes = new byte[bb.remaining()];
        bb.get(bytes);
        if (bb.hasArray()) {
            Arrays.fill(bb.array(), (byte) 0);
        }
        return bytes;
    }

    /** Equal when both hold the same characters (compared in full, whatever differs first). */
    public boolean equals(Object o) {
        if (!(o instanceof SecureStringBuffer)) {
            return false;
        }
        char[] other = ((SecureStringBuffer) o).chars;
        int diff = chars.length ^ other.length;
        for (int i = 0; i < chars.length && i < other.length; i++) {
            diff |= chars[i] ^ other[i];
        }
        return diff == 0;
    }

    /** The length only, so that the hash tells nothing of the characters. */
    public int hashCode() {
        return chars.length;
    }

    /** Overwrites the characters with zeros and leaves the buffer empty. */
    public void wipe() {
        Arrays.fill(chars, '\0');
        chars = new char[0];
    }
}
