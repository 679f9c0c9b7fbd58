package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.Initializer;

import java.io.File;
import java.io.IOException;

/**
 * A SingleLoginReader object is used to load credentials through a PKCS#11 library.
 *
 * @see CredentialWriter
 */

public final class SingleLoginReader extends CredentialReader {

    /**
     * Constructs a SingleLoginReader.
     *
     * @param applicationPath the path to the application file.
     * @param entrustIniFile the path to an Entrust.ini file.
     * @param hardwareFile the path to an optional hardware file (may be <code>null</code>).
     * @throws IllegalArgumentException if applicationPath or entrustIniFile is <code>null</code>, or if
     * a given file does not exist, is not a file or cannot be read.
     * @throws UserFatalException if an error occurs while creating the reader.
     */
    public SingleLoginReader(String applicationPath, String entrustIniFile, String hardwareFile) throws UserFatalException {
        super();
        // Null checks run before the file checks, so a missing argument gets its own message.
        if (applicationPath == null) {
            throw new IllegalArgumentException("'applicationPath' cannot be null");
        }
        if (entrustIniFile == null) {
            throw new IllegalArgumentException("'entrustIniFile' cannot be null");
        }
        // The IOException message is prefixed with the parameter name, for example
        // "'entrustIniFile' - The file 'x' does not exist".
        try {
            checkReadableFile(applicationPath);
        } catch (Exception ee) {
            throw new IllegalArgumentException("'applicationPath' - " + ee.getMessage());
        }
        try {
            checkReadableFile(entrustIniFile);
        } catch (Exception e) {
            throw new IllegalArgumentException("'entrustIniFile' - " + e.getMessage());
        }
        try {
            // The hardware file is optional and is checked only when given.
            if (hardwareFile != null) {
                checkReadableFile(hardwareFile);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("'etHardwareFile' - " + e.getMessage());
        }

        // Providers are set up only after every argument has passed, and before the engine is
        // built.
        Initializer.getInstance().setProviders();
        engine = new SingleLoginReaderImpl(applicationPath, entrustIniFile, hardwareFile);
    }

    /**
     * Returns the type of this CredentialReader ("SingleLoginReader").
     */
    @Override
    public String getType() {
        return "SingleLoginReader";
    }

    /**
     * Closes the connection to the PKCS11 library.
     *
     * @throws UserFatalException if the close fails.
     */
    public void closePKCS11LibraryConnection() throws UserFatalException {
        ((SingleLoginReaderImpl) engine).closeTokenConnection();
    }


    /**
     * Checks in order that the file exists, is a normal file and is readable; the first failure is
     * reported.
     */
    private void checkReadableFile(String fileName) throws IOException {
        File file = new File(fileName);

        if (!file.exists()) {
            throw new IOException("The file '" + fileName + "' does not exist");
        } else if (!file.isFile()) {
            throw new IOException("'" + fileName + "' is not a file");
        } else if (!file.canRead()) {
            throw new IOException("The file '" + fileName + "' cannot be read");
        }

    }

}
