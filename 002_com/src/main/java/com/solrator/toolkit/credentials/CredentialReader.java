package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.cert.CertificateException;

/**
 * Base class for readers which obtain a credential from some credential source.
 * <p>
 * {@link #checkPwd(User, SecureStringBuffer)} must be called before any other operations are attempted.
 */
public abstract class CredentialReader
{
    /**
     * The internal credential handler instance
     */
    AbstractCredential engine;

    /**
     * Runs before any subclass constructor body, so providers are registered before a subclass
     * sets up its engine.
     */
    public CredentialReader()
    {
        Initializer.getInstance().setProviders();
    }

    /**
     * Check the password for the credential of the given user.
     */
    public void checkPwd(User target, SecureStringBuffer pwd)
        throws UserBadPasswordException, CertificateException
    {
        // engine is assigned only by subclass constructors; if none was assigned this throws
        // NullPointerException.
        engine.authenticate(target, pwd);
    }

    /**
     * Return the type of this object, suitable for filling the value of a CredentialList.type attribute.
     */
    public abstract String getType();

    /**
     * Return the internal credential handler instance.
     * <P>
     * For use by package internals only.
     */
    AbstractCredential getEngine()
    {
        return engine;
    }

}
