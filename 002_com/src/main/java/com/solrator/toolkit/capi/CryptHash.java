/*
 * Wraps a native hash handle along with the provider, algorithm and length it was created with.
 * CryptKey.sign hashes and signs through JniCapi and then always calls destroyHash.
 */
package com.solrator.toolkit.capi;

/**
 * A hash object created on a CSP.
 */
public class CryptHash {

	private final long handle;
	private final CryptProvider provider;
	private final HashAlgorithms algorithm;
	private final int hashLength;

	CryptHash(long handle, CryptProvider provider, HashAlgorithms algorithm, int hashLength) {
		this.handle = handle;
		this.provider = provider;
		this.algorithm = algorithm;
		this.hashLength = hashLength;
	}

	long getHandle() {
		return handle;
	}

	public String toString() {
		return "hash " + algorithm + " (" + hashLength + " bytes) on " + provider.getContainerName();
	}
}
