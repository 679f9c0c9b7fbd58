package com.solrator.toolkit.credentials;

/**
 * A key container name the toolkit did not write; only the same container is the same identity.
 */
public class CapiKeyContainerName extends CapiContainerName
{
    CapiKeyContainerName(String name)
    {
        super(name);
    }

    public boolean belongsToSameIdentity(CapiContainerName other)
    {
        return other instanceof CapiKeyContainerName && getName().equals(other.getName());
    }
}
