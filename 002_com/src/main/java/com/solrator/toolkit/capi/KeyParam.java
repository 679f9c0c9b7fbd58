package com.solrator.toolkit.capi;

/**
 * The key parameters (KP_*); the KP_ENTRUST_* ones are understood only by the vendor's own CSPs.
 */
public final class KeyParam {

	public static final KeyParam KP_ALGID = new KeyParam(7);
	public static final KeyParam KP_KEYLEN = new KeyParam(9);
	public static final KeyParam KP_CERTIFICATE = new KeyParam(26);
	public static final KeyParam KP_ENTRUST_CDI_NAME = new KeyParam(0x8001);
	public static final KeyParam KP_ENTRUST_POLICY_CERT = new KeyParam(0x8002);

	private final int value;

	private KeyParam(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
