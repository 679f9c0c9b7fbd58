package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.KeyGenerationException;

import java.security.KeyPair;

/**
 * Generates the user's key pairs where they are to live: in software, on a token or in a CAPI
 * key container.
 */
public interface KeyGenerationUtil {
    KeyPair generateKeyPair(KeyGenerationParams params) throws KeyGenerationException;
}
