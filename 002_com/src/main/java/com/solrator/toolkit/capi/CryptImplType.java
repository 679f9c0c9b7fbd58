package com.solrator.toolkit.capi;

/**
 * How a CSP is implemented (CRYPT_IMPL_*), as PP_IMPTYPE reports it.
 */
public final class CryptImplType {

	public static final CryptImplType CRYPT_IMPL_HARDWARE = new CryptImplType(1);
	public static final CryptImplType CRYPT_IMPL_SOFTWARE = new CryptImplType(2);
	public static final CryptImplType CRYPT_IMPL_MIXED = new CryptImplType(3);
	public static final CryptImplType CRYPT_IMPL_UNKNOWN = new CryptImplType(4);
	public static final CryptImplType CRYPT_IMPL_REMOVABLE = new CryptImplType(8);

	private static final CryptImplType[] ALL = { CRYPT_IMPL_HARDWARE, CRYPT_IMPL_SOFTWARE,
			CRYPT_IMPL_MIXED, CRYPT_IMPL_UNKNOWN, CRYPT_IMPL_REMOVABLE };

	private final int value;

	private CryptImplType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/** A value this class does not name is reported as CRYPT_IMPL_UNKNOWN. */
	public static CryptImplType fromValue(int value) {
		for (int i = 0; i < ALL.length; i++) {
			if (ALL[i].value == value) {
				return ALL[i];
			}
		}
		return CRYPT_IMPL_UNKNOWN;
	}
}
