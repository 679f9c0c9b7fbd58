package com.solrator.toolkit.security.provider;

import java.security.PrivateKey;

/**
 * A private key the toolkit holds for a user, whose key material can be destroyed when the user
 * logs out or the key is removed.
 */
public interface EntrustPrivateKey extends PrivateKey {

    /** The key's algorithm ("RSA", "DSA", "EC"). */
    String getAlgorithm();

    /** Overwrites the key material; the key cannot be used after. */
    void destroyCriticalData();

    /** Removes the key: its material is destroyed. */
    void delete();
}
