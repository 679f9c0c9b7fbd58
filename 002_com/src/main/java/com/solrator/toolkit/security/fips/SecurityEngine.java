package com.solrator.toolkit.security.fips;

/**
 * The toolkit's cryptographic engine state. The engine here is the JCA's, which is not a
 * FIPS-validated module, so the toolkit never runs in OPERATIONAL_FIPS mode.
 */
public final class SecurityEngine {

    private SecurityEngine() {
    }

    public static boolean isInFIPSMode() {
        return false;
    }
}
