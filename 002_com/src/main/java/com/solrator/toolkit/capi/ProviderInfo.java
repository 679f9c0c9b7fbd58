/*
 * Mutable holder of a CSP's name and type, filled through its setters;
 * CryptProvider.getProviderInfo finds an installed CSP by this name, ignoring case.
 */
package com.solrator.toolkit.capi;

/**
 * A CSP's name and type.
 */
public class ProviderInfo {

	private String providerName;
	private ProviderType providerType;

	public String getProviderName() {
		return providerName;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public ProviderType getProviderType() {
		return providerType;
	}

	public void setProviderType(ProviderType providerType) {
		this.providerType = providerType;
	}

	/**
	 * A field that has not been set prints as "null".
	 */
	public String toString() {
		return providerName + " (" + providerType + ")";
	}
}
