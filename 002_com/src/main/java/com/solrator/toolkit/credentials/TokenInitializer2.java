package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.utils.Util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Creates a new Entrust identity on a token, logging in with the given PIN. Each instance writes
 * once: a successful writeToToken clears writable, after which loadFrom refuses.
 */
final class TokenInitializer2 extends TokenWriter2 {

    //
    // Fields
    //

    private SecureStringBuffer pin;

    private SecureStringBuffer confirmPin;

    private String tokenLabel;

    private boolean writable;

    private TokenDeletionMechanism deletionMechanism;

    //
    // Constructors
    //

    TokenInitializer2(long slotId, PKCS11LibraryConnection connection,
            SecureStringBuffer pin, String tokenLabel, String entrustPath,
            String entrustUser, int hashCount) {
        // With a token label, openToken is told that a label was given.
        super(entrustPath, entrustUser, hashCount);

        this.connection = connection;
        this.slotId = slotId;
        this.pin = pin;

        this.tokenLabel = tokenLabel;

        this.writable = true;
    }

    TokenInitializer2(long slotId, PKCS11LibraryConnection connection,
            SecureStringBuffer newPIN, SecureStringBuffer confirmPIN,
            String entrustPath, String entrustUser, int hashCount) {
        // No token label here, so openToken is told none was given; the confirmation PIN goes to
        // openLoggedInSessions.
        super(entrustPath, entrustUser, hashCount);

        this.connection = connection;
        this.slotId = slotId;
        this.pin = newPIN;
        this.confirmPin = confirmPIN;

        this.writable = true;
    }

    void changePassword(AbstractCredential credential,
            SecureStringBuffer oldPasswordInBytes,
            SecureStringBuffer newPasswordInBytes) throws UserFatalException {
        throw new UserFatalException(
                "Password-change operation is not supported with a TokenInitializer");
    }

    //
    // Used by the CredentialWriter (Module for writing an Entrust Digital
    // Identity)
    //

    @Override
    boolean isLoaded() {
        return this.writable;
    }

    @Override
    void loadFrom(AbstractCredential credential) throws UserFatalException {

        // Get the CredentialReader's type ...
        // If the credential is an encrypted one, unwrap it
        AbstractCredential newCredential = credential.unwrap();

        ReaderType readerType = newCredential.getCredentialType();

        // Reader-type indexes 1 to 3 are accepted. The type is checked before the single-use
        // check.
        switch (ReaderTypeOrdinals2.ordinals[readerType.ordinal()]) {
        case 1:
        case 2:
        case 3:
            break;
        default:
            throw new UserFatalException(
                    "Invalid credential-reader credential-writer combination; "
                            + "a TokenInitializer cannot be used to write a Digital Identity that was read using the credential-reader");
        }

        if (!this.writable) {
            throw new UserFatalException(
                    "The credential-writer is only capable of a single write operation, which has already been done");
        }

        this.credential = newCredential;
    }

    KeyGenerationUtil generateKeyPair() throws UserFatalException {
        throw new UserFatalException(
                "Key-Management operations are not supported with a TokenInitializer");
    }

    //  Gets the type of the CredentialWriter at any time
    @Override
    CredentialWriterType getType() {
        return CredentialWriterType.TOKEN_INITIALIZER;
    }

    //  Used to clear any cached data after an operation where a second
    // attempt is needed
    @Override
    void reset() {
        // Besides the secret being wiped, each cached KeyInfo copy made by writeToToken is
        // destroyed and the list is emptied.
        super.reset();

        if (this.keyEntries != null) {
            // Properly destroy each KeyInfo object and empty-out the list
            for (Iterator iter = this.keyEntries.iterator(); iter.hasNext();) {
                KeyEntry keyInfo = (KeyEntry) iter.next();

                // Clean-up cryptographic resources used by the KeyInfo object
                if (keyInfo != null) {
                    keyInfo.destroy();
                }

                //  Remove the entry
                iter.remove();
            }
        }
    }

    void setDeletionMechanism(TokenDeletionMechanism deletionMechanism) {
        this.deletionMechanism = deletionMechanism;
    }

    void setPublicCACerts(boolean publicCACerts) {
        this.publicCACerts = publicCACerts;
    }

    @Override
    void writeToToken(KeyEntry alternateKeys) throws UserFatalException {
        // Version 3 unless the credential is a StreamProfileReader2.
        this.profileVersion = 3;
        try {
            this.profileVersion = ((StreamProfileReaderImpl) this.credential)
                    .getProfileVersion();
        } catch (ClassCastException cce) {
        }

        // Copy the entries that have no key usage or a key usage of 8 or 4
        this.keyEntries = new ArrayList();
        List allkey = this.credential.getStore().getEntries();
        for (KeyEntry i : (List<KeyEntry>) allkey) {
            Integer ku = i.getOtherData().getKeyUsage();
            // Only entries with no key usage, or with exactly 8 or 4, are copied; a combined value
            // such as 12 is left out.
            if (ku == null || ku.intValue() == 8 || ku.intValue() == 4) {
                this.keyEntries.add(new KeyEntry(i));
            }
        }

        // Such information must be retrieved from the user's client settings
        User entrustUser = this.credential.getUser();
        this.publicUserCerts = entrustUser.getClientSettings().getPublicTokenCerts();

        TokenObjectStore objectStore = null;
        try {
                // Get the interface to the PKCS#11 module
                this.jnip11 = this.connection.getJNIPKCS11();

                // Open the logged-in sessions
                long[] sessionHandles = TokenObjectStore
                        .openTokenSessions(this.jnip11, this.slotId,
                                this.credential.getPassword(),
                                this.pin, this.confirmPin,
                                this.tokenLabel);

                // Index 0 is the existing session and index 1 the write session.
                this.sessionHandle = sessionHandles[0];
                this.writeSession = sessionHandles[1];

                objectStore = TokenObjectStore.createObjectStore(this.connection,
                        this.jnip11, this.slotId, this.sessionHandle,
                        this.writeSession, this.tokenLabel != null,
                        this.deletionMechanism);

            // Overwrite some values if they were not passed in as arguments
            // to the constructor
            if (this.macAlgorithm == null) {
                // Use the value from the EntrustProfileProtectionPolicy of the User.

                String policy = this.credential.getUser().getClientSettings()
                        .getProfileProtectionPolicy();

                this.setProtectionAlgorithm(toProtectionAlgorithm(policy));
            }

            if (this.hashCount == 0) {
                //  can't get hashCount from password-based Authentication profile
                // so use a default value
                this.hashCount = 2;
            }

            // Create a new set of password token values
            this.protectedValues = new HashMap();

            // Record the password history
            byte[] pwHistoryBytes = Util.Base64Encode(this.credential.getStore().getPasswordHolder().encode());
            String pwHistory = Util.toASCIIString(pwHistoryBytes);
            this.protectedValues.put("pwHistory", pwHistory);

            this.passwordTokenValues = new HashMap();

            this.passwordTokenValues.put("Protection", new Integer(
                    this.protectionAlgorithm));
            this.passwordTokenValues.put("Profile Version", new Integer(
                    this.profileVersion));

            this.hasAuxProf = 1;

            // Without an aux secret to generate, the hasAuxProf flag is 0
            if (this.generateAuxSecret == false) {
                this.hasAuxProf = 0;
            }

            // Unlike TokenWriter2, a fresh salt and secret are always generated and never taken
            // from a profile.
            SecureRandom secureRandom = Entrust
                    .getDefaultSecureRandomInstance();

            // Generate 8 bytes of pseudo-random data
            this.salt = new byte[SALT_LENGTH];
            secureRandom.nextBytes(this.salt);

            // Generate 16 bytes of pseudo-random data
            this.auxProtSecret = new byte[AUX_SECRET_LENGTH];
            secureRandom.nextBytes(this.auxProtSecret);

            if (this.publicUserCerts || this.publicCACerts)
                objectStore.setProtectionKey(this.auxProtSecret);

            writeCredentialObjects(objectStore);

            // The credential-writer may only be used once
            this.writable = false;
        } catch (Exception e) {
            // In any case, if anything is wrong, then clear cached resources
            reset();

            // Delete any objects that were created
            if (objectStore != null) {
                // On failure, everything created on the token is deleted, not only new keys.
                objectStore.deleteEntrustObjects();
            }

            try {
                // Logout of the session established earlier
                TokenObjectStore.logout(this.jnip11, this.writeSession,
                        this.slotId);
            } catch (Exception ignored) {
            }
            try {
                // Close the sessions established earlier
                this.jnip11.closeSession(this.sessionHandle);
                this.jnip11.closeSession(this.writeSession);
            } catch (Exception ignored) {
            }
            this.writeSession = 0;

            // Finally rethrow the original exception
            throw new UserFatalException(
                    "An error occured while writing an Entrust Digital Identity to a PKCS#11 device",
                    e);
        } finally {
            // Clear cached TokenPrivateKey object
            if (objectStore != null) {
                objectStore.destroyKey();
                objectStore = null;
            }

            // Clear the password buffers
            if (this.pin != null) {
                // The PINs are wiped after every attempt, so a retry cannot reuse them.
                this.pin.wipe();
                this.pin = null;
            }

            if (this.confirmPin != null) {
                this.confirmPin.wipe();
                this.confirmPin = null;
            }
        }
        // Reached only on success, since the catch block always throws.
        TokenLogoutListener logoutList = new TokenLogoutListener(this.connection, this.slotId, this.sessionHandle, false);
        entrustUser.addLogoutListener(logoutList);
    }
}
