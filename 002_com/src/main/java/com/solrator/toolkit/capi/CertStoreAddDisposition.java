package com.solrator.toolkit.capi;

/**
 * How a certificate is added to a store that may already hold it (CERT_STORE_ADD_*).
 */
public final class CertStoreAddDisposition {

	public static final CertStoreAddDisposition CERT_STORE_ADD_NEW = new CertStoreAddDisposition(1);
	public static final CertStoreAddDisposition CERT_STORE_ADD_USE_EXISTING = new CertStoreAddDisposition(2);
	public static final CertStoreAddDisposition CERT_STORE_ADD_REPLACE_EXISTING = new CertStoreAddDisposition(3);

	private final int value;

	private CertStoreAddDisposition(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
