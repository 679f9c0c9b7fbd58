package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * A GKM&reg; software credential source that creates a new digital identity (the user's state at
 * the CA is 'added'), from the reference number and authorization code the CA issued; the keys are
 * made in software and the digital identity is written through the user's credential writer.
 */
public final class CredentialCreator extends CMPSoftwareCredentialReader
{
    public CredentialCreator(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode)
    {
        super(referenceNumber, authorizationCode, CreationMode.CREATE);
    }

    @Override
    public String getType()
    {
        return "CredentialCreator";
    }
}
