package com.solrator.toolkit.capi;

/**
 * Helpers for the little-endian DWORD values in CAPI parameter blobs.
 */
final class CapiConstants {

	private CapiConstants() {
	}

	/** The little-endian 32-bit value at offset in data. */
	static int toInt(byte[] data, int offset) {
		return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8
				| (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
	}
}
