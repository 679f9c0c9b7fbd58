package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * Reads a digital identity from the CA with a reference number and authorization code: recovers the digital identity
 * of a user, with its keys generated on a PKCS#11 token and written there.
 */
public final class TokenCredentialRecoverer extends CMPTokenCredentialReader
{
    /** For a token whose PINs are set: the security officer's and the user's. */
    public TokenCredentialRecoverer(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode, long slotID,
        PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin, SecureStringBuffer userPin)
    {
        super(referenceNumber, authorizationCode, slotID, pkcs11LibraryConnection, soPin, userPin, CreationMode.RECOVER);
    }

    /** For a token to be initialized with the security officer PIN and the label. */
    public TokenCredentialRecoverer(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode, long slotID,
        PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin, String tokenLabel)
    {
        super(referenceNumber, authorizationCode, slotID, pkcs11LibraryConnection, soPin, tokenLabel, CreationMode.RECOVER);
    }

    @Override
    public String getType()
    {
        return "TokenCredentialRecoverer";
    }
}
