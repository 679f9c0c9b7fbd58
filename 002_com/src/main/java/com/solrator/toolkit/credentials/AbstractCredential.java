/*
 * Base for sources of a user's credentials: a subclass fills the CredentialSet in store during
 * read, checks a password in authenticate and reports its ReaderType. This class keeps the store,
 * the user and the password, and answers role questions from that type. Each role test looks up
 * getCredentialType() in ReaderTypeMap.ordinalMap and switches on the resulting label, so a reader
 * type is classified only by the label that map gives it. wipe() releases the store entries and
 * the password once the credential is no longer needed.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import java.io.FileNotFoundException;
import java.security.cert.CertificateException;

abstract class AbstractCredential {
    CredentialSet         store;
    User                  user;
    SecureStringBuffer    password;

    String                identifier;
    String                alias;

    abstract void read( User user, SecureStringBuffer password )
            throws UserFatalException, CertificateException, UserBadPasswordException;
    abstract void manageKeys() throws UserKeyManagementException;

    abstract void authenticate( User user, SecureStringBuffer password ) throws UserBadPasswordException, CertificateException;

    abstract ReaderType getCredentialType();

    CredentialSet getStore() { return store; }
    User          getUser()  { return user; }

    SecureStringBuffer getPassword() { return password; }
    /**
     * The field is replaced only after the new buffer is built, so if toCharArray or the
     * constructor throws, including on a null argument, the previous password stays in place.
     */
    void setPassword( SecureStringBuffer password ) {
        char[]    passwordChars = null;
        try {
            passwordChars = password.toCharArray();
            this.password = new SecureStringBuffer( passwordChars, 2 );
        } catch( RuntimeException e ) {
            // The copy is only wiped on failure; otherwise it belongs to the new buffer
            SecureUtils.wipe( passwordChars );
            throw e;
        }
    }

    /**
     * Store entries are cleared and the password wiped before both references are dropped; because
     * each field is then null, calling wipe again does nothing.
     */
    void wipe() {
        if( store != null ) {
            store.clearEntries();
            store = null;
        }
        if( password != null ) {
            password.wipe();
            password = null;
        }
    }

    /**
     * Labels overlap between the tests: 3 is both creator and auto-detect, 5 to 7 are reader and
     * file-based, 8 is reader and auto-detect, 10 to 12 are recoverer and file-based, and 13 to 15
     * are only file-based; any other label makes every test false.
     */
    boolean isCreator() {
        switch( ReaderTypeMap.ordinalMap[ getCredentialType().ordinal() ]) {
            case 1:
            case 2:
            case 3:
                return true;
            default:
                return false;
        }
    }

    boolean isReader() {
        switch( ReaderTypeMap.ordinalMap[ getCredentialType().ordinal() ]) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return true;
            default:
                return false;
        }
    }

    boolean isRecoverer() {
        switch( ReaderTypeMap.ordinalMap[ getCredentialType().ordinal() ]) {
            case 9:
            case 10:
            case 11:
            case 12:
                return true;
            default:
                return false;
        }
    }

    boolean isFileBased() {
        switch( ReaderTypeMap.ordinalMap[ getCredentialType().ordinal() ]) {
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                return true;
            default:
                return false;
        }
    }

    boolean isAutoDetect() {
        switch( ReaderTypeMap.ordinalMap[ getCredentialType().ordinal() ]) {
            case 3:
            case 8:
                return true;
            default:
                return false;
        }
    }

    /**
     * Default hooks: no preparation, never needs repair, and unwrap returns this credential
     * itself; subclasses may override them.
     */
    void prepare() throws UserFatalException, FileNotFoundException {}

    boolean needsRepair() { return false; }

    AbstractCredential unwrap() { return this; }

    String getIdentifier() { return identifier; }
    String getAlias() { return alias; }
}
