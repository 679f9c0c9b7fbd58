/*
 * The two key-pair selectors, each wrapping an int; fromValue maps a native number back to the
 * shared instance.
 */
package com.solrator.toolkit.capi;

/**
 * The two key pairs a key container holds (AT_*).
 */
public final class KeySpec {

	public static final KeySpec AT_KEYEXCHANGE = new KeySpec(1);
	public static final KeySpec AT_SIGNATURE = new KeySpec(2);

	private final int value;

	private KeySpec(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Any number other than 1 or 2 gives null, so callers must check for it.
	 */
	public static KeySpec fromValue(int value) {
		return value == 2 ? AT_SIGNATURE : value == 1 ? AT_KEYEXCHANGE : null;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
