package com.solrator.toolkit.capi;

/**
 * One algorithm a CSP supports, read from a PROV_ENUMALGS_EX blob: ALG_ID, default, minimum and
 * maximum key length, protocols, then the short name (20 bytes) and the long name (40 bytes),
 * each after its length.
 */
public class ProviderAlgorithmInfo {

	private final int algorithmId;
	private final int defaultLength;
	private final int minLength;
	private final int maxLength;
	private final int protocols;
	private final String name;
	private final String longName;

	ProviderAlgorithmInfo(byte[] blob) {
		algorithmId = CapiConstants.toInt(blob, 0);
		defaultLength = CapiConstants.toInt(blob, 4);
		minLength = CapiConstants.toInt(blob, 8);
		maxLength = CapiConstants.toInt(blob, 12);
		protocols = CapiConstants.toInt(blob, 16);
		name = text(blob, 24, CapiConstants.toInt(blob, 20));
		longName = text(blob, 48, CapiConstants.toInt(blob, 44));
	}

	/** The name's length counts its terminating NUL. */
	private static String text(byte[] blob, int offset, int length) {
		return length > 0 ? new String(blob, offset, length - 1) : "";
	}

	public String toString() {
		return name + " (" + longName + ", id " + algorithmId + ", " + minLength + "-"
				+ maxLength + " bits, default " + defaultLength + ", protocols " + protocols + ")";
	}
}
