package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * A GKM&reg; software credential source that recovers the user's digital identity (the user's
 * state at the CA is key recovery), from the reference number and authorization code the CA
 * issued; the keys are made in software and the digital identity is written through the user's
 * credential writer.
 */
public final class CredentialRecoverer extends CMPSoftwareCredentialReader
{
    public CredentialRecoverer(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode)
    {
        super(referenceNumber, authorizationCode, CreationMode.RECOVER);
    }

    @Override
    public String getType()
    {
        return "CredentialRecoverer";
    }
}
