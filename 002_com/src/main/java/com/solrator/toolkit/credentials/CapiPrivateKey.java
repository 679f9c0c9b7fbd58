package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.ProviderInfo;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;

/**
 * A private key that stays in its MS-CAPI key container; the key material is never seen here.
 */
public class CapiPrivateKey implements EntrustPrivateKey {

    private final CryptKey cryptKey;

    CapiPrivateKey(CryptKey cryptKey) {
        this.cryptKey = cryptKey;
    }

    /** The key object for a key in a container: an RSA key is a CapiRsaPrivateKey. */
    public static CapiPrivateKey getInstance(CryptKey cryptKey) throws CapiException {
        return new CapiRsaPrivateKey(cryptKey, cryptKey.getPublicKey());
    }

    public CryptKey getCryptKey() {
        return cryptKey;
    }

    public CryptProvider getCryptProvider() {
        return cryptKey.getCryptProvider();
    }

    public String getAlgorithm() {
        return "RSA";
    }

    /** The key cannot leave its container in plain form. */
    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }

    /** Releases the key and its container handles; the key stays in the container. */
    public void destroyCriticalData() {
        try {
            cryptKey.close();
            cryptKey.getCryptProvider().close();
        } catch (CapiException e) {
            // already released
        }
    }

    /** Releases the key and deletes its key container. */
    public void delete() {
        CryptProvider container = cryptKey.getCryptProvider();
        ProviderInfo info = container.getProviderInfo();
        destroyCriticalData();
        try {
            CryptProvider.getInstance(container.getContainerName(), info.getProviderName(), info.getProviderType(), 16);
        } catch (CapiException e) {
            throw new IllegalStateException("The key container could not be deleted", e);
        }
    }
}
