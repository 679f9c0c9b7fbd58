/*
 * Typed hash parameter identifiers, each wrapping one int that getValue returns; toString gives it
 * in decimal, so HP_HASHSIZE prints "4".
 */
package com.solrator.toolkit.capi;

/**
 * The hash parameters (HP_*).
 */
public final class HashParam {

	public static final HashParam HP_ALGID = new HashParam(1);
	public static final HashParam HP_HASHVAL = new HashParam(2);
	public static final HashParam HP_HASHSIZE = new HashParam(4);

	private final int value;

	private HashParam(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
