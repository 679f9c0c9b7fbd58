package com.solrator.toolkit.credentials;

/**
 * One PKCS#11 storage object (a data, certificate or private key object) of a digital identity as
 * CMPForCardMS hands it to a card management system to write on a card: its label and whether it
 * is private (readable only after login).
 */
public abstract class P11StorageObject
{
    private final boolean privateObject;
    private final String label;

    P11StorageObject(boolean privateObject, String label)
    {
        this.privateObject = privateObject;
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    /** True for an object readable only after login. */
    public boolean isPrivate()
    {
        return privateObject;
    }
}
