/*
 * Uploads an Entrust profile to a roaming server instead of a local stream. loadFrom runs the
 * parent's policy and algorithm setup, then rejects unsupported reader kinds and servers that
 * report either older version marker. configure serialises the profile into memory with the
 * inherited writeProfile and sends the bytes through a RoamingFileUpdater. Password information
 * goes with an upload when unlock has run since the last upload, or on the first upload when the
 * credential is not a roaming reader for this profile name. Because configure is overridden,
 * writable is never cleared, so one instance can upload repeatedly.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.roaming.RoamingConfiguration;
import com.solrator.toolkit.roaming.RoamingException;
import com.solrator.toolkit.roaming.RoamingFileUpdater;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

class RoamingWriter extends StreamProfileWriterImpl {

    /**
     * Name of the profile on the roaming server; it is also compared to a roaming reader's user
     * name to decide whether password information is sent.
     */
    private String profileName;

    private RoamingConfiguration configuration;

    /**
     * Unwrapped reader stored by loadFrom; configure needs it set, because it reads the user,
     * store and password from it.
     */
    private AbstractCredential credential;

    /**
     * Set by unlock and cleared after each successful update, so a password change goes only with
     * the next upload.
     */
    private boolean passwordChanged;

    /**
     * Becomes true after the first successful update; from then on a differing user alone no
     * longer triggers sending password info.
     */
    private boolean profileUpdated;


    RoamingWriter(String profileName, RoamingConfiguration configuration) {

    
        this.profileName = profileName;
        this.configuration = configuration;
    }


    @Override
    CredentialWriterType getType() {
        return CredentialWriterType.ROAMING_WRITER;
    }


    @Override
    void unlock(SecureStringBuffer password, SecureStringBuffer newPassword) {

        // The parent ignores the passwords; what matters here is the flag, which requests password
        // info on the next upload.
        super.unlock(password, newPassword);
        passwordChanged = true;
    }


    @Override
    void loadFrom(AbstractCredential credentialReader) throws UserFatalException {

        // The parent call runs the overridden validateClientSettings, settles MAC algorithm and
        // hash count and records the credential for writeProfile; only after that is the server
        // contacted.
        super.loadFrom(credentialReader);
        AbstractCredential unwrapped = credentialReader.unwrap();
        // Reader kinds mapping to 1 through 6 pass after the server check; any other value,
        // including an unmapped 0, is rejected.
        switch (ReaderKindOrderSwitchMap.readerOrdinalMap[unwrapped.getCredentialType().ordinal()]) {
            default:
                throw new UserFatalException(
                        "Invalid Credential Reader; a RoamingCredentialWriter cannot be used to write a Digital Identity that was read using the given Credential Reader");

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // Only the server version is needed here, so no user, chain or key is supplied.
                RoamingFileUpdater updater = new RoamingFileUpdater(configuration, null, null, null);
                try {
                    byte[] serverVersion = updater.getServerVersion(profileName);

                    // A server reporting either of the two older version markers cannot accept the
                    // write; this exception is not caught by the handlers below.
                    if (Arrays.equals(serverVersion, RoamingFileUpdater.SERVER_VERSION_50)
                            || Arrays.equals(serverVersion, RoamingFileUpdater.SERVER_VERSION_51))
                        throw new UserFatalException(
                                "Cannot write Digital Identity to the Roaming Server; Roaming Server version 6.0 or higher is required");
                } catch (IOException e) {
                    // The underlying IOException or RoamingException is not attached as the cause.
                    throw new UserFatalException(
                            "Cannot contact Roaming Server, writing a roaming Digital Identity is not possible.");
                } catch (RoamingException e) {
                    throw new UserFatalException(
                            "Error communicating with Roaming Server, writing a roaming Digital Identity is not possible.");
                }
                break;
        }
        // Kept in this class's own field because the parent's copy is private.
        credential = unwrapped;
    }


    @Override
    void validateClientSettings(AbstractCredential credentialReader) throws UserFatalException {

        // A roaming reader passes without checks; any other reader's user must have valid client
        // policy that permits roaming.
        if (credentialReader.getCredentialType() != ReaderType.ROAMING_READER) {
            ClientSettings clientSettings = credentialReader.getUser().getClientSettings();
            if (!clientSettings.isValid()) {
                throw new UserFatalException(
                        "Valid client policy settings are required when creating a roaming digital identity or converting a desktop (non-roaming) digital identity to a roaming digital identity; valid client policy settings are automatically retrieved during online login (permission to use a roaming digital identity is controlled through client policy settings)");
            }
            if (!clientSettings.getPermitRoaming())
                throw new UserFatalException(
                        "The user's client policy settings do not permit a roaming digital identity");
        }
    }


    @Override
    void configure(KeyEntry keyInfo, EntrustCertTypeSettings settings, boolean keyRolloverAllowed)
        throws UserFatalException {


    
    
        // The profile is serialised into memory first; writeProfile closes the buffer, which has
        // no effect on a ByteArrayOutputStream, so toByteArray still works.
        ByteArrayOutputStream profileStream = new ByteArrayOutputStream();
        outputStream = profileStream;
        writeProfile(keyInfo, settings);

        byte[] profileBytes = profileStream.toByteArray();

        try {

            RoamingFileUpdater updater = null;

            try {
                User user = credential.getUser();

                // A logged-in user lets the updater work with the user alone; otherwise it is
                // given a certificate chain and the verification private key.
                if (user.isLoggedIn()) {
                    updater = new RoamingFileUpdater(configuration, user);
                } else {

                    // The secondary certificate is preferred as the verifier's starting point,
                    // with the primary as fallback.
                    X509Certificate certificate = credential.getStore().getCurrentSecondaryCertificate();
                    if (certificate == null) {
                        certificate = credential.getStore().getCurrentPrimaryCertificate();
                    }

                    CertVerifier verifier = new CertVerifier(certificate, user.getDirectory(), user
                            .getClientSettings());

                    X509Certificate reversedChain[] = null;

                    try {

                        // The validated chain for the verification certificate is copied in
                        // reverse order, so [A, B, C] is handed to the updater as [C, B, A].
                        X509Certificate chain[] = verifier.validate(credential.getStore()
                                .getVerificationEntry().getCertificate());

                        reversedChain = new X509Certificate[chain.length];

                        for (int j = 0; j < chain.length; j++) {
                            reversedChain[j] = chain[chain.length - j - 1];
                        }
                    } catch (CertificationException e) {
                        throw new UserFatalException(
                                "Could not write profile, could not find a certificate chain for the user");
                    }


                    updater = new RoamingFileUpdater(configuration, user, reversedChain, credential
                            .getStore().getVerificationEntry().getPrivateKey());
                }
            } catch (UserNotLoggedInException e) {
                throw new UserFatalException("Cannot update roaming profile as the user is not logged in");
            }
            // The user counts as different unless the credential is a RoamingProfileReader whose
            // user name equals profileName; every other reader type counts as different.
            boolean differentUser = false;
            if (credential instanceof RoamingProfileReader) {
                differentUser = !(((RoamingProfileReader) credential).getUserName().equals(profileName));
            } else {
                differentUser = true;
            }

            // Password info for a different user goes out with the first update only; a later
            // write by the same instance sends it again only if unlock ran in between.
            boolean sendPwdInfo = differentUser && !profileUpdated;

            if (passwordChanged || sendPwdInfo) {

                updater.setPasswordInfo(profileName, credential.getPassword(), sendPwdInfo);
            }

            updater.update(profileBytes);
            // Flags are reset only after update succeeds, so a failed upload leaves them set and a
            // retry sends the password info again.
            passwordChanged = false;
            profileUpdated = true;
        } catch (RoamingException e) {
            throw new UserFatalException("Unable to write profile to Roaming Server", e);
        } catch (IOException e) {
            throw new UserFatalException("Error communicating with Roaming Server", e);
        }
    }


    void deregisterProfile(AbstractCredential credentialReader) throws UserNotLoggedInException, RoamingException,
        IOException {

        // Uses the reader's user directly, without the certificate-chain path that configure falls
        // back to, which is why UserNotLoggedInException is declared.
        new RoamingFileUpdater(configuration, credentialReader.getUser()).deregister(profileName);
    }
}
