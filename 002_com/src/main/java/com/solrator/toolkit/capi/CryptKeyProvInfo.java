package com.solrator.toolkit.capi;

/**
 * Where a certificate's private key lives (CRYPT_KEY_PROV_INFO): the container, the CSP's name
 * and type, the flags to acquire it with and which of the container's key pairs it is.
 */
public class CryptKeyProvInfo {

	private final String containerName;
	private final String providerName;
	private final ProviderType providerType;
	private final int flags;
	private final KeySpec keySpec;

	/** The key provider info of a key in a container. */
	public CryptKeyProvInfo(CryptKey key) {
		CryptProvider provider = key.getCryptProvider();
		containerName = provider.getContainerName();
		providerName = provider.getProviderInfo().getProviderName();
		providerType = provider.getProviderInfo().getProviderType();
		flags = 0;
		keySpec = key.getKeySpec();
	}

	/** Built by the native side from a certificate's property. */
	CryptKeyProvInfo(String containerName, String providerName, int providerType, int flags,
			int keySpec) {
		this.containerName = containerName;
		this.providerName = providerName;
		this.providerType = ProviderType.intToProviderType(providerType);
		this.flags = flags;
		this.keySpec = KeySpec.fromValue(keySpec);
	}

	public String getContainerName() {
		return containerName;
	}

	public String getProviderName() {
		return providerName;
	}

	public ProviderType getProviderType() {
		return providerType;
	}

	public int getFlags() {
		return flags;
	}

	public KeySpec getKeySpec() {
		return keySpec;
	}

	public boolean equals(Object o) {
		if (!(o instanceof CryptKeyProvInfo)) {
			return false;
		}
		CryptKeyProvInfo other = (CryptKeyProvInfo) o;
		return String.valueOf(containerName).equals(String.valueOf(other.containerName))
				&& String.valueOf(providerName).equals(String.valueOf(other.providerName));
	}

	public int hashCode() {
		return String.valueOf(containerName).hashCode() ^ String.valueOf(providerName).hashCode();
	}
}
