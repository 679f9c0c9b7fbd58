package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CertContext;

/**
 * This class provides the public interface to a Microsoft Capi certificate source.
 */
public final class CapiCredentialReader extends CredentialReader
{
    /**
     * Create a credential reader from a {@link CapiIdentity}.
     *
     * @see com.solrator.toolkit.credentials.CapiIdentities#findIdentities()
     */
    public CapiCredentialReader(CapiIdentity identity)
    {
        // The superclass constructor has already registered the providers; all reading work is
        // left to CapiCredentialReader2.
        engine = new CapiCredentialReader2(identity);
    }

    /**
     * Create a credential reader from an array of {@link CertContext} objects.
     */
    public CapiCredentialReader(CertContext[] contexts)
    {
        engine = new CapiCredentialReader2(contexts);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType()
    {
        // Fixed string used as the CredentialList type value.
        return "CapiCredentialReader";
    }

}
