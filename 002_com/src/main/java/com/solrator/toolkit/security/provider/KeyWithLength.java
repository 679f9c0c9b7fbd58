package com.solrator.toolkit.security.provider;

/**
 * A key that knows its length in bits (for example an AES key of 128, 192 or 256 bits), which
 * its encoding alone may not tell.
 */
public interface KeyWithLength {

    /** The key length in bits. */
    int getKeyLength();
}
