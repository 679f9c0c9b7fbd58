package com.solrator.toolkit.credentials;

/**
 * The password-based algorithms that protect a profile ("MAC Algorithm" in its 'Password Token'
 * section) and the protection key size in bits each uses ("Protection" in the same section).
 */
final class EntrustProfileProtectionAlgorithms {
    private static final String[] NAMES = {
        "pbeWithSHA1AndCAST5-CBC", "pbeWithSHA1AndDES-CBC", "pbeWithSHA1AndDES-EDE3-CBC", "pbeWithSHA1AndIDEA-CBC"
    };
    private static final int[] KEY_SIZES = { 128, 64, 192, 128 };

    private EntrustProfileProtectionAlgorithms() {
    }

    private static int indexOf(String name) {
        if (name != null) {
            for (int i = 0; i < NAMES.length; i++) {
                if (NAMES[i].equalsIgnoreCase(name)) return i;
            }
        }
        return -1;
    }

    /**
     * Checks a protection algorithm name; <code>null</code> (use the default) passes.
     * @throws IllegalArgumentException if the name is not a supported algorithm
     */
    static void checkAlgorithm(String name) {
        if (name != null && indexOf(name) < 0) {
            throw new IllegalArgumentException("Unsupported protection algorithm '" + name + "'; supported - "
                + "'pbeWithSHA1AndCAST5-CBC' 'pbeWithSHA1AndDES-CBC' 'pbeWithSHA1AndDES-EDE3-CBC' 'pbeWithSHA1AndIDEA-CBC'");
        }
    }

    /** The protection key size in bits of the named algorithm. */
    static int getAlgorithmId(String name) {
        checkAlgorithm(name);
        int i = indexOf(name);
        if (i < 0) throw new IllegalArgumentException("'algorithm' cannot be null");
        return KEY_SIZES[i];
    }

    static int getProtectionType(String name) {
        return getAlgorithmId(name);
    }
}
