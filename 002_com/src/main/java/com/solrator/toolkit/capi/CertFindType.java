/*
 * Type-safe constants for the certificate find types. Each holds the int that getValue returns,
 * and toString prints that int in decimal.
 */
package com.solrator.toolkit.capi;

/**
 * What a certificate search in a store compares (CERT_FIND_*).
 */
public final class CertFindType {

	public static final CertFindType CERT_FIND_ANY = new CertFindType(0);
	public static final CertFindType CERT_FIND_SHA1_HASH = new CertFindType(0x10000);
	public static final CertFindType CERT_FIND_EXISTING = new CertFindType(0xd0000);

	private final int value;

	private CertFindType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
