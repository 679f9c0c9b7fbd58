package com.solrator.toolkit.pkcs11;

/**
 * The mechanisms a token supports, and the PKCS#11 names of the ones the toolkit uses.
 */
public class MechanismList {

    private static final long[] TYPES = { 0x0, 0x1, 0x6, 0x10, 0x11, 0x40, 0x131, 0x136, 0x1040, 0x1041 };
    private static final String[] NAMES = { "CKM_RSA_PKCS_KEY_PAIR_GEN", "CKM_RSA_PKCS",
            "CKM_SHA1_RSA_PKCS", "CKM_DSA_KEY_PAIR_GEN", "CKM_DSA", "CKM_SHA256_RSA_PKCS",
            "CKM_DES3_KEY_GEN", "CKM_DES3_CBC_PAD", "CKM_EC_KEY_PAIR_GEN", "CKM_ECDSA" };

    private final long[] mechanisms;

    MechanismList(long[] mechanisms) {
        this.mechanisms = mechanisms;
    }

    public long[] getMechanisms() {
        return mechanisms;
    }

    /** The mechanism's name, or its number in hex for one not listed. */
    public static String getMechanismName(long mechanism) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == mechanism) {
                return NAMES[i];
            }
        }
        return "0x" + Long.toHexString(mechanism);
    }
}
