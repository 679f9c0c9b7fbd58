/*
 * A writer that never accepts a credential to write: loadFrom always throws and isLoaded reports
 * false, so the only operation with an effect is unlock, which hands the password change to the
 * login interface.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserCancelledException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

final class SingleLoginCredentialWriter extends CredentialWriterEngine {

    private JNIELI loginInterface;

    public SingleLoginCredentialWriter(JNIELI loginInterface) {
        this.loginInterface = loginInterface;
    }


    @Override
    CredentialWriterType getType() {
        return CredentialWriterType.SINGLE_LOGIN_WRITER;
    }


    /**
     * Does nothing; since loadFrom never succeeds there is no credential to write.
     */
    @Override
    void configure(KeyEntry keyInfo,
            EntrustCertTypeSettings settings, boolean keyRolloverAllowed)
            throws UserFatalException {
    }


    @Override
    void loadFrom(AbstractCredential credentialReader)
            throws UserFatalException {

       
        throw new UserFatalException("Cannot write a Digital Identity store in single login mode.");
    }


    @Override
    boolean isLoaded() {
        return false;
    }


    @Override
    void unlock(SecureStringBuffer password, SecureStringBuffer newPassword)
            throws UserFatalException {

        // The password arguments are ignored; the change happens inside changePassword, and a
        // cancellation there becomes a UserFatalException.
        try {
            loginInterface.changePassword();
        } catch (UserCancelledException cancelled) {
            throw new UserFatalException("User cancelled the password change!");
        }
    }
}
