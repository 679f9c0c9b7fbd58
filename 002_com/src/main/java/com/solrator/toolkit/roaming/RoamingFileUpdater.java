package com.solrator.toolkit.roaming;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.DerUtil;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

/**
 * Stores and removes a user's files on the roaming server. The requests are signed with the
 * user's signing key and carry its certificate chain (the server knows the user by it):
 * <pre>
 * UpdateRequest ::= SEQUENCE {
 *   files         EntrustFiles,
 *   passwordInfo  [0] SEQUENCE { profileName UTF8String, register BOOLEAN, verifier OCTET STRING } OPTIONAL,
 *   signerChain   SEQUENCE OF Certificate,     -- the signer's certificate first
 *   signature     BIT STRING }                 -- over the DER of files and passwordInfo
 * DeregisterRequest ::= SEQUENCE { profileName UTF8String, signerChain ..., signature ... }
 * </pre>
 * The version request needs no signature.
 */
public class RoamingFileUpdater {

    /** The versions of the roaming servers that cannot store profiles of this toolkit. */
    public static final byte[] SERVER_VERSION_50 = "5.0".getBytes(StandardCharsets.US_ASCII);

    public static final byte[] SERVER_VERSION_51 = "5.1".getBytes(StandardCharsets.US_ASCII);

    private final RoamingConfiguration configuration;

    private final X509Certificate[] chain;

    private final PrivateKey key;

    private SEQUENCE passwordInfo;

    private String profileName;

    /** An updater signing with the logged-in user's signing key. */
    public RoamingFileUpdater(RoamingConfiguration configuration, User user) throws UserNotLoggedInException {
        this(configuration, user, new X509Certificate[]{user.getVerificationCertificate(), user.getCaCertificate()},
                user.getSigningKey());
    }

    /**
     * An updater signing with the given key and chain (the signer's certificate first); without
     * them it can only ask for the server version.
     */
    public RoamingFileUpdater(RoamingConfiguration configuration, User user, X509Certificate[] chain, PrivateKey key) {
        this.configuration = configuration;
        this.chain = chain;
        this.key = key;
    }

    /** @return the version the roaming server reports, e.g. "6.0" in ASCII. */
    public byte[] getServerVersion(String profileName) throws RoamingException, IOException {
        return RoamingFileRetriever.post(configuration.getServerURL(), "version", profileName, null);
    }

    /**
     * Sends the profile name and password verifier with the next update.
     *
     * @param register true to register the profile under this name (a new roaming user).
     */
    public void setPasswordInfo(String profileName, SecureStringBuffer password, boolean register) {
        this.profileName = profileName;
        passwordInfo = new SEQUENCE();
        passwordInfo.addComponent(new UTF8String(profileName));
        passwordInfo.addComponent(DerUtil.bool(register));
        passwordInfo.addComponent(new OCTET_STRING(RoamingFileRetriever.passwordVerifier(profileName, password)));
    }

    /** Stores the user's roaming profile. */
    public void update(byte[] profile) throws RoamingException, IOException {
        EntrustFiles files = new EntrustFiles();
        files.put(EntrustFileContentType.entrustRoamingProfile, profile);
        SEQUENCE request = new SEQUENCE();
        request.addComponent(files.toASN1Object());
        if (passwordInfo != null) {
            request.addComponent(new CON_SPEC(0, passwordInfo));
        }
        RoamingFileRetriever.post(configuration.getServerURL(), "update", profileName, sign(request));
        passwordInfo = null;
    }

    /** Removes the profile from the roaming server. */
    public void deregister(String profileName) throws RoamingException, IOException {
        SEQUENCE request = new SEQUENCE();
        request.addComponent(new UTF8String(profileName));
        RoamingFileRetriever.post(configuration.getServerURL(), "deregister", profileName, sign(request));
    }

    // Appends the signer chain and the signature over the DER of what the request holds so far.
    private byte[] sign(SEQUENCE request) throws RoamingException {
        if (key == null || chain == null) {
            throw new RoamingException("No signing key to authenticate the roaming request with");
        }
        try {
            byte[] content = DerCoder.encode(request);
            SEQUENCE certs = new SEQUENCE();
            for (int i = 0; i < chain.length; i++) {
                certs.addComponent(DerCoder.decode(chain[i].getEncoded()));
            }
            String alg = key.getAlgorithm();
            Signature s = Signature.getInstance("SHA256with" + ("EC".equals(alg) ? "ECDSA" : alg));
            s.initSign(key);
            s.update(content);
            request.addComponent(certs);
            request.addComponent(new BIT_STRING(s.sign(), 0));
            return DerCoder.encode(request);
        } catch (Exception e) {
            throw new RoamingException("Could not sign the roaming request", e);
        }
    }
}
