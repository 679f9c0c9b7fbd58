package com.solrator.toolkit.capi;

import java.math.BigInteger;

/**
 * Encodes numbers the way CAPI blobs hold them: little-endian, least significant byte first.
 */
public final class CapiUtils {

	private CapiUtils() {
	}

	/**
	 * Writes the len low-order bytes of value into buffer from offset, least significant byte
	 * first; a value shorter than len is padded with zero (or 0xff when negative) bytes.
	 */
	public static void encodeBigInteger(byte[] buffer, int offset, int len, BigInteger value) {
		byte[] bigEndian = value.toByteArray();
		byte pad = (byte) (value.signum() < 0 ? 0xff : 0);
		for (int i = 0; i < len; i++) {
			int src = bigEndian.length - 1 - i;
			buffer[offset + i] = src >= 0 ? bigEndian[src] : pad;
		}
	}

	/** Reads len little-endian bytes from offset as a non-negative number. */
	static BigInteger decodeBigInteger(byte[] buffer, int offset, int len) {
		byte[] bigEndian = new byte[len];
		for (int i = 0; i < len; i++) {
			bigEndian[len - 1 - i] = buffer[offset + i];
		}
		return new BigInteger(1, bigEndian);
	}
}
