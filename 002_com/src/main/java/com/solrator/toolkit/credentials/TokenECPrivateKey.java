/*
 * Names the algorithm EC for a token key; the handles and slot go unchanged to TokenPrivateKey,
 * which signs and deletes on the token.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

/**
 * An EC private key on a PKCS#11 token.
 */
final class TokenECPrivateKey extends TokenPrivateKey
{
    TokenECPrivateKey(PKCS11LibraryConnection connection, long sessionHandle, long objectHandle, long slotId)
    {
        super(connection, sessionHandle, objectHandle, slotId);
    }

    public String getAlgorithm()
    {
        return "EC";
    }
}
