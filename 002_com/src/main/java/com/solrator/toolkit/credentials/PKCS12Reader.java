package com.solrator.toolkit.credentials;

import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements a PKCS#12 Reader, which is an
 * object that allows obtaining key material from a PKCS#12 file (*.pfx/*.p12).
 *
 * @see CredentialWriter
 */
public class PKCS12Reader
        extends CredentialReader {

    /**
     * Instantiates a new PKCS12Reader instance from its inputStream.
     *
     * @param inputStream The InputStream containing a password-protected PKCS#12 file.
     *
     * @throws PKCSParsingException If the InputStream cannot be parsed as PKCS#12.
     * @throws IOException If reading the InputStream fails.
     */
    public PKCS12Reader(InputStream inputStream)
            throws PKCSParsingException, IOException {
        super();
        // Reading and parsing happen at construction, so stream and format errors surface from
        // this constructor.
        engine = new PKCS12ReaderImpl(inputStream);
    }


    /**
     * Returns the type of this CredentialReader.
     * @return the name of the CredentialReader implementation.
     */
    @Override
    public String getType() {
        return "PKCS12Reader";
    }
}
