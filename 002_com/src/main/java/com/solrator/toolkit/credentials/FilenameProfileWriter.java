package com.solrator.toolkit.credentials;

import iaik.utils.Util;

import java.io.File;

/**
 * An implementation of a CredentialWriter that writes an Entrust Profile to a file name.
 *
 * @see CredentialReader
 */

public final class FilenameProfileWriter extends CredentialWriter {

    /**
     * Hash counts are checked against MINIMUM_HASH_COUNT; DEFAULT_HASH_COUNT is twice that
     * minimum.
     */
    public static final String DEFAULT_PROTECTION_ALGORITHM = "pbeWithSHA1AndCAST5-CBC";
    public static final int DEFAULT_HASH_COUNT = 10000;
    public static final int MINIMUM_HASH_COUNT = 5000;

    /**
     * Creates a FilenameProfileWriter that writes an Entrust Profile to the file with the name fileName,
     * without specifying a hash count.
     *
     * @param fileName the name of the file where the Entrust profile is serialized to (must not be <code>null</code>)
     *
     * @throws IllegalArgumentException if fileName is <code>null</code>
     */
    public FilenameProfileWriter(String fileName) {
        // Passes a hash count of 0, so this form goes through the same null, file and hash count
        // checks as the two-argument constructor.
        this(fileName, 0);
    }

    /**
     * Creates a FilenameProfileWriter that writes an Entrust Profile to the file with the name fileName,
     * using the given protection algorithm and hash count.
     *
     * @param fileName the name of the file where the Entrust profile is serialized to (must not be <code>null</code>)
     * @param protectionAlgorithm the string-representation of a password based encryption algorithm, such as
     *             "pbeWithSHA1AndCAST5-CBC".
     * @param hashCount the number of times that the hash function will be applied, checked against
     * {@value #MINIMUM_HASH_COUNT}.
     *
     * @throws IllegalArgumentException if fileName is <code>null</code>, if it names something other than a
     * normal file, or if that file cannot be written to.
     */
    public FilenameProfileWriter(String fileName, String protectionAlgorithm, int hashCount) {
        super();

        if (fileName == null) {
            throw new IllegalArgumentException("'fileName' cannot be null");
        }
        // A name that does not exist yet passes, so the file can be created on write. Only an
        // existing entry is checked.
        File file = new File(fileName);
        if (file.exists()) {
            if (!file.isFile()) {
                throw new IllegalArgumentException("'" + fileName + "' does not represent a normal file");
            } else if (Util.doCheckWritePermission() && !file.canWrite()) {
                throw new IllegalArgumentException("'" + fileName + "' represents a file that cannot be written to");
            }
        }
        // The algorithm name is checked before the hash count, so an unknown name is reported
        // first.
        EntrustProfileProtectionAlgorithms.checkAlgorithm(protectionAlgorithm);
        ProtectedIniFile.checkHashCount(hashCount, MINIMUM_HASH_COUNT);

        // The engine is built only after every check has passed, so a rejected argument leaves no
        // engine behind.
        engine = new FilenameProfileWriterImpl(fileName, hashCount);
        if (protectionAlgorithm != null) ((StreamProfileWriterImpl) engine).setMacAlgorithm(protectionAlgorithm);
    }


    /**
     * Creates a FilenameProfileWriter that writes an Entrust Profile to the file with the name fileName,
     * using the given hash count.
     *
     * @param fileName the name of the file where the Entrust profile is serialized to (must not be <code>null</code>)
     * @param hashCount the number of times that the hash function will be applied, checked against
     * {@value #MINIMUM_HASH_COUNT}.
     *
     * @throws IllegalArgumentException if fileName is <code>null</code>, if it names something other than a
     * normal file, or if that file cannot be written to.
     */
    public FilenameProfileWriter(String fileName, int hashCount) {
        super();

        if (fileName == null) {
            throw new IllegalArgumentException("'fileName' cannot be null");
        }
        File file = new File(fileName);
        if (file.exists()) {
            if (!file.isFile()) {
                throw new IllegalArgumentException("'" + fileName + "' does not represent a normal file");
            } else if (Util.doCheckWritePermission() && !file.canWrite()) {
                throw new IllegalArgumentException("'" + fileName + "' represents a file that cannot be written to");
            }
        }
        // Same rule as the three-argument form, without the algorithm check.
        ProtectedIniFile.checkHashCount(hashCount, MINIMUM_HASH_COUNT);

        engine = new FilenameProfileWriterImpl(fileName, hashCount);
    }


    /**
     * Returns the type of this CredentialWriter.
     * @return        the name of the CredentialWriter implementation.
     */
    @Override
    public String getType() {
        return "FilenameProfileWriter";
    }

}
