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
    private SecureStringBuffer password2;
    private String saveFilename;

    UalProtectedCredentials(CredentialReader store, InputStream ualProtected, String saveAs)
        throws UserFatalException, IOException
    {
        if (store == null)
            throw new IllegalArgumentException("The user's credential reader is required (cannot be null)");

        this.base = store.getEngine();

        ExtractedUALData ualData = UALUtil.extractPassword(ualProtected);
        this.password2 = ualData.getPassword();
        ualProtected.close();

        if (ualData.isUpdateRequired())
        {
            this.saveFilename = saveAs;
        }
    }

    @Override
    void prepare() throws UserFatalException, FileNotFoundException
    {
        if (saveFilename != null)
        {
            UALUtil.bind(password2, new FileOutputStream(saveFilename));
        }
    }

    @Override
    void read(User user, SecureStringBuffer unused)
         throws CertificateException, UserFatalException, UserBadPasswordException
    {
        base.read(user, password2);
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
        base.authenticate(user, password2);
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
        if (base != null)
            base.wipe();
        super.wipe();
        password2.wipe();
    }

    @Override
    boolean needsRepair()
    {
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
