package com.solrator.toolkit.util;

/**
 * A string of bits written as '0' and '1' characters, the first character being bit 0.
 */
public class BinaryString {

    private final StringBuffer bits;

    /** @param bits the bits as '0' and '1' characters. */
    public BinaryString(String bits) {
        for (int i = 0; i < bits.length(); i++) {
            if (bits.charAt(i) != '0' && bits.charAt(i) != '1') {
                throw new IllegalArgumentException("Not a binary string: " + bits);
            }
        }
        this.bits = new StringBuffer(bits);
    }

    /** Sets a bit, extending the string with clear bits up to it. */
    public void setBit(int index) {
        while (bits.length() <= index) {
            bits.append('0');
        }
        bits.setCharAt(index, '1');
    }

    public String toString() {
        return bits.toString();
    }
}
