package com.solrator.toolkit.pkcs11;

/**
 * A token's label and its CK_TOKEN_INFO flags (e.g. 0x100, a protected authentication path: the
 * PIN is entered on the device).
 */
public class TokenInfo {

    private final String label;
    private final long flags;

    TokenInfo(String label, long flags) {
        this.label = label;
        this.flags = flags;
    }

    public String getLabel() {
        return label;
    }

    public boolean isFlagSet(long flag) {
        return (flags & flag) == flag;
    }
}
