/*
 * Names the algorithm RSA for a token key; TokenSignature accepts only this key type and signs
 * through TokenPrivateKey's session and object handles.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

/**
 * An RSA private key on a PKCS#11 token.
 */
final class TokenRSAPrivateKey extends TokenPrivateKey
{
    TokenRSAPrivateKey(PKCS11LibraryConnection connection, long sessionHandle, long objectHandle, long slotId)
    {
        super(connection, sessionHandle, objectHandle, slotId);
    }

    public String getAlgorithm()
    {
        return "RSA";
    }
}
