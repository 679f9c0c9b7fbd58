package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * What a UAL (unattended login) file holds once opened: the profile password, and whether the
 * file should be bound again (it was written in an older format).
 */
final class ExtractedUALData
{
    private final SecureStringBuffer password;
    private final boolean updateRequired;

    ExtractedUALData(SecureStringBuffer password, boolean updateRequired)
    {
        this.password = password;
        this.updateRequired = updateRequired;
    }

    SecureStringBuffer getPassword()
    {
        return password;
    }

    boolean isUpdateRequired()
    {
        return updateRequired;
    }
}
