/*
 * Writes an Entrust profile to a named file by opening a FileOutputStream for the path in
 * configure and then handing off to the inherited stream-writing logic.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class FilenameProfileWriterImpl extends StreamProfileWriterImpl {

    private String fileName;

    FilenameProfileWriterImpl(String filename, int hashCount) {

        File file = new File(filename);
        String baseName = file.getName();
        // The extension is matched case-insensitively at its last occurrence: for
        // "/data/Alice.EPF" name becomes "/data" and displayName "Alice"; without ".epf" both
        // inherited fields are left as they are.
        int extensionIndex = baseName.toLowerCase().lastIndexOf(".epf");

        if (extensionIndex >= 0) {
            name = file.getParent();  //directory containing the profile
            displayName = baseName.substring(0, extensionIndex); //remove extension .epf
        }

        fileName = filename;
        this.hashCount = hashCount;
    }


    @Override
    void configure(KeyEntry keyinfo,
                   EntrustCertTypeSettings settings, boolean flag)
        throws UserFatalException {

        try {
            // The file is opened, and truncated, only when configure runs; unlike the parent's
            // configure, writable is not cleared afterward, so each further write reopens the
            // file.
            outputStream = new FileOutputStream(fileName);
        } catch (IOException ioexception) {
            throw new UserFatalException(
                "An error occured while writing the Entrust profile format Digital Identity to a file(EPF)",
                ioexception);
        }

        writeProfile(keyinfo, settings);
    }


    @Override
    CredentialWriterType getType() {
        return CredentialWriterType.FILENAME_PROFILE_WRITER;
    }
}
