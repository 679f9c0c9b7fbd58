package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;

/**
 * Stands for the private key of a qualified certificate, whose MS-CAPI key container is never
 * opened: it only names where the key is.
 */
class CapiDummyPrivateKey implements EntrustPrivateKey
{
    private final CryptKeyProvInfo keyProvInfo;

    CapiDummyPrivateKey(CryptKeyProvInfo keyProvInfo)
    {
        this.keyProvInfo = keyProvInfo;
    }

    public String getAlgorithm()
    {
        return "RSA";
    }

    public String getFormat()
    {
        return null;
    }

    public byte[] getEncoded()
    {
        return null;
    }

    public void destroyCriticalData()
    {
    }

    public void delete()
    {
    }

    public String toString()
    {
        return "key in MSCAPI container '" + keyProvInfo.getContainerName() + "' of '"
            + keyProvInfo.getProviderName() + "'";
    }
}
