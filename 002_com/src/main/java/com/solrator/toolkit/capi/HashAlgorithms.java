/*
 * Typed hash algorithm identifiers, each wrapping one int; CapiSignature passes one to
 * CryptKey.sign to choose the digest used in the signature.
 */
package com.solrator.toolkit.capi;

/**
 * The hash algorithm identifiers (CALG_*).
 */
public final class HashAlgorithms {

	public static final HashAlgorithms CALG_MD5 = new HashAlgorithms(0x8003);
	public static final HashAlgorithms CALG_SHA1 = new HashAlgorithms(0x8004);
	public static final HashAlgorithms CALG_SHA_256 = new HashAlgorithms(0x800c);
	public static final HashAlgorithms CALG_SHA_384 = new HashAlgorithms(0x800d);
	public static final HashAlgorithms CALG_SHA_512 = new HashAlgorithms(0x800e);

	/**
	 * getValue returns this number unchanged, and toString prints it in decimal, so CALG_SHA1
	 * shows as 32772.
	 */
	private final int value;

	private HashAlgorithms(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
