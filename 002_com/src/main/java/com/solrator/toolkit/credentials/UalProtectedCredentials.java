/*
 * Wraps another credential and feeds it a password extracted from a separate protected stream, in
 * place of any password a caller passes in. The constructor takes the wrapped credential from the
 * reader's engine and extracts the password. It remembers the save filename only when the
 * extracted data reports that an update is required, and prepare() later binds the password to
 * that file. Almost every other method forwards to the wrapped credential.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;

final class UalProtectedCredentials extends AbstractCredential
{

    private AbstractCredential base;
    private SecureStringBuffer ualPassword;
    private String saveFilename;

    UalProtectedCredentials(CredentialReader store, InputStream ualProtected, String saveAs)
        throws UserFatalException, IOException
    {
        if (store == null)
            throw new IllegalArgumentException("The user's credential reader is required (cannot be null)");

        // Takes the engine from the store rather than the store itself, and every delegating
        // method below relies on it.
        this.base = store.getEngine();

        ExtractedUALData ualData = UALUtil.extractPassword(ualProtected);
        this.ualPassword = ualData.getPassword();
        // Closes ualProtected once the password has been extracted, so callers must not reuse that
        // stream.
        ualProtected.close();

        if (ualData.isUpdateRequired())
        {
            // saveAs may be null, in which case prepare() writes nothing.
            this.saveFilename = saveAs;
        }
    }

    @Override
    void prepare() throws UserFatalException, FileNotFoundException
    {
        if (saveFilename != null)
        {
            // FileOutputStream creates or truncates the file named saveFilename before
            // UALUtil.bind receives the stream.
            UALUtil.bind(ualPassword, new FileOutputStream(saveFilename));
        }
    }

    @Override
    void read(User user, SecureStringBuffer unused)
         throws CertificateException, UserFatalException, UserBadPasswordException
    {
        // The password argument is ignored, and the password extracted in the constructor is
        // passed on instead.
        base.read(user, ualPassword);
    }

    @Override
    ReaderType getCredentialType()
    {
        return base.getCredentialType();
    }

    @Override
    User getUser()
    {
        return base.getUser();
    }

    @Override
    void authenticate(User user, SecureStringBuffer unused)
        throws UserBadPasswordException, CertificateException
    {
        // Authentication also ignores the caller's password and uses the extracted one.
        base.authenticate(user, ualPassword);
    }

    @Override
    CredentialSet getStore()
    {
        return base.getStore();
    }

    @Override
    SecureStringBuffer getPassword()
    {
        return base.getPassword();
    }

    @Override
    void setPassword(SecureStringBuffer password)
    {
        base.setPassword(password);
    }

    @Override
    void wipe()
    {
        // Wipes the wrapped credential first, then this object's inherited state, then the
        // extracted password.
        if (base != null)
            base.wipe();
        super.wipe();
        ualPassword.wipe();
    }

    @Override
    boolean needsRepair()
    {
        // Always reports that repair is needed, whatever the wrapped credential's state.
        return true;
    }

    @Override
    AbstractCredential unwrap()
    {
        return base;
    }

    @Override
    final void manageKeys() throws UserKeyManagementException
    {
        base.manageKeys();
    }

}
