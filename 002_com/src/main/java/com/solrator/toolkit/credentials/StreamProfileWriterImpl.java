/*
 * Serialises a loaded credential into an Entrust profile, a protected INI file, and writes it to
 * an output stream. loadFrom must run first: it checks the user's client policy, picks the MAC
 * algorithm, protection id and hash count, and keeps the unwrapped credential. configure then
 * calls writeProfile, which builds the INI sections from the credential's store and closes the
 * stream. writable starts true and configure clears it, so a later loadFrom on the same instance
 * fails. Subclasses reuse writeProfile with their own streams and override validateClientSettings,
 * configure and unlock.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.OutputStream;
import java.security.KeyException;
import java.security.SecureRandom;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

class StreamProfileWriterImpl extends CredentialWriterEngine {

    

    /**
     * Destination set by the constructor or a subclass; writeProfile closes it once the INI data
     * is written, and also when writing it fails.
     */
    OutputStream outputStream;

    
    
    /**
     * True until configure completes a write; isLoaded reports it and loadFrom refuses to finish
     * once it is false.
     */
    boolean writable;

    /**
     * Hash iteration count for the password-based protection; 0 means unset, and loadFrom then
     * takes it from the source profile or uses 10000.
     */
    int hashCount;

    /**
     * Null until chosen; loadFrom keeps a preset value and otherwise takes it from the source
     * profile or policy, and setMacAlgorithm keeps it paired with protectionAlgorithm.
     */
    String macAlgorithm;

    int protectionAlgorithm;

    private AbstractCredential credential;

    /**
     * Created on the first write and reused for every later salt and seed.
     */
    private SecureRandom random;


    StreamProfileWriterImpl() {

        writable = true;
    }


    StreamProfileWriterImpl(OutputStream outputStream, int hashCount, String name, String displayName) {

        writable = true;
        this.outputStream = outputStream;
        this.hashCount = hashCount;
        this.name = name;
        this.displayName = displayName;
    }


    /**
     * Passwords are ignored here; the profile is protected with the credential's own password when
     * it is written.
     */
    @Override
    void unlock(SecureStringBuffer secureoldpassword,
            SecureStringBuffer securenewpassword) {
    }


    @Override
    final boolean isLoaded() {
        return writable;
    }


    @Override
    void loadFrom(AbstractCredential reader)
            throws UserFatalException {

        AbstractCredential unwrapped = reader.unwrap();
        validateClientSettings(unwrapped);
        ClientSettings clientSettings = unwrapped.getUser().getClientSettings();


        // First pass: for reader kinds mapped to 1 through 3, a policy that enforces token use
        // forbids writing a file profile.
        switch (CredentialTypeOrdinals.ordinals[unwrapped.getCredentialType().ordinal()]) {
            default:
                break;

            case 1:
            case 2:
            case 3:
                if (clientSettings.getEnforceTokenUse())
                    throw new UserFatalException(
                            "The user's policy requires that the Digital Identity be written to a Cryptoki device");
                break;
        }


        switch (CredentialTypeOrdinals.ordinals[unwrapped.getCredentialType().ordinal()]) {

            default:
                throw new UserFatalException(
                        "Invalid credential-reader; a StreamProfileWriter cannot be used to write a Digital Identity that was read using the credential-reader");

            // The source is itself a stream profile, so its algorithm and hash count carry over,
            // with pbeWithSHA1AndCAST5-CBC and 10000 as fallbacks when it has none.
            case 4:
            case 5:
            case 6:
                StreamProfileReaderImpl streamReader = (StreamProfileReaderImpl) unwrapped;
                // The protection id is read together with the algorithm, so both are replaced as a
                // pair; a preset algorithm keeps its preset id.
                if (macAlgorithm == null) {
                    macAlgorithm = streamReader.getMacAlgorithm();

                    protectionAlgorithm = streamReader.getProtection();

                    if (macAlgorithm == null) {
                        macAlgorithm = "pbeWithSHA1AndCAST5-CBC";
                        protectionAlgorithm = EntrustProfileProtectionAlgorithms
                                .getAlgorithmId(macAlgorithm);
                    }
                }
                if (hashCount == 0) {
                    hashCount = streamReader.getHashCount();

                    if (hashCount == 0)
                        hashCount = 10000;
                }
                break;

            // These kinds take the algorithm from the policy's profile protection setting through
            // toProtectionAlgorithm.
            case 1:
            case 2:
            case 3:
            case 7:
                if (macAlgorithm == null)
                    setMacAlgorithm(toProtectionAlgorithm(clientSettings
                            .getProfileProtectionPolicy()));
                if (hashCount == 0)
                    hashCount = 10000;
                break;

        }
        // The check runs after the settings are picked, so a writer that has already written fails
        // here with macAlgorithm and hashCount already filled.
        if (!isLoaded()) {
            throw new UserFatalException(
                    "The specified credential-writer cannot do a write operation (some credential-writers can only write once)");
        }
        credential = unwrapped;
    }


    void validateClientSettings(AbstractCredential reader)
            throws UserFatalException {
        // Only reader kinds mapped to 1, 2, 3 and 6 are checked; isOptionSet decides whether
        // roaming or non-roaming permission is required.
        switch (CredentialTypeOrdinals.ordinals[reader.getCredentialType().ordinal()]) {
            default:
                break;

            case 1:
            case 2:
            case 3:
            case 6:
                ClientSettings clientSettings = reader.getUser()
                        .getClientSettings();
                if (!clientSettings.isValid())
                    throw new UserFatalException(
                            "Valid client policy settings are required when creating a desktop (non-roaming) digital identity or converting a roaming digital identity to a desktop (non-roaming) digital identity; valid client policy settings are automatically retrieved during online login (permission to use a desktop (non-roaming) digital identity is controlled through client policy settings)");
                if (!isOptionSet()) {
                    if (!clientSettings.getPermitNonRoaming()) {
                        throw new UserFatalException(
                                "The user's client policy settings do not permit a desktop (non-roaming) digital identity");
                    }
                } else if (!clientSettings.getPermitRoaming()) {
                    throw new UserFatalException(
                            "The user's client policy settings do not permit a roaming digital identity");
                }
                break;
        }
    }


    @Override
    void configure(KeyEntry keyinfo,
            EntrustCertTypeSettings settings, boolean flag)
            throws UserFatalException {


        writeProfile(keyinfo, settings);

        writable = false;
    }


    void writeProfile(KeyEntry keyinfo,EntrustCertTypeSettings settings)
            throws UserFatalException {

        ProtectedIniFile iniFile = new ProtectedIniFile();

        try {

            // A fresh 8-byte salt on every write, stored Base64-encoded as SaltValue, so the
            // derived keys and password token differ on each write.
            byte[] saltBytes = new byte[8];

            if (random == null) {
                random = Entrust.getDefaultSecureRandomInstance();
            }

            random.nextBytes(saltBytes);

            String saltValue = Util.toASCIIString(Util.Base64Encode(saltBytes));

            iniFile = new ProtectedIniFile();


            iniFile.configureAlgorithm(macAlgorithm, protectionAlgorithm, hashCount);

            iniFile.initializeFromPassword(credential.getPassword().toUTF8ByteArray(), saltValue);


            CredentialSet credentialset = credential.getStore();



            int profileVersion;

            // Version 3 for an unlocked store, 4 otherwise; only version 4 adds the extra key
            // section and the intermediate certificate list.
            if (credentialset.isUnlocked()) {
                profileVersion = 3;
            } else {
                profileVersion = 4;
            }

            iniFile.putString("Password Token", "SaltValue", saltValue);

            String token = iniFile.computePasswordToken();

            iniFile.putString("Password Token", "Token", token);

            iniFile.putInt("Password Token", "Protection", protectionAlgorithm);

            iniFile.putInt("Password Token", "Profile Version", profileVersion);

            iniFile.putString("Password Token", "MAC Algorithm", macAlgorithm);

            iniFile.putInt("Password Token", "HashCount", hashCount);

            // The CRC is computed from the same six Password Token values written above, so
            // changing any of them here means changing this call too.
            iniFile.putString("Password Token", "CRC",
                    ProtectedIniFile.computeChecksum(saltValue, token, protectionAlgorithm,
                            profileVersion, macAlgorithm, hashCount));

            byte[] randomSeed = new byte[20];

            random.nextBytes(randomSeed);

            iniFile.putProtectedBytes("Protected", "randomSeed", randomSeed);

            iniFile.putProtectedBytes("Protected", "pwHistory",
                    credentialset.getPasswordHolder().encode());

            // All options are written before the Options MAC is computed, so the section is
            // complete when its MAC is taken.
            for (Map.Entry entry : (Set<Map.Entry>) credentialset.getOptions().getMap().entrySet()) {
                iniFile.putString("Options", (String) entry.getKey(),
                        (String) entry.getValue());
            }

            // Compute and write the MAC

            iniFile.putString("Password Token", "Options MAC", Util.toString(
                    iniFile.computeSectionMac("Options"), ""));


            Name name = credentialset.getSubjectName();

            // A store without a subject name gets neither the X.500 section nor its MAC.
            if (name != null) {

                iniFile.putString("User X.500 Name", "X500name", name.getRFC2253String());

                iniFile.putString("Password Token", "User X.500 Name MAC", Util.toString(
                        iniFile.computeSectionMac("User X.500 Name"), ""));
            }


            List list = credentialset.getEntries();

            // writePrivateKeys returns the entry whose certificate becomes the User Certificate;
            // when it returns null no such section is written.
            KeyEntry userKey = CredentialSectionCodec.writePrivateKeys(iniFile, list);

            if (userKey != null) {

                iniFile.putProtectedCertificate("User Certificate", "Certificate",
                        userKey.getCertificate());
            }


            // Iterates from the end, so the last entry whose CDI name is Verification is used and
            // the loop stops there; with none, no Digital Signature section is written.
            for (ListIterator listiterator = list.listIterator(list.size()); listiterator
                .hasPrevious();) {

                KeyEntry signingKey = (KeyEntry) listiterator.previous();

                if ("Verification".equals(signingKey.getOtherData().getCdiName())) {

                    byte[] keyBytes = null;


                    try {

                        // The unmasked key bytes are wiped in finally, whether or not storing them
                        // succeeds.
                        keyBytes = unmaskKey(signingKey.getPrivateKey());

                        iniFile.putProtectedBytes("Digital Signature", "Key", keyBytes);
                    }
                    catch (KeyException keyexception) {

                        throw new UserFatalException(
                                "Unable to write keys to the Digital Identity store", keyexception);
                    }
                    finally {

                        SecureUtils.wipe(keyBytes);
                        keyBytes = null;
                    }

                    iniFile.putProtectedCertificate("Digital Signature", "Certificate",
                            signingKey.getCertificate());
                    break;
                }
            }
            if (profileVersion > 3)
                CredentialSectionCodec.writeKeys(iniFile, list);

            // The secondary certificate is stored as ROOT CA when present; the primary one is
            // written as a one-element DER SEQUENCE, and a null primary ends in the
            // UserFatalException below.
            X509Certificate rootCertificate = credentialset
                    .getSecondaryCertificate();

            if (rootCertificate != null) {

                iniFile.putProtectedCertificate("ROOT CA", "Certificate", rootCertificate);
            }

            X509Certificate caCertificate = credentialset
                    .getPrimaryCertificate();
            SEQUENCE sequence = new SEQUENCE();
            sequence.addComponent(caCertificate.toASN1Object());
            iniFile.putProtectedBytes("CA Certificates", "Certificate", DerCoder
                    .encode(sequence));

            if (profileVersion > 3) {
                CredentialSectionCodec.writeIntermediateCertificates(iniFile,
                        credentialset.getExtraCertificates());
            }
            try {
                iniFile.writeStream(outputStream);
            }
            catch (Exception writeException) {
                // On a write failure the stream is still closed, close errors are ignored, and the
                // original exception is rethrown to be wrapped below.
                try {
                    outputStream.close();
                }
                catch (Exception closeException) {
                }

                throw writeException;
            }

            outputStream.close();
        } catch (Exception exception) {

            // Every failure inside, runtime exceptions included, leaves as a UserFatalException
            // with the cause attached.
            throw new UserFatalException(
                    "An error occured while writing to an Entrust file-based Digital Identity store(EPF)",
                    exception);
        } finally {
            // Key material held by the INI object is cleared on success and failure alike.
            iniFile.clearKeys();
            iniFile = null;
        }
    }


    void setMacAlgorithm(String algorithm) {

        // The numeric id is looked up from the name so the two fields describe the same algorithm.
        protectionAlgorithm = EntrustProfileProtectionAlgorithms
                .getAlgorithmId(algorithm);
        macAlgorithm = algorithm;
    }


    @Override
    CredentialWriterType getType() {
        return CredentialWriterType.STREAM_PROFILE_WRITER;
    }
}
