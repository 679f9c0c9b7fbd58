/*
 * Type-safe constants for certificate context property ids, each wrapping the native int.
 * fromValue maps an int back to the one shared instance by scanning ALL, so callers can compare
 * results with ==.
 */
package com.solrator.toolkit.capi;

/**
 * The certificate context properties (CERT_*_PROP_ID). The EE_CERT_PROP_* ones are the vendor's
 * own, numbered from the first user property id (0x8000).
 */
public final class CertPropertyId {

	public static final CertPropertyId CERT_KEY_PROV_INFO_PROP_ID = new CertPropertyId(2);
	public static final CertPropertyId CERT_SHA1_HASH_PROP_ID = new CertPropertyId(3);
	public static final CertPropertyId CERT_FRIENDLY_NAME_PROP_ID = new CertPropertyId(11);
	public static final CertPropertyId CERT_ARCHIVED_PROP_ID = new CertPropertyId(19);
	public static final CertPropertyId EE_CERT_PROP_POLICY_CERT = new CertPropertyId(0x8000);
	public static final CertPropertyId EE_CERT_PROP_CERT_PUB_PENDING = new CertPropertyId(0x8001);
	public static final CertPropertyId EE_CERT_PROP_CERT_DEFINITION_POLICY_CERT = new CertPropertyId(0x8002);
	public static final CertPropertyId EE_CERT_PROP_CERT_MANAGEMENT_STATE = new CertPropertyId(0x8003);
	public static final CertPropertyId EE_CERT_PROP_ROAMING = new CertPropertyId(0x8004);
	public static final CertPropertyId EE_CERT_PROP_NKEY_EVENT_IDENTIFIER = new CertPropertyId(0x8005);
	public static final CertPropertyId EE_CERT_PROP_NKEY_EVENT_INDICATOR = new CertPropertyId(0x8006);
	public static final CertPropertyId EE_CERT_PROP_USER_ROLE_ID = new CertPropertyId(0x8007);

	/**
	 * fromValue finds only the constants listed here. A new constant must also be added to this
	 * array, or its id comes back as null.
	 */
	private static final CertPropertyId[] ALL = { CERT_KEY_PROV_INFO_PROP_ID,
			CERT_SHA1_HASH_PROP_ID, CERT_FRIENDLY_NAME_PROP_ID, CERT_ARCHIVED_PROP_ID,
			EE_CERT_PROP_POLICY_CERT, EE_CERT_PROP_CERT_PUB_PENDING,
			EE_CERT_PROP_CERT_DEFINITION_POLICY_CERT, EE_CERT_PROP_CERT_MANAGEMENT_STATE,
			EE_CERT_PROP_ROAMING, EE_CERT_PROP_NKEY_EVENT_IDENTIFIER,
			EE_CERT_PROP_NKEY_EVENT_INDICATOR, EE_CERT_PROP_USER_ROLE_ID };

	private final int value;

	private CertPropertyId(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/** 0 (the end of an enumeration) and ids this class does not name give null. */
	public static CertPropertyId fromValue(int value) {
		// Scans the twelve entries in order and returns the first whose value matches. For
		// example, 0x8004 gives EE_CERT_PROP_ROAMING, while 5 falls through to null.
		for (int i = 0; i < ALL.length; i++) {
			if (ALL[i].value == value) {
				return ALL[i];
			}
		}
		return null;
	}

	/**
	 * Prints the raw id in decimal, so 0x8000 shows as 32768.
	 */
	public String toString() {
		return String.valueOf(value);
	}
}
