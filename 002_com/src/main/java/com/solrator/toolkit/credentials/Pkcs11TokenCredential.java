package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.KeyException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Creates or recovers an Entrust digital identity on a PKCS#11 device in Entrust format.
 * 
 */
class Pkcs11TokenCredential extends BaseCredentialReader implements Pkcs11CredentialView {

    private PKCS11LibraryConnection connection;
    private JNIPKCS11 jniPkcs11;
    private long sessionHandle;
    private long slotId;

	/**
	 * Both secrets are wiped and nulled as soon as the token sessions are open.
	 */
	private SecureStringBuffer secretBuffer;
    private SecureStringBuffer secondaryBuffer;

    private String tokenLabel;
    
    private boolean publicUserCerts;
    private boolean publicCACerts;
    private List apfKeyInfo;
    private TokenDeletionMechanism deletionMechanism;
    
    /**
     * Set during read: 3 for transaction types below 7, otherwise 4.
     */
    private int entrustProfileVersion;
    
    /**
     * Creates a Pkcs11TokenCredential.
     * 
     * @param username - user name
     * @param authCode - authorization code
     * @param p11LibConn - PKCS#11 library connection
     * @param slotId - slot source
     * @param creationMode - whether this credential is for recovery only, creation only or both.
     */
    private Pkcs11TokenCredential(SecureStringBuffer username, AuthorizationCode authCode,
                          PKCS11LibraryConnection p11LibConn, long slotId,
                          CreationMode creationMode) {
        super(username, authCode, creationMode);

        this.slotId = slotId;
        this.connection = p11LibConn;
        this.publicCACerts = false;
    }

    /**
     * Creates a Pkcs11TokenCredential.
     * 
     * @param username - user name
     * @param authCode - authorization code
     * @param p11LibConn - PKCS#11 library connection
     * @param slotId - slot source
     * @param password - secret used when opening the token sessions; wiped once the sessions are open
     * @param name - token label
     * @param creationMode - whether this credential is for recovery only, creation only or both.
     */
    Pkcs11TokenCredential(SecureStringBuffer username, AuthorizationCode authCode,
                          PKCS11LibraryConnection p11LibConn, long slotId, SecureStringBuffer password,
                          String name, CreationMode creationMode) {
        this(username, authCode, p11LibConn, slotId, creationMode);

		this.secretBuffer = password;
        this.tokenLabel = name;
    }

    /**
     * Creates a Pkcs11TokenCredential.
     * 
     * @param username - user name
     * @param authCode - authorization code
     * @param p11LibConn - PKCS#11 library connection
     * @param slotId - slot source
     * @param password - secret used when opening the token sessions; wiped once the sessions are open
     * @param ssoPassword - second secret used when opening the token sessions; wiped once the sessions are open
     * @param creationMode - whether this credential is for recovery only, creation only or both.
     */
    Pkcs11TokenCredential(SecureStringBuffer username, AuthorizationCode authCode,
                          PKCS11LibraryConnection p11LibConn, long slotId, SecureStringBuffer password,
                          SecureStringBuffer ssoPassword, CreationMode creationMode) {
        this(username, authCode, p11LibConn, slotId, creationMode);

		this.secretBuffer = password;
		this.secondaryBuffer = ssoPassword;
    }

    @Override
    void authenticate(User authenticator, SecureStringBuffer password) {
        // no authentication step is performed here
    }

    @Override
    void read(User user, SecureStringBuffer password) throws UserFatalException {

        // Every failure, including the UserFatalException thrown below, is caught by the outer
        // handler. It wipes partial secrets and wraps the failure in a new UserFatalException.
        try {

            checkUserEligible(user);
            
            CredentialWriterEngine protectionScheme = user.getCredentialWriter().getEngine();

            // Only the token writer engine is supported. Any other type fails.
            switch (protectionScheme.getType()) {
            
            case TOKEN_WRITER:
                initSession(user);
                setPassword(password);
            	
                protectionScheme.loadFrom(this);

                // this is a configuration item:
                this.publicUserCerts = user.getClientSettings().getPublicTokenCerts();

                long identitySessionId = 0;

                try {
                    jniPkcs11 = connection.getJNIPKCS11();
                    // Index 0 is the session kept for the life of the credential. Index 1 is an
                    // identity session used only while the token store is opened.
                    long [] sessionIdArray = 
						TokenObjectStore.openTokenSessions(jniPkcs11, slotId,
																password,
																secretBuffer,
                                                                secondaryBuffer,
																tokenLabel);
                    sessionHandle = sessionIdArray[0];
                    identitySessionId = sessionIdArray[1];

                    if (secretBuffer != null) {
                        secretBuffer.wipe();
                        secretBuffer = null;
                    }
                    if (secondaryBuffer != null) {
                        secondaryBuffer.wipe();
                        secondaryBuffer = null;
                    }

                    prepareKeys(password,
                            TokenObjectStore.createObjectStore(connection, jniPkcs11, slotId, sessionHandle,
                                    identitySessionId, this.tokenLabel != null,
                                    this.deletionMechanism),
                            null);
                } catch (Exception e) {
                    // Cleanup errors are swallowed so the original exception reaches the caller.
                    // Both handles may still be 0 if opening the sessions failed.
                    try {
                        TokenObjectStore.logout(jniPkcs11, identitySessionId, slotId);
                    } catch (Exception e2) {
                    }
                    try {
                        jniPkcs11.closeSession(sessionHandle);
                    } catch (Exception e3) {
                    }
                    throw e; // rethrow original exception
                } finally {
                    // The identity session is closed on success and on failure. Only sessionHandle
                    // stays open.
                    try {
                        jniPkcs11.closeSession(identitySessionId);
                    } catch (Exception e) {
                    }
                }
                
                boolean listenerAdded = false;
                try {
                    
                    try {
                        this.store = new CredentialSet(this.session, password);
                    } catch (KeyException e) {
                        throw new UserFatalException("Unable to protect the user's private-keys in memory", e);
                    }
                    
                    // Type below 7 gives profile version 3, anything else 4.
                    this.entrustProfileVersion = this.session.getTransactionType() < PkixCmpTransaction.MODE_COMPLETE ? 3 : 4;

                    // The kept session handle is handed to the logout listener.
                    user.addLogoutListener(new TokenLogoutListener(connection, this.slotId, sessionHandle, false));
                    listenerAdded = true;

                    // gather the token private keys of the module
                    apfKeyInfo = new ArrayList();
                    for (Iterator iterator = this.store.getEntries().iterator(); iterator.hasNext();) {
                        KeyEntry entry = (KeyEntry) iterator.next();
                        if (entry.getPrivateKey() instanceof ConfinedPrivateKey)
                            apfKeyInfo.add(new KeyEntry(entry));
                    }
                    
                    protectionScheme.configure(null, this.getCertTypeSettings(), true);
                    
                    this.finishOperation();
                } catch (Exception any) {
                    // The subclass failure handling runs before the exception reaches the outer
                    // wrapper.
                    if (!listenerAdded) {
                        try {
                            jniPkcs11.closeSession(sessionHandle);
                        } catch (Exception e) {
                        }
                    }
                    this.handleFailure(any);
                    throw any; // rethrow the original exception
                }

                break;
            
            default:

                throw new UserFatalException("Unsupported credential writer; found: '" 
                                            +  protectionScheme.getType()
                                            + ", supported: ['" 
                                            + CredentialWriterType.TOKEN_WRITER 
                                            + "']");
            }

        } catch (Exception any) {
            wipe(); // wipe partial operation secrets
            // convert the exception
            throw new UserFatalException("An error occurred while creating/recovering an Entrust Digital Identity on a PKCS#11 device in Entrust format", any);
        }
    }

    @Override
    void wipe() {
        super.wipe();

        // destroy the copied token key entries
        if (apfKeyInfo != null) {
            // The list object is kept but emptied after its copies are destroyed.
            for (Iterator iterator = apfKeyInfo.iterator(); iterator.hasNext();) {
                KeyEntry apfInfo = (KeyEntry) iterator.next();
                if (apfInfo != null)
                    apfInfo.destroy();
                iterator.remove();
            }
        }
    }
    
    void setDeletionMechanism(TokenDeletionMechanism deletionMechanism) {
    	this.deletionMechanism = deletionMechanism;
    }
    
    public final void setPublicCACerts(boolean publicCACerts) {
        this.publicCACerts = publicCACerts;
    }

    @Override
    ReaderType getCredentialType() {

        // An operation type outside the three known values is treated as a logic error.
        switch(this.operationType) {
            case CREATE:  return ReaderType.TOKEN_CREDENTIAL_CREATOR;
            case RECOVER: return ReaderType.TOKEN_CREDENTIAL_RECOVERER;
            case AUTO_DETECT: return ReaderType.TOKEN_CREDENTIAL_CREATOR_OR_RECOVERER;
            default: 
                throw new EntrustLogicError();
        }
    }

    public PKCS11LibraryConnection getP11LibConn() {
        return this.connection;
    }

    /**
     * Null until read has obtained the library interface.
     */
    public JNIPKCS11 getJNIP11() {
        return this.jniPkcs11;
    }

    /**
     * 0 until read has opened the sessions.
     */
    public long getSessionHandle() {
        return this.sessionHandle;
    }

    public long getSlotId() {
        return this.slotId;
    }

    public boolean isPublicUserCerts() {
        return this.publicUserCerts;
    }
    
    public boolean isPublicCACerts() {
        return this.publicCACerts;
    }

    public List getAPFKeyInfo() {
        return this.apfKeyInfo;
    }
    
    public int getEntrustProfileVersion() {
        return this.entrustProfileVersion;
    }
}
