package com.solrator.toolkit.capi;

/**
 * The CAPI provider types (PROV_*). Each value has one instance, so callers compare them with ==.
 */
public final class ProviderType {

	public static final ProviderType PROV_RSA_FULL = new ProviderType(1);
	public static final ProviderType PROV_RSA_SIG = new ProviderType(2);
	public static final ProviderType PROV_DSS = new ProviderType(3);
	public static final ProviderType PROV_RSA_SCHANNEL = new ProviderType(12);
	public static final ProviderType PROV_DSS_DH = new ProviderType(13);
	public static final ProviderType PROV_RSA_AES = new ProviderType(24);

	private static final ProviderType[] ALL = { PROV_RSA_FULL, PROV_RSA_SIG, PROV_DSS,
			PROV_RSA_SCHANNEL, PROV_DSS_DH, PROV_RSA_AES };

	private final int value;

	private ProviderType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/** The instance for a native type value; a type this class does not name gives null. */
	public static ProviderType intToProviderType(int value) {
		for (int i = 0; i < ALL.length; i++) {
			if (ALL[i].value == value) {
				return ALL[i];
			}
		}
		return null;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
