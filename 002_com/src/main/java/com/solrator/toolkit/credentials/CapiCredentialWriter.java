package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.security.Provider;
import java.security.Security;

/**
 * This class provides the public interface to a CAPI certificate store (credential sink).
 */
public class CapiCredentialWriter extends CredentialWriter
{
    /**
     * Shared trace log. The CAPI identity, filter and certificate-info classes in this package
     * also write through it.
     */
    static final TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.credentials.CapiCredentials", "CapiCredentials");

    /**
     * The JCA provider that signs with keys held in MS-CAPI key containers (CapiSignature); it is
     * added to the JDK's providers when this class is first used.
     */
    static final Provider provider = new Provider("MSCAPI", "1.0", "Signatures with keys in MS-CAPI key containers") {
        {
            for (String name : new String[] {"SHA1withRSA", "SHA256withRSA"}) {
                put("Signature." + name, CapiSignature.class.getName() + "$" + name);
                put("Signature." + name + " SupportedKeyClasses", CapiPrivateKey.class.getName());
            }
        }
    };

    static {
        Security.addProvider(provider);
    }

    /**
     * Create a credential writer using the default configuration.
     */
    public CapiCredentialWriter()
    {
        // Same settings as the two-argument constructor called with true and null:
        // forceSecureKeyImport on, no CSP configuration.
        engine = new CapiCredentialWriterImpl(true, null, true);
    }

    /**
     * Create a credential writer using the default configuration, setting the forceSecureKeyImport
     * option to the specified value.
     * @param forceSecureKeyImport the forceSecureKeyImport option
     */
    public CapiCredentialWriter(boolean forceSecureKeyImport)
    {
        this(forceSecureKeyImport, null);
    }

    /**
     * Create a credential writer using a configuration block {@link CapiCSPConfig} and other options
     *
     * @param forceSecureKeyImport the forceSecureKeyImport option
     * @param cspConfig the CSP configuration, or null
     */
    public CapiCredentialWriter(boolean forceSecureKeyImport, CapiCSPConfig cspConfig)
    {
        engine = new CapiCredentialWriterImpl(forceSecureKeyImport, cspConfig, true);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getType()
    {
        return "CapiCredentialWriter";
    }

    /**
     * Remove the specified CAPI identity from the CAPI storage.
     * @param capiIdentity the identity to remove
     * @throws com.solrator.toolkit.exceptions.CapiException if the identity could not be removed
     */
    public static void eraseIdentity(CapiIdentity capiIdentity)
        throws CapiException
    {
        // Static: acts on the given identity directly and needs no writer instance or engine.
        CapiCredentialWriterImpl.deleteCertificates(capiIdentity);
    }

    /**
     * Returns true if the CA certificates are going to be written to the Capi certificate storage
     *
     * @return the writeCACertificates attribute
     */
    public boolean getWriteCACertificates()
    {
        // This and the accessors below cast engine to CapiCredentialWriterImpl. The cast holds
        // because every constructor assigns one.
        return ((CapiCredentialWriterImpl)engine).getStoreCertificates();
    }

    /**
     * Returns whether writing to the certificate store is enabled
     *
     * @return the writeToCertStore flag
     */
    public boolean isWriteToCertStoreEnabled()
    {
        return ((CapiCredentialWriterImpl)engine).getWriteToSystemStore();
    }

    /**
     * Enable or disable writing to the certificate store
     *
     * @param writeToIdentityRepository the boolean value to set.
     */
    public void setWriteToCertStoreEnabled(boolean writeToIdentityRepository)
    {
        ((CapiCredentialWriterImpl)engine).setWriteToSystemStore(writeToIdentityRepository);
    }

    /**
     * Set the forceSecureKeyImport attribute
     *
     * @param forceSecureKeyImport the boolean value to set.
     */
    public void setForceSecureKeyImport(boolean forceSecureKeyImport)
    {
        ((CapiCredentialWriterImpl)engine).setExportable(forceSecureKeyImport);
    }

    /**
     * Get the value of the forceSecureKeyImport attribute
     *
     * @return the boolean value representing the attribute.
     */
    public boolean getForceSecureKeyImport()
    {
        return ((CapiCredentialWriterImpl)engine).getExportable();
    }

    /**
     * Set the silent delete attribute that will be used during write operation.
     *
     * @param silentDelete the boolean value to set.
     */
    public void setSilentDeleteEnabled(boolean silentDelete)
    {
        ((CapiCredentialWriterImpl)engine).setDeleteKeyContainers(silentDelete);
    }

    /**
     * Get the silent delete attribute that will be used during write operation.
     *
     * @return the boolean attribute value.
     */
    public boolean isSilentDeleteEnabled()
    {
        return ((CapiCredentialWriterImpl)engine).getDeleteKeyContainers();
    }

}
