package com.solrator.toolkit.credentials;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates over the identities of a CapiIdentities collection, which cannot be changed through it.
 */
class IdentityIterator implements Iterator
{
    private final Iterator identities;

    IdentityIterator(List identities)
    {
        this.identities = identities.iterator();
    }

    public boolean hasNext()
    {
        return identities.hasNext();
    }

    public Object next()
    {
        return identities.next();
    }

    public void remove()
    {
        throw new UnsupportedOperationException("CapiIdentities cannot be changed");
    }
}
