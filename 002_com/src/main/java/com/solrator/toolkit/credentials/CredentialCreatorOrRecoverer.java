package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * A GKM&reg; software credential source that creates or recovers the user's digital identity, as
 * the user's state at the CA asks, from the reference number and authorization code the CA issued;
 * the keys are made in software and the digital identity is written through the user's credential
 * writer.
 */
public final class CredentialCreatorOrRecoverer extends CMPSoftwareCredentialReader
{
    public CredentialCreatorOrRecoverer(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode)
    {
        super(referenceNumber, authorizationCode, CreationMode.AUTO_DETECT);
    }

    @Override
    public String getType()
    {
        return "CredentialCreatorOrRecoverer";
    }
}
