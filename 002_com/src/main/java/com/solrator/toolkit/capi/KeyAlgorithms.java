/*
 * Typed key algorithm identifiers whose constructor is private, so only these three instances
 * exist and callers can compare them by reference.
 */
package com.solrator.toolkit.capi;

/**
 * The key algorithm identifiers given to key generation (CALG_*).
 */
public final class KeyAlgorithms {

	public static final KeyAlgorithms CALG_RSA_SIGN = new KeyAlgorithms(0x2400);
	public static final KeyAlgorithms CALG_RSA_KEYX = new KeyAlgorithms(0xa400);
	public static final KeyAlgorithms CALG_DSS_SIGN = new KeyAlgorithms(0x2200);

	private final int value;

	private KeyAlgorithms(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Prints the decimal value, so CALG_RSA_SIGN shows as 9216.
	 */
	public String toString() {
		return String.valueOf(value);
	}
}
