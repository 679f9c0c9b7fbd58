/*
 * Creates or recovers a user's keys in a CryptoAPI store when the user's credential writer is a
 * CAPI writer. read checks eligibility, starts a session, loads the writer engine from this
 * reader, generates keys through CapiKeyGenerator, builds a CredentialSet tagged with the writer's
 * alias, configures the writer and finishes the operation. Any failure calls wipe and is rethrown
 * wrapped in UserFatalException.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.KeyException;

public class InternalCapiCmpCredentialReader extends BaseCredentialReader {

    public InternalCapiCmpCredentialReader(SecureStringBuffer transferUrl, AuthorizationCode accessCode, CreationMode mode) {
        super(transferUrl, accessCode, mode);
    }

    /**
     * Empty body: this reader performs no authentication step, and the second argument is ignored.
     */
    @Override
    void authenticate(User user, SecureStringBuffer notUsed) {
    }

    @Override
    ReaderType getCredentialType() {

        // Maps operationType to a reader type; any value other than these three throws
        // EntrustLogicError.
        switch (operationType) {
            case CREATE:
                return ReaderType.CAPI_CREDENTIAL_CREATOR;

            case RECOVER:
                return ReaderType.CAPI_CREDENTIAL_RECOVERER;

            case AUTO_DETECT:
                return ReaderType.CAPI_CREDENTIAL_CREATOR_OR_RECOVERER;

            default:
                throw new EntrustLogicError();
        }
    }

    @Override
    void read(User user, SecureStringBuffer passphrase) throws UserFatalException {

        try {

            this.checkUserEligible(user);
            CredentialWriterEngine engine = user.getCredentialWriter().getEngine();

            // Only a CAPI_WRITER engine is accepted; any other type throws a UserFatalException,
            // which the outer catch wraps again.
            switch (engine.getType()) {
                case CAPI_WRITER: {
                    CapiCSPConfig cspConfig = ((CapiCredentialWriterImpl) engine).getCspConfig();

                    // The session is set up before the engine loads from this reader, and the
                    // alias from describe(true) is then used for key generation and as the store's
                    // unique id.
                    this.initSession(user);
                    engine.loadFrom(this);
                    String alias = engine.describe(true);

                    CapiKeyGenerator capi = null;

                    // If anything fails once key generation has started, the pending
                    // certificate requests are discarded before the error is passed on
                    try {
                        capi = new CapiKeyGenerator(alias, null, cspConfig, null, passphrase);
                        this.prepareKeys(passphrase, capi, null);
                        try {
                            try {
                                this.store = new CredentialSet(this.session, null);
                            } catch (KeyException e) {
                                throw new UserFatalException("Unable to protect the user's private-keys in memory", e);
                            }

                            this.store.getOptions().setUniqueId(alias);
                            engine.configure(null, this.getCertTypeSettings(), true);
                            // Clearing certReqInfos after configure succeeds leaves nothing for
                            // the outer catch's removeRequests to discard if finishOperation fails
                            // later.
                            this.certReqInfos.clear();
                        } catch (Exception e) {
                            // handleFailure runs on store or configure errors before rethrowing,
                            // so the pending requests are still removed by the outer catch.
                            this.handleFailure(e);
                            throw e;
                        }
                        this.finishOperation();
                    } catch (Exception e) {
                        DigitalIdentity.removeRequests(this.certReqInfos, CapiCredentialWriter.provider);
                        throw e;
                    }
                }
                break;

                default:
                    throw new UserFatalException("Unsupported credential writer; found: '" + engine.getType() + ", supported: ['" + CredentialWriterType.CAPI_WRITER + "']");
            }

        } catch (Exception e) {
            // wipe runs on every failure path, including the unsupported-writer case.
            this.wipe();
            throw new UserFatalException("An error occurred while creating/recovering an Entrust Digital Identity in Microsoft CryptoAPI (MSCAPI) using Entrust format", e);
        }
    }

}
