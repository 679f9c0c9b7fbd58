/*
 * Names the codes that CapiException.getSystemError() values are compared against;
 * CryptProvider.getProviders stops its enumeration on ERROR_NO_MORE_ITEMS.
 */
package com.solrator.toolkit.capi;

/**
 * The system error codes a CAPI call reports through CapiException.getSystemError().
 */
public final class Error {

	public static final int ERROR_NO_MORE_ITEMS = 259;
	/**
	 * Hex literals from 0x80000000 up do not fit a positive int, so these values are negative ints
	 * in Java.
	 */
	public static final int NTE_BAD_DATA = 0x80090005;
	public static final int NTE_BAD_TYPE = 0x8009000A;
	public static final int NTE_NO_KEY = 0x8009000D;
	public static final int NTE_EXISTS = 0x8009000F;
	public static final int NTE_BAD_KEYSET = 0x80090016;
	public static final int CRYPT_E_NOT_FOUND = 0x80092004;
	public static final int CRYPT_E_EXISTS = 0x80092005;

	private Error() {
	}
}
