package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;

/**
 * A private key that stays on a PKCS#11 token: the key object's handle, reached through a session
 * on the token's slot.
 */
abstract class TokenPrivateKey implements EntrustPrivateKey
{
    private final PKCS11LibraryConnection connection;
    private final long sessionHandle;
    private final long objectHandle;
    private final long slotId;

    TokenPrivateKey(PKCS11LibraryConnection connection, long sessionHandle, long objectHandle, long slotId)
    {
        this.connection = connection;
        this.sessionHandle = sessionHandle;
        this.objectHandle = objectHandle;
        this.slotId = slotId;
    }

    long getObjectHandle()
    {
        return objectHandle;
    }

    long getSlotId()
    {
        return slotId;
    }

    /** Signs the data on the token with the PKCS#11 mechanism. */
    byte[] sign(long mechanism, byte[] data) throws UserFatalException
    {
        return connection.getJNIPKCS11().sign(sessionHandle, mechanism, objectHandle, data);
    }

    /** The key cannot leave the token. */
    public String getFormat()
    {
        return null;
    }

    public byte[] getEncoded()
    {
        return null;
    }

    /** Nothing of the key is held in memory. */
    public void destroyCriticalData()
    {
    }

    /** Destroys the key object on the token. */
    public void delete()
    {
        try {
            connection.getJNIPKCS11().destroyObject(sessionHandle, objectHandle);
        } catch (UserFatalException e) {
            throw new IllegalStateException("The private key could not be deleted from the token", e);
        }
    }
}
