package com.solrator.toolkit.capi;

/**
 * Values of the EE_CERT_PROP_CERT_MANAGEMENT_STATE certificate property.
 */
public final class EntrustCertManagementState {

	/** The certificate's keys are managed by the vendor's key management watchdog. */
	public static final int EE_MGMT_STATE_WATCHDOG = 1;

	private EntrustCertManagementState() {
	}
}
