package com.solrator.toolkit.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Derives key material of any length from a secret input by hashing (SHA-1 unless another digest
 * is given). The output is a stream: successive getOutput calls on the same input return the
 * following bytes, so one input can give a key and then an IV. Block i (from 1) of the stream is
 * H(BASEKEY || i), i as a 4-byte big-endian integer, where BASEKEY is the input hashed
 * 'iterations' times.
 */
public class ExtendedHasher {

    private final MessageDigest digest;

    private byte[] input;

    private int position;

    public ExtendedHasher() {
        try {
            this.digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 is not available", e);
        }
    }

    public ExtendedHasher(MessageDigest digest) {
        this.digest = digest;
    }

    /** Sets the secret input and restarts the output stream; the hasher keeps a copy. */
    public void setInput(byte[] input) {
        wipe();
        this.input = input.clone();
        this.position = 0;
    }

    /** The next length bytes of the output stream. */
    public byte[] getOutput(int length, int iterations) {
        byte[] baseKey = input;
        for (int i = 0; i < iterations; i++) {
            byte[] next = digest.digest(baseKey);
            if (baseKey != input) {
                Arrays.fill(baseKey, (byte) 0);
            }
            baseKey = next;
        }
        byte[] out = new byte[length];
        int done = 0;
        while (done < length) {
            int block = position / digest.getDigestLength() + 1;
            digest.update(baseKey);
            digest.update(new byte[] {(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block});
            byte[] hash = digest.digest();
            int offset = position % hash.length;
            int n = Math.min(hash.length - offset, length - done);
            System.arraycopy(hash, offset, out, done, n);
            Arrays.fill(hash, (byte) 0);
            done += n;
            position += n;
        }
        if (baseKey != input) {
            Arrays.fill(baseKey, (byte) 0);
        }
        return out;
    }

    /** Overwrites the input with zeros. */
    public void wipe() {
        if (input != null) {
            Arrays.fill(input, (byte) 0);
            input = null;
        }
    }
}
