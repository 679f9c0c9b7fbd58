package com.zallador.client.kerberos;

/**
 * Thrown when a Kerberos ticket cannot be obtained, e.g. when no settings are given.
 */
public class KerberosException extends Exception {

	private static final long serialVersionUID = 1L;

	public KerberosException(String message) {
		super(message);
	}
}
