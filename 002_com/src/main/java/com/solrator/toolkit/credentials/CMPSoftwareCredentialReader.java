package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * This class provides the public interface to a GKM&reg; Software Credential source.
 * See {@link CMPCredentialReader} for further information.
 */
public abstract class CMPSoftwareCredentialReader extends CMPCredentialReader
{
    private SoftwareEpfCreator softwareDelegate;
    
    /**
     * Only the two credentials are checked; config is passed on as given. One SoftwareEpfCreator
     * serves as delegate, engine and softwareDelegate, so every setter reaches the same object.
     */
    CMPSoftwareCredentialReader(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode, CreationMode config)
    {
        if (referenceNumber == null) {
            throw new IllegalArgumentException("'referenceNumber' cannot be null");
        }
        if (authorizationCode == null) {
            throw new IllegalArgumentException("'authroizationCode' cannot be null");
        }
        softwareDelegate = new SoftwareEpfCreator(referenceNumber, authorizationCode, config);
        delegate = softwareDelegate;
        engine = softwareDelegate;
    }

    /**
     * Set the utility used to generate the client key pair.
     * 
     * @param keyGenerationUtil the key generation utility to use
     */
    public final void setClientKeyGenerationUtil(KeyGenerationUtil keyGenerationUtil)
    {
        softwareDelegate.setKeyGenerator(keyGenerationUtil);
    }
}
