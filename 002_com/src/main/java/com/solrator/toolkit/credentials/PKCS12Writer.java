package com.solrator.toolkit.credentials;

import com.solrator.toolkit.CertificateSet;

import java.io.OutputStream;

/**
 * This class implements a PKCS Version 12 Writer, which is an
 * object that exports a user's credentials to a PKCS #12 file (*.pfx/*.p12).
 *
 * @see CredentialReader
 */
public class PKCS12Writer extends CredentialWriter {
    /**
     * The same object as engine. The setters below configure the engine through this reference.
     */
    private PKCS12CredentialWriter delegate;

    /**
     * The export options form the contiguous range 0 to 4. The constructor's range check depends
     * on this, so a new option must extend that range.
     */
    public static final int SIGNING_KEY = 0;
    public static final int DECRYPTION_KEY = 1;
    public static final int SIGNING_AND_DECRYPTION_KEYS = 2;
    public static final int ALL_LATEST_KEYS = 3;
    public static final int ALL_KEYS = 4;

    /**
     * Instantiates a PKCS12Writer instance from its outputStream. The hash count parameter
     * specifies the number of times the password should be hashed through the digest function.
     *
     * @param outputStream the stream that the PKCS#12 profile will be written to
     * @param exportOption an integer specifying which keys will be exported (e.g. SIGNING_KEY).
     * @param hashCount the number of times the password should be hashed through the digest function.
     *
     * @throws IllegalArgumentException if the exportOption argument is not one of the defined modes
     */
    public PKCS12Writer(OutputStream outputStream, int exportOption, int hashCount) {
        super();

        // Rejects any value outside SIGNING_KEY to ALL_KEYS before a delegate is created.
        if (exportOption < SIGNING_KEY || exportOption > ALL_KEYS) {
            throw new IllegalArgumentException("Invalid key export mode specified.");
        }
        delegate = new PKCS12CredentialWriter(outputStream, exportOption, hashCount);
        this.engine = delegate;

    }

    /**
     * Instantiates a PKCS12Writer instance from its outputStream that exports all latest keys.
     * The hash count parameter specifies the number of times the password should be hashed
     * through the digest function.
     *
     * @param outputStream        The stream that the PKCS#12 profile will be written to.
     * @param hashCount           The number of times the password should be hashed through the digest function.
     */
    public PKCS12Writer(OutputStream outputStream, int hashCount) {
        super();

        // Needs no range check, because ALL_LATEST_KEYS is a defined option.
        delegate = new PKCS12CredentialWriter(outputStream, PKCS12Writer.ALL_LATEST_KEYS, hashCount);
        this.engine = delegate;
    }

    @Override
    public String getType() {
        return "PKCS12Writer";
    }

    /**
     * Set the certificates that are to be exported.
     */
    public void setCertificatesToExport(CertificateSet certSet) {
        // certSet must not be null; it is dereferenced directly.
        delegate.setCertificates(certSet.getCertificates());
    }

    /**
     * Set whether EC keys are exported in the legacy format.
     */
    public void setUseLegacyEcKeyFormat(boolean useLegacyEcKeyFormat) {
        delegate.setUseEntrustFormat(useLegacyEcKeyFormat);
    }

    /**
     * Set whether CA certificates are exported.
     */
    public void setExportCaCertificates(boolean exportCaCertificates) {
        delegate.setIncludeChain(exportCaCertificates);
    }

}
