/*
 * Typed provider parameter identifiers; CryptProvider.setCSPParam passes one, with a byte array
 * and flags 0, to JniCapi.setProvParam. Each constant wraps an int, and the constructor is
 * private, so these are the only instances.
 */
package com.solrator.toolkit.capi;

/**
 * The provider parameters (PP_*) read and set on a CSP; the PP_ENTRUST_* ones are understood only by the vendor's own CSPs.
 */
public final class ProviderParam {

	public static final ProviderParam PP_ENUMALGS = new ProviderParam(1);
	public static final ProviderParam PP_ENUMCONTAINERS = new ProviderParam(2);
	public static final ProviderParam PP_IMPTYPE = new ProviderParam(3);
	public static final ProviderParam PP_NAME = new ProviderParam(4);
	public static final ProviderParam PP_CONTAINER = new ProviderParam(6);
	public static final ProviderParam PP_ENUMALGS_EX = new ProviderParam(22);
	public static final ProviderParam PP_KEYEXCHANGE_PIN = new ProviderParam(32);
	public static final ProviderParam PP_SIGNATURE_PIN = new ProviderParam(33);
	public static final ProviderParam PP_USE_HARDWARE_RNG = new ProviderParam(38);
	/**
	 * KeyParam uses the same numbers 0x8001 and 0x8002 for its own vendor constants; because the
	 * two are separate types, one cannot be passed where the other is expected.
	 */
	public static final ProviderParam PP_ENTRUST_POLICY_CERT = new ProviderParam(0x8001);
	public static final ProviderParam PP_ENTRUST_RECOVER = new ProviderParam(0x8002);
	public static final ProviderParam PP_ENTRUST_CA_DN = new ProviderParam(0x8003);
	public static final ProviderParam PP_ENTRUST_DIGITAL_ID_DN = new ProviderParam(0x8004);

	private final int value;

	private ProviderParam(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Prints the decimal value, so PP_ENTRUST_POLICY_CERT shows as 32769.
	 */
	public String toString() {
		return String.valueOf(value);
	}
}
