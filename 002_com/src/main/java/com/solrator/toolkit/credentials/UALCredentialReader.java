/*
 * Builds a UalProtectedCredentials engine from a profile source, the isUserPrompter stream and an
 * optional dirSave path. The profile source is either a raw stream, wrapped in a
 * StreamProfileReader, or an existing CredentialReader. The forms without dirSave pass null for
 * it.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;

import iaik.utils.Base64Exception;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a profile and keys that are protected by a UAL.
 */
public final class UALCredentialReader extends CredentialReader {
    
    public UALCredentialReader(InputStream isProfile, InputStream isUserPrompter)
                        throws Base64Exception, UserFatalException, IOException {
        this.engine = new UalProtectedCredentials(new StreamProfileReader(isProfile), isUserPrompter, null);
    }
    
    public UALCredentialReader(InputStream isProfile, InputStream isUserPrompter, String dirSave)
                        throws Base64Exception, UserFatalException, IOException {
        this.engine = new UalProtectedCredentials(new StreamProfileReader(isProfile), isUserPrompter, dirSave);
    }
    
    public UALCredentialReader(CredentialReader reader, InputStream isUserPrompter)
                        throws Base64Exception, UserFatalException, IOException {
        // Reuses the given reader as the profile source instead of parsing a stream here.
        this.engine = new UalProtectedCredentials(reader, isUserPrompter, null);
    }
    
    public UALCredentialReader(CredentialReader reader, InputStream isUserPrompter, String dirSave)
                        throws Base64Exception, UserFatalException, IOException {
        this.engine = new UalProtectedCredentials(reader, isUserPrompter, dirSave);
    }
    
    @Override
    public String getType() {
        return "UALCredentialReader";
    }
    
};
