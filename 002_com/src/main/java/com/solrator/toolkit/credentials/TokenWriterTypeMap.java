/*
 * Maps each CredentialWriterType ordinal to 1 for TOKEN_WRITER, 2 for TOKEN_INITIALIZER, and 0 for
 * any other type.
 */
package com.solrator.toolkit.credentials;

class TokenWriterTypeMap {
    static final int[] indexes;
    static {
        indexes = new int[CredentialWriterType.values().length];

        // If the constant is missing from the enum at run time, the NoSuchFieldError is ignored
        // and its slot stays 0.
        try {
            indexes[CredentialWriterType.TOKEN_WRITER.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            indexes[CredentialWriterType.TOKEN_INITIALIZER.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
