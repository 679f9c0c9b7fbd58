package com.solrator.toolkit.credentials;

/**
 * Which cryptographic service provider (CSP) MS-CAPI keys are written to.
 */
public interface CapiCSPConfig
{
    /** The CSP for keys whose certificate definition names none; null for the built-in choice. */
    String getDefaultCSP();

    /** Whether a key update asks for a new smart card CSP rather than the one holding the keys. */
    boolean getRequestAnySCCSPOnUpdate();

    /**
     * The smart card CSP to use for a certificate definition that asks for "Any".
     *
     * @param certDefnName the certificate definition's name
     * @param providerNames the CSPs installed
     * @return the chosen CSP's name, or null for the default CSP
     */
    String getAnySCCSPName(String certDefnName, String[] providerNames);
}
