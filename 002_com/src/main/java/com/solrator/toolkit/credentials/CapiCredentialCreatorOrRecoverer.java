package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * A GKM&reg; credential source that creates or recovers the user's digital identity, as the user's state at the CA asks, from the reference number and authorization code the CA
 * issued; the keys are made in MS-CAPI key containers and the digital identity is written through
 * the user's CAPI credential writer.
 */
public final class CapiCredentialCreatorOrRecoverer extends CMPCredentialReader
{
    public CapiCredentialCreatorOrRecoverer(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode)
    {
        delegate = new InternalCapiCmpCredentialReader(referenceNumber, authorizationCode, CreationMode.AUTO_DETECT);
        engine = delegate;
    }

    @Override
    public String getType()
    {
        return "CapiCredentialCreatorOrRecoverer";
    }
}
