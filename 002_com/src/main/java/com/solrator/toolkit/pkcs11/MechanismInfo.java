/*
 * Holds a mechanism's key-size range and flag bits, fixed at construction, and tests flag masks
 * against them.
 */
package com.solrator.toolkit.pkcs11;

/**
 * A mechanism's key sizes and CK_MECHANISM_INFO flags (e.g. 0x10000, key pair generation).
 */
public class MechanismInfo {

    private final long minKeySize;
    private final long maxKeySize;
    private final long flags;

    MechanismInfo(long minKeySize, long maxKeySize, long flags) {
        this.minKeySize = minKeySize;
        this.maxKeySize = maxKeySize;
        this.flags = flags;
    }

    public long getMinKeySize() {
        return minKeySize;
    }

    public long getMaxKeySize() {
        return maxKeySize;
    }

    /**
     * Every bit of the mask must be set: with flags 0x10001, mask 0x10000 yields true and mask
     * 0x10002 yields false, while a zero mask always yields true.
     */
    public boolean isFlagSet(long flag) {
        return (flags & flag) == flag;
    }
}
