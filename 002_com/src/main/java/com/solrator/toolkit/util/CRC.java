package com.solrator.toolkit.util;

/**
 * A 16-bit cyclic redundancy check (CCITT polynomial x^16 + x^12 + x^5 + 1, start value 0xFFFF),
 * the checksum profile files keep over their header values.
 */
public class CRC {

    /** @return the CRC of the bytes, 0 to 0xFFFF. */
    public int calculateCRC(byte[] data) {
        int crc = 0xFFFF;
        for (int i = 0; i < data.length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
