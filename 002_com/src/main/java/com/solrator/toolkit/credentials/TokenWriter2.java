package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Writes a credential's Entrust objects to a PKCS#11 token over a read/write session. When
 * hasAuxProf is 1 it also writes an APF file. State is cached in fields between calls, so one
 * instance serves one credential at a time.
 */
class TokenWriter2 extends CredentialWriterEngine {

    /**
     * Length in bytes of the generated auxProt secret.
     */
    static final int AUX_SECRET_LENGTH = 16;

    /**
     * Length in bytes of the generated salt, which is Base64-encoded before it is stored on the
     * token.
     */
    static final int SALT_LENGTH = 8;

    PKCS11LibraryConnection connection;

    long slotId;

    long sessionHandle;

    /**
     * Zero means no write session is open. openWriter opens one only then, and every cleanup path
     * closes it and sets it back to zero.
     */
    long writeSession;

    JNIPKCS11 jnip11;

    /**
     * Zero means not supplied; writeToToken then takes the profile's count or falls back to 2.
     */
    int hashCount;

    byte[] auxProtSecret;

    String macAlgorithm;

    Map protectedValues;

    Map passwordTokenValues;

    byte[] salt;

    /**
     * Either 1 or 0. It is stored as the "HasAuxProf" string object, and configure writes the APF
     * file only when it is 1.
     */
    int hasAuxProf;

    int protectionAlgorithm;

    AbstractCredential credential;

    boolean generateAuxSecret;

    private boolean writeHistoryKeys;

    private boolean writeIntermediateCerts;

    List keyEntries;

    int profileVersion;

    boolean publicUserCerts;

    boolean publicCACerts;

    private SecureRandom secureRandom;

    /**
     * The path is made absolute at once and canonical only when written. History keys are written
     * by default, intermediate CA certificates are not, and an auxProt secret is generated unless
     * switched off.
     */
    TokenWriter2(String entrustPath, String entrustUser, int hashCount) {
        super();

        this.setEntrustPath(entrustPath);
        this.displayName = entrustUser;
        this.hashCount = hashCount;

        this.generateAuxSecret = true;
        this.writeHistoryKeys = true;
        this.writeIntermediateCerts = false;
    }

    /**
     * Changes the normal user's PIN on the token behind the loaded credential. It uses its own
     * read/write session, closed in every case, so writeSession is never touched.
     */
    @Override
    void unlock(SecureStringBuffer oldPasswordInBytes,
            SecureStringBuffer newPasswordInBytes) throws UserFatalException,
            UserBadPasswordException {
        Pkcs11CredentialView pkcsCred = (Pkcs11CredentialView) this.credential;

        JNIPKCS11 jnip11 = pkcsCred.getJNIP11();
        long slotId = pkcsCred.getSlotId();

        // We will be using a Read/Write session
        long rwSessionHandle = 0;

        try {
            rwSessionHandle = jnip11.openSession(slotId, true);

            // Flag 256: the token has a protected authentication path (PIN pad)
            if (jnip11.getTokenInfo(slotId).isFlagSet(256L)) {
                // With a protected authentication path both PINs are null, so the device collects
                // them itself.
                jnip11.setPin(rwSessionHandle, null, null);
            } else {
                String oldPassword = new String(oldPasswordInBytes.toCharArray());
                String newPassword = new String(newPasswordInBytes.toCharArray());

                // Sets the normal user's pin if the user is logged in
                jnip11.setPin(rwSessionHandle, oldPassword, newPassword);
            }
        } catch (UserFatalException uf) {
            String errMsg = uf.getMessage();

            // Only an error text containing CKR_PIN_INCORRECT becomes a bad-password error; every
            // other failure is reported as fatal with its cause kept.
            if (errMsg.indexOf("CKR_PIN_INCORRECT") != -1) {
                throw new UserBadPasswordException("Incorrect Password!");
            } else {
                throw new UserFatalException(
                        "Unable to change the Normal User's PIN on the token",
                        uf);
            }
        } finally {
            // If openSession failed, the handle is still 0 and the close error is swallowed as
            // well.
            try {
                // Close the Read/Write session created above
                jnip11.closeSession(rwSessionHandle);
            } catch (Exception e) {
            }
        }
    }

    //
    // Used by the CredentialWriter (Module for writing an Entrust Digital
    // Identity)
    //

    @Override
    boolean isLoaded() {
        return true;
    }

    /**
     * Cases 2 to 4 of the reader-type map need both the Entrust user and the Entrust path to be
     * set already, since nothing else supplies them. Case 1 is accepted as is, and any other
     * reader type is rejected. The unwrapped credential is stored, not the one passed in.
     */
    @Override
    void loadFrom(AbstractCredential credential) throws UserFatalException {

        // If the credential is an encrypted one, unwrap it
        AbstractCredential newCredential = credential.unwrap();

        ReaderType readerType = newCredential.getCredentialType();
        switch (ReaderTypeOrdinalMap.readerTypeIndexes[readerType.ordinal()]) {
        case 1:
            break;
        case 2:
        case 3:
        case 4:
            if (this.displayName != null && this.name != null)
                break;
            throw new UserFatalException(
                    "The values 'Entrust User' and 'Entrust Path' are required by the TokenWriter when a Digital Identity is being created/recovered");
        default:
            throw new UserFatalException(
                    "Invalid credential-reader credential-writer combination; a TokenWriter cannot be used to write a Digital Identity that was read using the credential-reader");
        }

        this.credential = newCredential;
    }

    /**
     * Caches the connection, slot, sessions and key entries from the loaded credential, which must
     * be a Pkcs11CredentialView, and opens the write session if none is open. The password token
     * name is not used.
     */
    @Override
    KeyGenerationUtil getKeyGenerator(String passwordTokenName)
            throws UserFatalException {
        Pkcs11CredentialView pkcsCred = (Pkcs11CredentialView) this.credential;
        this.connection = pkcsCred.getP11LibConn();
        this.jnip11 = pkcsCred.getJNIP11();
        this.slotId = pkcsCred.getSlotId();
        this.sessionHandle = pkcsCred.getSessionHandle();
        this.keyEntries = pkcsCred.getAPFKeyInfo();

        return openWriter(null);
    }

    /**
     * On success and on failure alike, the private keys relabelled "DELETE THIS" during the write
     * are destroyed afterwards and the write session is closed. Any failure is rethrown unchanged
     * after that cleanup.
     */
    @Override
    void configure(KeyEntry identityUse,
            EntrustCertTypeSettings certTypeSettings, boolean onlyRecovered)
            throws UserFatalException {

        try {
            this.writeToToken(identityUse);

            // If the aux.prof is to be written, do it now
            if (this.hasAuxProf == 1) {
                this.writeApf();
            }
        } catch (Throwable t) {
            // In any case, if anything is wrong, then end all pending
            // operations
            try {
                // Cleanup errors are ignored so they cannot replace the original failure.
                long pvkObjHandles[] = this.jnip11.getPrivateKeyHandles(
                        this.writeSession, "DELETE THIS");

                for (int i = 0, iEnd = pvkObjHandles.length; i < iEnd; i++) {
                    this.jnip11.destroyObject(this.writeSession,
                            pvkObjHandles[i]);
                }
            } catch (Exception e) {
            } finally {
                try {
                    // Close the session established earlier
                    jnip11.closeSession(this.writeSession);
                } catch (Exception e) {
                }
                this.writeSession = 0;
            }

            // Finally rethrow the original exception
            throw t;
        }

        // writeCredentialObjectsWithTarget only relabels archive-only keys; this step destroys
        // them.
        try {
            long pvkObjHandles[] = this.jnip11.getPrivateKeyHandles(
                    this.writeSession, "DELETE THIS");

            for (int i = 0, iEnd = pvkObjHandles.length; i < iEnd; i++) {
                jnip11.destroyObject(this.writeSession, pvkObjHandles[i]);
            }
        } catch (Exception e) {
        } finally {
            try {
                // Close the session established earlier
                jnip11.closeSession(this.writeSession);
            } catch (Exception e) {
            }
            this.writeSession = 0;
        }
    }

    @Override
    CredentialWriterType getType() {
        return CredentialWriterType.TOKEN_WRITER;
    }

    /**
     * Wipes the auxProt secret and drops it, so the next write takes it from the profile again or
     * generates a new one.
     */
    @Override
    void reset() {
        // If the auxProtSecret was allocated, need to clear it
        if (this.auxProtSecret != null) {
            SecureUtils.wipe(this.auxProtSecret);
            this.auxProtSecret = null;
        }
    }

    final void setGenerateAuxSecret(boolean generate) {
        this.generateAuxSecret = generate;
    }

    final void setWriteHistoryKeys(boolean writeHistoryKeys) {
        this.writeHistoryKeys = writeHistoryKeys;
    }

    final void setWriteIntermediateCerts(boolean writeIntermediateCerts) {
        this.writeIntermediateCerts = writeIntermediateCerts;
    }

    //
    // Methods used by module to write an Entrust Digital Identity to a token
    //

    //
    // Opens a read/write session
    //

    private TokenObjectStore openWriter(KeyEntry alternatedKey)
            throws UserFatalException {
        // The store gets the credential's entries, the cached key entries and the alternate key
        // before any session is opened.
        TokenObjectStore writer = new TokenObjectStore();

        writer.setKeyEntries(this.credential.getStore().getEntries(),
                this.keyEntries, alternatedKey);

        // An open write session is reused, so getKeyGenerator and writeToToken share one session
        // until configure closes it.
        if (this.writeSession == 0) {
            // Always open a Read/Write session
            this.writeSession = jnip11.openSession(this.slotId, true);
        }

        // The writer is given both the credential's existing session and the write session.
        writer.initializeSessions(this.connection, this.jnip11, this.slotId,
                this.writeSession, this.sessionHandle);

        return writer;
    }

    /**
     * Resolved against the current directory now; symlinks are removed only when the path is
     * written to the token.
     */
    private void setEntrustPath(String name) {
        if (name != null) {
            this.name = new File(name).getAbsolutePath();
        } else {
            this.name = null;
        }
    }

    // Writes the credential to the token, either creating a new set of
    // objects or updating the ones already there
    void writeToToken(KeyEntry alternateKeys) throws UserFatalException {
        // All token state is re-read from the credential, which must be a Pkcs11CredentialView.
        Pkcs11CredentialView pkcsCred = (Pkcs11CredentialView) this.credential;
        this.connection = pkcsCred.getP11LibConn();
        this.jnip11 = pkcsCred.getJNIP11();
        this.slotId = pkcsCred.getSlotId();
        this.sessionHandle = pkcsCred.getSessionHandle();
        this.publicUserCerts = pkcsCred.isPublicUserCerts();
        this.publicCACerts = pkcsCred.isPublicCACerts();
        this.keyEntries = pkcsCred.getAPFKeyInfo();
        this.profileVersion = pkcsCred.getEntrustProfileVersion();

        TokenObjectStore objectStore = null;
        boolean needPasswordTokenCreation = false;
        // isFileBased() selects the branch. When it is false, the credential must be a
        // TokenProfileReader and its values are copied. When it is true, the password token values
        // are built afresh.
        boolean objectsExist = this.credential.isFileBased();

        try {
            objectStore = openWriter(alternateKeys);

            // If a file-based Authentication Profile, then generate a new auxProt secret
            if (!objectsExist) {
                TokenProfileReader tokenCred = (TokenProfileReader) this.credential;

                // Get all the information about the file-based
                // Authentication Profile
                this.auxProtSecret = tokenCred.getAuxProtSecret();
                this.protectedValues = tokenCred.getProtectedEntries();
                this.passwordTokenValues = tokenCred.getPasswordTokenEntries();

                // Just copy over the value of hasAuxProf from the
                // Authentication Profile
                this.hasAuxProf = tokenCred.getAuxProfileFlag();

                // If still need to generate the auxProt secret
                if (this.generateAuxSecret) {
                    this.hasAuxProf = 1;

                    // A secret already held by the profile is kept; only a missing one is
                    // generated.
                    if (this.auxProtSecret == null) {
                        if (this.secureRandom == null) {
                            this.secureRandom = Entrust
                                    .getDefaultSecureRandomInstance();
                        }

                        //  Generate 16 bytes of pseudo-random data
                        this.auxProtSecret = new byte[AUX_SECRET_LENGTH];
                        this.secureRandom.nextBytes(this.auxProtSecret);
                    }
                }

                // Overwrite some values if they were not passed in as
                // arguments to the constructor
                if (this.macAlgorithm == null) {
                    this.macAlgorithm = tokenCred.getMacAlgorithm();
                    // protectionAlgorithm comes from the profile together with the MAC algorithm,
                    // and both are replaced when the fallback below is used.
                    this.protectionAlgorithm = tokenCred.getProtectionType();

                    if (this.macAlgorithm == null) {
                        //  If a valid MAC algorithm could not be obtained from
                        // the
                        // Authentication Profile,
                        // use a hard-coded value.
                        this.setProtectionAlgorithm("pbeWithSHA1AndCAST5-CBC");
                    }
                }

                if (this.hashCount == 0) {
                    this.hashCount = tokenCred.getHashCount();

                    // The number 2 is the default number of hash iterations
                    if (this.hashCount == 0)
                        this.hashCount = 2;
                }

                // Take the path and user from the profile if not given
                if (this.name == null) {
                    this.setEntrustPath(tokenCred.getIdentifier());
                }
                if (this.displayName == null) {
                    this.displayName = tokenCred.getAlias();
                }
            }
            //  If a Password-based Authentication Profile was used
            else {
                // True when the token holds no "Password Token" string object yet; only then are a
                // salt and a new auxProt secret generated.
                needPasswordTokenCreation = objectStore.getString(true,
                        "Password Token", false) == null;

                // Overwrite some values if they were not passed in as
                // arguments to the constructor
                if (this.macAlgorithm == null) {
                    // Use the value from the EntrustProfileProtectionPolicy of
                    // the User.

                    this.setProtectionAlgorithm(toProtectionAlgorithm(this.credential
                            .getUser().getClientSettings()
                            .getProfileProtectionPolicy()));
                }

                if (this.hashCount == 0) {
                    //  can't get hashCount from password-based Authentication
                    // profile
                    // so use a default value
                    this.hashCount = 2;
                }

                // Create a new set of password token values
                this.protectedValues = new HashMap();

                // Record the password history
                byte[] pwHistoryBytes = Util.Base64Encode(this.credential
                        .getStore().getPasswordHolder().encode());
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

                // If the password token needs to be created
                if (needPasswordTokenCreation) {
                    if (this.secureRandom == null) {
                        this.secureRandom = Entrust
                                .getDefaultSecureRandomInstance();
                    }

                    // Generate 8 bytes of pseudo-random data
                    this.salt = new byte[SALT_LENGTH];
                    this.secureRandom.nextBytes(this.salt);

                    // Generate 16 bytes of pseudo-random data
                    this.auxProtSecret = new byte[AUX_SECRET_LENGTH];
                    this.secureRandom.nextBytes(this.auxProtSecret);
                }
            }

            // If user or CA certificates are public, set the protection key
            // with the auxProtSecret
            if (this.publicUserCerts || this.publicCACerts)
                objectStore.setProtectionKey(this.auxProtSecret);

            // Write a fresh set of objects if the token-based profile has no
            // password token, otherwise update the existing objects
            if (objectsExist && needPasswordTokenCreation) {
                // Only this path has a fresh salt, which writeCredentialObjects stores; the update
                // path never reads the salt. In the other cases auxProtSecret keeps its earlier
                // value, and that value is what became the protection key above when certificates
                // are public.
                writeCredentialObjects(objectStore);
            } else {
                // alternateKeys is the key spared when archive-only token keys are relabelled for
                // deletion.
                writeCredentialObjectsWithTarget(objectStore, alternateKeys);
            }
        } catch (Exception e) {
            // In any case, if anything is wrong, then end all pending
            // operations
            reset();

            // If nothing was preexisting, then delete everything that was
            // created
            if (objectsExist && needPasswordTokenCreation
                    && objectStore != null) {
                objectStore.deleteEntrustObjects();
            }

            try {
                // Close the session established earlier
                jnip11.closeSession(this.writeSession);
            } catch (Exception ignored) {
            }
            this.writeSession = 0;

            // Finally rethrow the original exception
            throw new UserFatalException(
                    "An error occured while writing to an Entrust Digital Identity on a PKCS#11 device",
                    e);
        } finally {
            // Runs on success too. After a success the write session stays open for configure to
            // finish.
            if (objectStore != null) {
                objectStore.destroyKey();
                objectStore = null;
            }
        }
    }

    // Writes a complete set of Entrust objects to the token
    void writeCredentialObjects(TokenObjectStore objectStore)
            throws UserFatalException {
        // Writes every Entrust object from scratch: string and byte-array objects first, then CA
        // certificates, then keys. Requires salt, auxProtSecret, protectedValues and
        // passwordTokenValues to be set. Objects written before a failure stay on the token.
        jnip11.setStringObject(this.writeSession, false, "Entrust User",
                this.displayName);
        jnip11.setByteArrayObject(this.writeSession, false, "Entrust Salt",
                Util.Base64Encode(this.salt));

        //  Remove as much of the symlink as possible to try to bring
        // it to its canonical format
        try {
            // A path that cannot be made canonical aborts the write after the user and salt
            // objects are already on the token.
            this.name = new File(this.name).getCanonicalPath();
        } catch (Exception e) {
            throw new UserFatalException(
                    "Unable to convert the 'Entrust Path' into canonical format",
                    e);
        }
        jnip11.setStringObject(this.writeSession, false, "Entrust Path",
                this.name);

        // Write out the protected values
        String protectedValuesString = mapToString(this.protectedValues);
        jnip11.setStringObject(this.writeSession, true, "Protected",
                protectedValuesString);

        // Get the latest Options
        CredentialSet credSet = this.credential.getStore();

        String optionsString = mapToString(credSet.getOptions().getMap());
        jnip11.setStringObject(this.writeSession, true, "Options", optionsString);

        String passwordTokenValuesString = mapToString(this.passwordTokenValues);
        jnip11.setStringObject(this.writeSession, true, "Password Token",
                passwordTokenValuesString);

        jnip11.setByteArrayObject(this.writeSession, true, "AuxProtSecret",
                this.auxProtSecret);
        jnip11.setStringObject(this.writeSession, true, "HasAuxProf",
                Integer.toString(this.hasAuxProf));

        X509Certificate certificate;

        // Set the CA certificate
        certificate = credSet.getPrimaryCertificate();
        // CA certificates are written private unless publicCACerts is set; the same inversion
        // applies to user certificates with publicUserCerts.
        objectStore.setCertificate(certificate, !this.publicCACerts,
                "CA Certificates", null, true);

        // Set the root CA certificate, if any
        certificate = credSet.getSecondaryCertificate();
        if (certificate != null) {
            objectStore.setCertificate(certificate, !this.publicCACerts,
                    "ROOT CA", null, true);
        }

        // Set the extra certificates sent by the CA
        List extraCertsList = credSet.getExtraCertificates();

        //  The intermediate certificates are, by default, not written to
        // the token,
        // so check the appropriate boolean to see whether to set them
        if (this.writeIntermediateCerts && extraCertsList != null) {

            for (Iterator iter = extraCertsList.iterator(); iter.hasNext();) {
                certificate = (X509Certificate) iter.next();
                // Each intermediate certificate is stored under its own key identifier, so each
                // gets a separate object.
                String keyIdentifier = KeyEntry.keyIdentifierOf(certificate);

                objectStore.setCertificate(certificate, !this.publicCACerts,
                        "Intermediate CA Certificates", keyIdentifier, false);
            }
        }

        List entriesList = credSet.getEntries();

        // Entries are walked from last to first.
        ListIterator iterator = entriesList.listIterator(entriesList.size());
        boolean transportKeySecurity = this.credential.getUser()
                .getClientSettings().getProtectKeyTransfer();

        // Get all the private keys
        while (iterator.hasPrevious()) {
            KeyEntry keyInfo = (KeyEntry) iterator.previous();

            // Obtain information from the CDI
            CertDefnState otherData = keyInfo.getOtherData();
            String keyIdentifier = keyInfo.getKeyIdentifier();
            String cdiName = otherData.getCdiName();

            // For a current key, an existing token key is only relabelled. A ConfinedPrivateKey is
            // copied onto the token, and its KeyInfo then points at the token copy. Any other key
            // type is a RuntimeException.
            if (!otherData.isArchived()) {
                // "Verification" gives "Signing Key", "Encryption" gives "Private Keys", and
                // anything else, null included, gives "Keys".
                String privateKeyName = signingKeyLabel(cdiName);

                // If it is an already existing key ...
                try {
                    TokenPrivateKey pvk = (TokenPrivateKey) keyInfo
                            .getPrivateKey();

                    // Set the label and id of the existing token key
                    objectStore
                            .setPrivateKeyLabelAndId(pvk, privateKeyName,
                                    keyIdentifier);
                }
                // If it is a password-protected key ...
                catch (ClassCastException e) {
                    try {
                        ConfinedPrivateKey ck = (ConfinedPrivateKey) keyInfo
                                .getPrivateKey();

                        // Write the corresponding private key to the token
                        TokenPrivateKey tk = objectStore.writePrivateKey(ck,
                                privateKeyName, keyIdentifier, otherData
                                        .getKeyUsage(),
                                transportKeySecurity, true);

                        // Then update the associated KeyInfo object with it
                        keyInfo.setPrivateKey(tk);
                    }
                    // Comparison failed; it is neither a TokenPrivateKey nor
                    // ConfinedPrivateKey
                    // No conversion was done
                    catch (ClassCastException ce) {
                        throw new RuntimeException(
                                "Logic Error: "
                                        + "When writing an Entrust Digital Identity to a token, "
                                        + "the user's current keys must be either "
                                        + "TokenPrivateKeys or ConfinedPrivateKeys: "
                                        + ce.toString());
                    }
                }

                String publicCertLabel = certificateLabel(cdiName);

                //  Make the labels visible for the Signing and Encryption Keys
                boolean visible = "Verification".equals(cdiName)
                        || "Encryption".equals(cdiName);

                // Now write the certificate to the token
                objectStore.setCertificate(keyInfo.getCertificate(),
                        !this.publicUserCerts, publicCertLabel, keyIdentifier,
                        visible);

                // In the case where the Encryption Key has been obtained, set
                // Certificate History
                if ("Encryption".equals(cdiName)) {
                    // Every current Encryption entry writes a "Certificate History" object holding
                    // its key identifier.
                    jnip11.setStringObject(writeSession, true,
                            "Certificate History", keyIdentifier);
                }

                // OtherData objects exist only for profile versions above 3.
                if (this.profileVersion > 3) {
                    objectStore.setOtherData(otherData, keyIdentifier);
                }
            }
            //  If it is an archived key and history keys are wanted too ...
            else if (this.writeHistoryKeys) {
                // A history key that fails to write is skipped without error. If its OtherData
                // cannot be written, the key just written is destroyed again. Only
                // ConfinedPrivateKeys are allowed here.
                try {
                    String privateKeyName = signingKeyLabel(cdiName);

                    ConfinedPrivateKey ck = (ConfinedPrivateKey) keyInfo
                            .getPrivateKey();

                    try {
                        // Write the history key to the token
                        TokenPrivateKey tk = objectStore.writePrivateKey(ck,
                                privateKeyName, keyIdentifier, otherData
                                        .getKeyUsage(),
                                transportKeySecurity, false);

                        // Then update the associated KeyInfo object with it
                        keyInfo.setPrivateKey(tk);
                        try {
                            // Write the OtherData information for the
                            // corresponding key
                            if (this.profileVersion > 3) {
                                objectStore
                                        .setOtherData(otherData, keyIdentifier);
                            }
                        } catch (UserFatalException ufe) {
                            // Now remove the archived private key from the
                            // card
                            try {
                                this.jnip11.destroyObject(this.writeSession,
                                        tk.getObjectHandle());
                            } catch (UserFatalException e) {
                            } // Ignore
                        }
                    } catch (UserFatalException uf) {
                        // The history key could not be written; skip it
                    }
                } catch (ClassCastException cc) {
                    throw new RuntimeException(
                            "Logic Error: "
                                    + "When writing an Entrust Digital Identity to a token, "
                                    + "the user's history keys must be ConfinedPrivateKeys: "
                                    + cc.toString());
                }
            }
        }
    }

    // Updates the Entrust objects already on the token. Archived entries
    // that are only records get their token keys relabelled for deletion,
    // except for the target key.
    private void writeCredentialObjectsWithTarget(
            TokenObjectStore objectStore, KeyEntry targetKey)
            throws UserFatalException {
        // Set the DisplayName value
        if (this.displayName != null) {
            // Unlike a fresh write, the user and path are rewritten only when set. protectedValues
            // must already exist, because pwHistory is added to it.
            objectStore.setString(this.displayName, false, "Entrust User");
        }

        //  Remove as much of the symlink as possible to try to bring
        // it to its canonical format
        if (this.name != null) {
            try {
                this.name = new File(this.name).getCanonicalPath();
            } catch (Exception e) {
                throw new UserFatalException(
                        "Unable to convert the 'Entrust Path' into canonical format",
                        e);
            }
            objectStore.setString(this.name, false, "Entrust Path");
        }

        // Set the pwHistory label value from the latest password history
        byte[] pwHistoryBytes = this.credential.getStore().getPasswordHolder().encode();
        // Here the history is stored as a PEM string around the Base64 text, while a fresh write
        // stores the bare Base64 text.
        String pwHistoryPEM = new PEMString(Util
                .toASCIIString(Util.Base64Encode(pwHistoryBytes)))
                .getPemString();
        this.protectedValues.put("pwHistory", pwHistoryPEM);

        // Write out the protected values
        String protectedValuesString = mapToString(this.protectedValues);
        objectStore.setString(protectedValuesString, true, "Protected");

        // Get the latest Options
        CredentialSet credSet = this.credential.getStore();

        String optionsString = mapToString(credSet.getOptions().getMap());
        objectStore.setString(optionsString, true, "Options");

        String passwordTokenValueString = mapToString(this.passwordTokenValues);
        objectStore.setString(passwordTokenValueString, true,
                "Password Token");

        // Set the auxProtSecret if as needed (hasAuxProf==1) or it has been
        // set already (auxProtSecret!=null)
        // but only if an object has not already been created.
        if ((this.hasAuxProf == 1 || this.auxProtSecret != null)
                && jnip11.getByteArrayHandle(this.writeSession, true,
                        "AuxProtSecret") == 0) {
            // An existing AuxProtSecret object is never replaced, so the token keeps its first
            // secret even if the one held here differs.
            jnip11.setByteArrayObject(this.writeSession, true, "AuxProtSecret",
                    this.auxProtSecret);
        }

        // HasAuxProf is always rewritten, even when the secret object was left alone.
        objectStore.setString(Integer.toString(this.hasAuxProf), true,
                "HasAuxProf");

        X509Certificate certificate;

        // Update the CA certificate
        certificate = credSet.getPrimaryCertificate();
        objectStore.updateCertificate(certificate, !this.publicCACerts,
                "CA Certificates", null, true);

        // Update the root CA certificate, if any
        certificate = credSet.getSecondaryCertificate();
        if (certificate != null) {
            objectStore.updateCertificate(certificate, !this.publicCACerts,
                    "ROOT CA", null, true);
        }

        // Update the extra certificates sent by the CA
        List extraCertsList = credSet.getExtraCertificates();

        //  The intermediate certificates are, by default, not written to
        // the token,
        // so check the appropriate boolean to see whether to set them
        if (this.writeIntermediateCerts && extraCertsList != null) {

            for (Iterator iter = extraCertsList.iterator(); iter.hasNext();) {
                certificate = (X509Certificate) iter.next();
                String keyIdentifier = KeyEntry.keyIdentifierOf(certificate);

                // If the intermediate certificate does not already exist ...
                if (objectStore.getCertificate(!this.publicCACerts,
                        "Intermediate CA Certificates", keyIdentifier, false,
                        false) == null) {
                    // Only missing intermediate certificates are added; existing ones are never
                    // updated.
                    objectStore.setCertificate(certificate,
                            !this.publicCACerts, "Intermediate CA Certificates",
                            keyIdentifier, false);
                }
            }
        }

        // Only live entries are written here; archived ones are handled in the second loop below.
        List entriesList = credSet.getLiveEntries();
        boolean transportKeySecurity = this.credential.getUser()
                .getClientSettings().getProtectKeyTransfer();
        ListIterator iterator = entriesList.listIterator(entriesList.size());

        // Get all the private keys
        while (iterator.hasPrevious()) {
            KeyEntry keyInfo = (KeyEntry) iterator.previous();

            // Obtain information from the CDI
            CertDefnState otherData = keyInfo.getOtherData();
            String keyIdentifier = keyInfo.getKeyIdentifier();
            String cdiName = otherData.getCdiName();

            long objhandle = 0;

            // If it is an already existing key ...
            try {
                TokenPrivateKey pvk = (TokenPrivateKey) keyInfo.getPrivateKey();

                // Check if this certificate object already exists
                // before attempting to re-write the certificate.
                objhandle = jnip11.getCertificateHandle(this.writeSession,
                        !this.publicUserCerts, null, Util
                                .toASCIIBytes(keyIdentifier));
                // A certificate already on the token under this key identifier means the key was
                // written before, so the relabelling and the certificate write below are skipped.
                if (objhandle == 0) { // if the certificate does not exist

                    String privateKeyLabel = signingKeyLabel(cdiName);

                    // Set the label and id of the existing token key
                    objectStore.setPrivateKeyLabelAndId(pvk, privateKeyLabel,
                            keyIdentifier);
                }
            }
            // If it is a password-protected key ...
            catch (ClassCastException cc) {
                try {
                    ConfinedPrivateKey ck = (ConfinedPrivateKey) keyInfo
                            .getPrivateKey();

                    // Keep a copy of the entry and mark the most recent
                    // earlier entry of the same kind as archived
                    this.keyEntries.add(new KeyEntry(keyInfo));
                    // The copy was appended last, so the search starts just before it and cannot
                    // match itself. Example: with [A Encryption, B Verification] plus a copy C of
                    // an Encryption entry, the search sees B, then A, and archives A. A null CDI
                    // name archives nothing.
                    ListIterator keyinfoIter = this.keyEntries
                            .listIterator(this.keyEntries.size() - 1);
                    while (keyinfoIter.hasPrevious()) {
                        KeyEntry k = (KeyEntry) keyinfoIter.previous();
                        CertDefnState o = k.getOtherData();
                        if (cdiName != null && cdiName.equals(o.getCdiName())) {
                            o.setArchiveInfo(Boolean.TRUE);
                            break; // found!
                        }
                    }

                    String privateKeyLabel = signingKeyLabel(cdiName);

                    // Write the corresponding private key to the token
                    TokenPrivateKey pvk = objectStore.writePrivateKey(ck,
                            privateKeyLabel, keyIdentifier, otherData
                                    .getKeyUsage(),
                            transportKeySecurity, true);

                    // Then update the associated KeyInfo object with it
                    keyInfo.setPrivateKey(pvk);
                }
                // Comparison failed; it is neither a TokenPrivateKey nor
                // ConfinedPrivateKey
                // No conversion was done
                catch (ClassCastException ce) {
                    throw new RuntimeException(
                            "Logic Error: "
                                    + "When writing an Entrust Digital Identity to a token, "
                                    + "the user's current keys must be either "
                                    + "TokenPrivateKeys or ConfinedPrivateKeys: "
                                    + ce.toString());
                }
            }

            // For a newly written ConfinedPrivateKey, objhandle stays 0, so its certificate is
            // always written.
            if (objhandle == 0) { // if the certificate does not exist
                String publicCertLabel = certificateLabel(cdiName);

                //  Make the labels visible for the Signing and Encryption Keys
                boolean visible = "Verification".equals(cdiName)
                        || "Encryption".equals(cdiName);

                // For the Signing and Encryption certificates, first destroy
                // the old one
                if (visible) {
                    // Deleted by label alone, with no key identifier, so any earlier visible
                    // certificate under that label is removed.
                    objectStore.deleteCertificate(!this.publicUserCerts,
                            publicCertLabel, null, true);
                }
                objectStore.setCertificate(keyInfo.getCertificate(),
                        !this.publicUserCerts, publicCertLabel, keyIdentifier,
                        visible);

                // In the case where the Encryption Key has been obtained, set
                // Certificate History
                if ("Encryption".equals(cdiName)) {
                    // Replace any existing Certificate History
                    objhandle = jnip11.getStringHandle(this.writeSession, true,
                            "Certificate History");
                    // objhandle is reused here; its earlier value is no longer needed.
                    if (objhandle != 0) {
                        jnip11.destroyObject(this.writeSession, objhandle);
                    }
                    jnip11.setStringObject(this.writeSession, true,
                            "Certificate History", keyIdentifier);
                }

                if (this.profileVersion > 3) {
                    objectStore.setOtherData(otherData, keyIdentifier);
                }
            }
        }

        // Second pass, over all entries from last to first, that acts on archived ones only.
        List masterEntriesList = credSet.getEntries();

        // This is to update the OtherData info on archived entries.
        ListIterator masterIterator = masterEntriesList
                .listIterator(masterEntriesList.size());

        // Get all the private keys
        while (masterIterator.hasPrevious()) {
            KeyEntry masterkeyInfo = (KeyEntry) masterIterator.previous();
            CertDefnState masterData = masterkeyInfo.getOtherData();
            if (!masterData.isArchived()) {
                continue; // only archived entries
            }

            // An archived entry is archive-only unless it is an Encryption
            // entry or its key usage has bits beyond 3
            boolean isArchiveOnly = true;
            if ("Encryption".equals(masterData.getCdiName())) {
                isArchiveOnly = false;
            } else {
                Integer keyUsage = masterData.getKeyUsage();
                if (keyUsage != null) {
                    final int ENCR = 3;
                    // Archive-only means no key usage bits beyond the two lowest. Example: usage 2
                    // gives (2|3)==3, so it is archive-only; usage 8 gives 11, so it is kept. A
                    // null usage leaves the entry archive-only.
                    isArchiveOnly = (keyUsage.intValue() | ENCR) == ENCR;
                }
            }

            String masterKeyIdentifier = masterkeyInfo.getKeyIdentifier();

            // If it is an already existing key ...
            try {
                TokenPrivateKey pvk = (TokenPrivateKey) masterkeyInfo
                        .getPrivateKey();
                if (isArchiveOnly) {
                    // Mark the token key for deletion unless it is the
                    // target key
                    if (!masterkeyInfo.equals(targetKey)) {
                        // Relabelled rather than destroyed here; configure destroys every "DELETE
                        // THIS" key after the write. The target key keeps its label.
                        this.jnip11.setNewLabel(this.writeSession, pvk
                                .getObjectHandle(), "DELETE THIS");
                    }

                    if (this.profileVersion > 3) {
                        objectStore.deleteOtherData(masterKeyIdentifier);
                    }
                    // The entry leaves the list returned by getEntries(), but only when its key is
                    // a TokenPrivateKey.
                    masterIterator.remove();
                }
            } catch (ClassCastException ce) {
                // Not a token key; nothing to relabel
            }
            // Check if this certificate object already exists before
            // attempting to delete it.
            if (jnip11.getCertificateHandle(this.writeSession,
                    !this.publicUserCerts, null, Util
                            .toASCIIBytes(masterKeyIdentifier)) != 0) {
                // The certificate of every archived entry found on the token is deleted, whether
                // the entry is archive-only or not.
                String cdiName = masterData.getCdiName();
                String publicCertLabel = certificateLabel(cdiName);
                boolean visible = "Verification".equals(cdiName)
                        || "Encryption".equals(cdiName);

                objectStore.deleteCertificate(!this.publicUserCerts,
                        publicCertLabel, masterKeyIdentifier, visible);
            }

            // Update the OtherData of entries that are not archive-only
            if (this.profileVersion > 3 && !isArchiveOnly) {
                objectStore.updateOtherData(masterData, masterKeyIdentifier);
            }
        }
    }

    /**
     * Writes one key=value line per entry, in the map's iteration order. Example: {Protection=5}
     * gives "Protection=5\n"; an empty map gives an empty string.
     */
    private String mapToString(Map values) {
        StringBuffer valuesBuf = new StringBuffer();
        Set valuesEntries = values.entrySet();

        Iterator iter = valuesEntries.iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            valuesBuf.append(entry.getKey()).append('=').append(
                    entry.getValue()).append('\n');
        }

        return valuesBuf.toString();
    }

    static String signingKeyLabel(String cdiName) {
        return "Verification".equals(cdiName) ? "Signing Key"
                : ("Encryption".equals(cdiName) ? "Private Keys" : "Keys");
    }

    /**
     * Same CDI-name mapping as signingKeyLabel, used for certificate objects.
     */
    static String certificateLabel(String cdiName) {
        return "Verification".equals(cdiName) ? "Signing Certificate"
                : ("Encryption".equals(cdiName) ? "User Certificate"
                        : "Certificates");
    }

    /**
     * Writes <Entrust path>/<Entrust user>.apf, replacing any existing file. configureAlgorithm
     * and initializeFromSecret must run before any value is put. Any failure becomes a
     * UserFatalException.
     */
    private void writeApf() throws UserFatalException {
        // Create a new ini file
        ProtectedIniFile iniFile = new ProtectedIniFile();

        try {
            // Initialize the ini file for the MAC algorithm with "hashCount"
            // iterations
            iniFile.configureAlgorithm(this.macAlgorithm, this.protectionAlgorithm, this.hashCount);
            iniFile.initializeFromSecret(this.auxProtSecret);

            //  First of all, Set the protection algorithm in the password
            // token
            iniFile.putInt("Password Token", "Protection",
                    this.protectionAlgorithm);

            CredentialSet credSet = this.credential.getStore();

            //  Write out the profile version, MAC algorithm,
            // and the hash count
            iniFile.putInt("Password Token", "Profile Version",
                    this.profileVersion);
            iniFile.putString("Password Token", "MAC Algorithm",
                    this.macAlgorithm);
            iniFile.putInt("Password Token", "HashCount", this.hashCount);

            // Private-key sections are always written; key and intermediate-certificate sections
            // only for profile versions above 3.
            CredentialSectionCodec.writePrivateKeys(iniFile, this.keyEntries);
            if (this.profileVersion > 3) {
                CredentialSectionCodec.writeKeys(iniFile, this.keyEntries);
                CredentialSectionCodec.writeIntermediateCertificates(iniFile,
                        credSet.getExtraCertificates());
            }

            //  Now write the ini file to disk
            File apfFile = new File(this.name, this.displayName + ".apf");
            FileOutputStream fos = new FileOutputStream(apfFile);

            try {
                iniFile.writeStream(fos);
            } finally {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            throw new UserFatalException(
                    "An error occured while writing to an Entrust Digital Identity in APF format",
                    e);
        } finally {
            // Always clear crypto state associated with the ini file, even if
            // the code
            // above is aborted mid-process
            iniFile.clearKeys();
            iniFile = null;
        }
    }

    /**
     * Sets both fields together. A non-null macAlgorithm makes writeToToken skip its profile and
     * policy lookups.
     */
    void setProtectionAlgorithm(String macAlgorithmName) {
        this.protectionAlgorithm = EntrustProfileProtectionAlgorithms
                .getProtectionType(macAlgorithmName);
        this.macAlgorithm = macAlgorithmName;
    }
}
