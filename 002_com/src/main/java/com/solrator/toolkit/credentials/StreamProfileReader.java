package com.solrator.toolkit.credentials;

import java.io.InputStream;

/**
 * An implementation of a CredentialReader that reads from an InputStream.
 *
 * @see CredentialWriter
 */

public final class StreamProfileReader extends CredentialReader {

    /**
     * Creates a StreamProfileReader that reads an Entrust Profile from the
     * inputStream object.
     * @param inputStream the input stream from which it loads the profile.
     *
     * @throws IllegalArgumentException if the inputStream is null.
     */
    public StreamProfileReader(InputStream inputStream) {
        // Passes null for both optional settings.
        this(inputStream, null, null);
    }

    /**
     * Creates a StreamProfileReader that reads an Entrust Profile from the
     * inputStream object, with two optional string settings.
     *
     * @param inputStream the input stream from which it loads the profile.
     * @param startPassword the first optional setting (may be <code>null</code>).
     * @param stopPassword the second optional setting (may be <code>null</code>).
     *
     * @throws IllegalArgumentException if the inputStream is null.
     */
    public StreamProfileReader(InputStream inputStream, String startPassword, String stopPassword) {
        super();

        // Only the stream is required; both string settings may be null.
        if (inputStream == null) {
            throw new IllegalArgumentException("'inputStream' cannot be null");
        }

        // The engine is created only after the null check.
        engine = new StreamProfileReaderImpl(inputStream, startPassword, stopPassword);
    }

    /**
     * Returns the type of this CredentialReader.
     * @return    the name of the CredentialReader implementation.
     */
    @Override
    public String getType() {

        return "StreamProfileReader";
    }

}
