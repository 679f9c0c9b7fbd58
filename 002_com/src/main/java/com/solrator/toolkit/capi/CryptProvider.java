package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;

import java.util.ArrayList;
import java.util.List;

/**
 * A context acquired on a CSP, on one key container (or none).
 */
public class CryptProvider {

	private long handle;
	private String containerName;
	private ProviderInfo providerInfo;
	private boolean hardwareRng;
	private CryptImplType implType;

	CryptProvider(long handle) {
		this.handle = handle;
	}

	long getHandle() {
		return handle;
	}

	/**
	 * Acquires a context on the named CSP and container with the CRYPT_* flags (8 creates the
	 * container, 16 deletes it and gives null, 64 is silent).
	 */
	public static CryptProvider getInstance(String containerName, String providerName,
			ProviderType providerType, int flags) throws CapiException {
		return JniCapi.acquireContext(containerName, providerName, providerType, flags);
	}

	/** Every CSP installed, in the system's order. */
	public static List getProviders() throws CapiException {
		List providers = new ArrayList();
		try {
			for (int i = 0;; i++) {
				providers.add(JniCapi.enumProviders(i));
			}
		} catch (CapiException e) {
			if (e.getSystemError() != Error.ERROR_NO_MORE_ITEMS) {
				throw e;
			}
		}
		return providers;
	}

	/** The installed CSP of that name (ignoring case). */
	public static ProviderInfo getProviderInfo(String providerName) throws CapiException {
		List providers = getProviders();
		for (int i = 0; i < providers.size(); i++) {
			ProviderInfo info = (ProviderInfo) providers.get(i);
			if (info.getProviderName().equalsIgnoreCase(providerName)) {
				return info;
			}
		}
		throw new CapiException("The cryptographic service provider '" + providerName
				+ "' is not installed");
	}

	/** The first of the named CSPs that is installed. */
	public static ProviderInfo getFirstAvailableProvider(String[] providerNames)
			throws CapiException {
		for (int i = 0; i < providerNames.length; i++) {
			try {
				return getProviderInfo(providerNames[i]);
			} catch (CapiException e) {
				// try the next one
			}
		}
		throw new CapiException("None of the cryptographic service providers is installed");
	}

	public void setCSPParam(ProviderParam param, byte[] data) throws CapiException {
		JniCapi.setProvParam(this, param, data, 0);
	}

	/** Releases the context once; later calls do nothing. */
	public void close() throws CapiException {
		if (handle != 0) {
			try {
				JniCapi.releaseContext(this);
			} finally {
				handle = 0;
			}
		}
	}

	public String getContainerName() {
		return containerName;
	}

	void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public ProviderInfo getProviderInfo() {
		return providerInfo;
	}

	void setProviderInfo(ProviderInfo providerInfo) {
		this.providerInfo = providerInfo;
	}

	void setHardwareRng(boolean hardwareRng) {
		this.hardwareRng = hardwareRng;
	}

	void setImplType(CryptImplType implType) {
		this.implType = implType;
	}
}
