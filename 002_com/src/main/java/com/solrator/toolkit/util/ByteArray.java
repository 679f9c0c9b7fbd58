package com.solrator.toolkit.util;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * A growing array of bytes, e.g. of key material put together piece by piece, that can be
 * wiped when it is no longer needed.
 */
public class ByteArray {

    private byte[] data;

    public ByteArray() {
        this(null);
    }

    public ByteArray(byte[] data) {
        this.data = data == null ? new byte[0] : data.clone();
    }

    /** Appends bytes; null appends none. */
    public void append(byte[] more) {
        if (more == null || more.length == 0) {
            return;
        }
        byte[] joined = new byte[data.length + more.length];
        System.arraycopy(data, 0, joined, 0, data.length);
        System.arraycopy(more, 0, joined, data.length, more.length);
        Arrays.fill(data, (byte) 0);
        data = joined;
    }

    /** @return the bytes held (not a copy). */
    public byte[] getArray() {
        return data;
    }

    /** Whether the object is a ByteArray or byte[] holding the same bytes. */
    public boolean isEqual(Object o) {
        byte[] other = o instanceof ByteArray ? ((ByteArray) o).data : o instanceof byte[] ? (byte[]) o : null;
        return other != null && MessageDigest.isEqual(data, other);
    }

    /** Overwrites the bytes with zeros and empties the array. */
    public void wipe() {
        Arrays.fill(data, (byte) 0);
        data = new byte[0];
    }
}
