package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * A GKM&reg; credential source that recovers the user's digital identity (the user's state at the CA is key recovery), from the reference number and authorization code the CA
 * issued; the keys are made in MS-CAPI key containers and the digital identity is written through
 * the user's CAPI credential writer.
 */
public final class CapiCredentialRecoverer extends CMPCredentialReader
{
    public CapiCredentialRecoverer(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode)
    {
        delegate = new InternalCapiCmpCredentialReader(referenceNumber, authorizationCode, CreationMode.RECOVER);
        engine = delegate;
    }

    @Override
    public String getType()
    {
        return "CapiCredentialRecoverer";
    }
}
