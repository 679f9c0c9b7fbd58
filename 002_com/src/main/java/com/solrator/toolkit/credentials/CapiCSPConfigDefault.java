package com.solrator.toolkit.credentials;

/**
 * The CSP choice used when none is configured: the given default CSP (or the built-in choice when
 * null), the CSP already holding the keys on update, and no smart card CSP for "Any".
 */
public class CapiCSPConfigDefault implements CapiCSPConfig
{
    private final String defaultCSP;

    public CapiCSPConfigDefault(String defaultCSP)
    {
        this.defaultCSP = defaultCSP;
    }

    public String getDefaultCSP()
    {
        return defaultCSP;
    }

    public boolean getRequestAnySCCSPOnUpdate()
    {
        return false;
    }

    public String getAnySCCSPName(String certDefnName, String[] providerNames)
    {
        return null;
    }
}
