/*
 * Type-safe constants for the memory and system store provider types. Each holds the int that
 * getValue returns, and toString prints it in decimal.
 */
package com.solrator.toolkit.capi;

/**
 * The certificate store provider types (CERT_STORE_PROV_*).
 */
public final class CertStoreProvType {

	public static final CertStoreProvType CERT_STORE_PROV_MEMORY = new CertStoreProvType(2);
	public static final CertStoreProvType CERT_STORE_PROV_SYSTEM = new CertStoreProvType(10);

	private final int value;

	private CertStoreProvType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
