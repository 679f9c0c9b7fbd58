package com.solrator.toolkit.credentials;

import java.io.OutputStream;

/**
 * An implementation of a CredentialWriter that writes to an OutputStream.
 *
 * @see CredentialReader
 */
public final class StreamProfileWriter
        extends CredentialWriter {

    /**
     * Hash counts are checked against MINIMUM_HASH_COUNT; DEFAULT_HASH_COUNT is twice that
     * minimum.
     */
    public static final String DEFAULT_PROTECTION_ALGORITHM = "pbeWithSHA1AndCAST5-CBC";
    public static final int DEFAULT_HASH_COUNT = 10000;
    public static final int MINIMUM_HASH_COUNT = 5000;


    /**
     * Creates a StreamProfileWriter that writes to outputStream, without specifying a hash count.
     *
     * @param outputStream the stream to where the Entrust Profile is saved to.
     *
     * @throws IllegalArgumentException if outputStream is <code>null</code>
     */
    public StreamProfileWriter(OutputStream outputStream) {
        // Passes a hash count of 0 and no MAC settings through the same null and hash count
        // checks.
        this(outputStream, 0, null, null);
    }

    /**
     * Creates a StreamProfileWriter that writes to outputStream, using the given protection
     * algorithm and hash count.
     * @param outputStream the stream to where the Entrust Profile is saved to.
     * @param protectionAlgorithm the string-representation of a password based encryption algorithm, such as
     * "pbeWithSHA1AndCAST5-CBC".
     * @param hashCount the number of times that the hash function will be applied, checked against
     * {@value #MINIMUM_HASH_COUNT}.
     *
     * @throws IllegalArgumentException if outputStream is <code>null</code>
     */
    public StreamProfileWriter(OutputStream outputStream, String protectionAlgorithm, int hashCount) {
        // Delegates with null MAC settings, so the algorithm and hash count checks run there.
        this(outputStream, protectionAlgorithm, hashCount, null, null);
    }

    /**
     * Creates a StreamProfileWriter that writes to outputStream, using the given hash count.
     * @param outputStream the stream to where the Entrust Profile is saved to.
     * @param hashCount the number of times that the hash function will be applied, checked against
     * {@value #MINIMUM_HASH_COUNT}.
     *
     * @throws IllegalArgumentException if outputStream is <code>null</code>
     */
    public StreamProfileWriter(OutputStream outputStream, int hashCount) {
        // Delegates with null MAC settings.
        this(outputStream, hashCount, null, null);

    }

    /**
     * Creates a StreamProfileWriter that writes to outputStream, using the given hash count
     * and MAC settings.
     * @param outputStream the stream to where the Entrust Profile is saved to.
     * @param hashCount the number of times that the hash function will be applied, checked against
     * {@value #MINIMUM_HASH_COUNT}.
     * @param macAlgorithmStr the MAC algorithm setting (may be <code>null</code>).
     * @param macAlgorithmSpecificData the MAC algorithm specific data (may be <code>null</code>).
     *
     * @throws IllegalArgumentException if outputStream is <code>null</code>
     */
    public StreamProfileWriter(OutputStream outputStream, int hashCount, String macAlgorithmStr, String macAlgorithmSpecificData) {
        super();

        if (outputStream == null) {
            throw new IllegalArgumentException("'outputStream' cannot be null");
        }
        // The hash count is checked only after the stream has passed its null check.
        ProtectedIniFile.checkHashCount(hashCount, MINIMUM_HASH_COUNT);

        // The MAC settings are passed on as given and may be null.
        engine = new StreamProfileWriterImpl(outputStream, hashCount, macAlgorithmStr, macAlgorithmSpecificData);
    }

    /**
     * Creates a StreamProfileWriter that writes to outputStream, using the given protection
     * algorithm, hash count and MAC settings.
     * @param outputStream the stream to where the Entrust Profile is saved to.
     * @param protectionAlgorithm the string-representation of a password based encryption algorithm, such as
     * "pbeWithSHA1AndCAST5-CBC".
     * @param hashCount the number of times that the hash function will be applied, checked against
     * {@value #MINIMUM_HASH_COUNT}.
     * @param macAlgorithmStr the MAC algorithm setting (may be <code>null</code>).
     * @param macAlgorithmSpecificData the MAC algorithm specific data (may be <code>null</code>).
     *
     * @throws IllegalArgumentException if outputStream is <code>null</code>
     */
    public StreamProfileWriter(OutputStream outputStream, String protectionAlgorithm, int hashCount, String macAlgorithmStr, String macAlgorithmSpecificData) {
        super();

        if (outputStream == null) {
            throw new IllegalArgumentException("'outputStream' cannot be null");
        }

        // The algorithm name is checked before the hash count, so an unknown name is reported
        // first.
        EntrustProfileProtectionAlgorithms.checkAlgorithm(protectionAlgorithm);
        ProtectedIniFile.checkHashCount(hashCount, MINIMUM_HASH_COUNT);

        // The engine is built only after every check has passed.
        engine = new StreamProfileWriterImpl(outputStream, hashCount, macAlgorithmStr, macAlgorithmSpecificData);
        if (protectionAlgorithm != null) ((StreamProfileWriterImpl) engine).setMacAlgorithm(protectionAlgorithm);
    }

    /**
     * Returns the type of this CredentialWriter.
     * @return    "StreamProfileWriter"
     */
    @Override
    public String getType() {
        return "StreamProfileWriter";
    }


}
