/*
 * Runs the toolkit's online certificate jobs over loopback against a CA server and a directory
 * server that are started once for the class and shared by every test: enrolment, recovery, key
 * updates, required key management, a forced update, an RA's PKCS#10 request and a card holder's
 * enrolment. Most tests go through the enrol helper, which registers a DN at the CA, connects a
 * User to both servers and logs in with the two codes the CA returned, writing the profile to a
 * temporary file. Because the CA keeps its users between tests, each test registers DNs of its
 * own. The one test that shortens the certificate lifetime restores it before going on.
 */
package com.solrator.toolkit.credentials;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.User;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;
import com.solrator.toolkit.asn1.crmf.POPOSigningKeyInput;
import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.DerCoder;
import iaik.pkcs.pkcs10.CertificateRequest;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrator.toolkit.x509.directory.JNDIDirectory;

import stubs.ca.CaServer;
import stubs.ca.CertificationAuthority;
import stubs.directory.DirectoryServer;

/** The toolkit's online jobs against the CA stand-in, on 127.0.0.1. */
public class CaEnrolmentTest {

    /**
     * Every login in this class uses this password, whether it is a fresh enrolment or a login
     * from a written profile, so a profile written by one User can be opened by another.
     */
    private static final String PASSWORD = "Enrol-Pass1";

    /**
     * Shared by all tests, and the CA keeps its user records between them, which is why no two
     * tests register the same DN.
     */
    private static CaServer ca;

    /**
     * The directory the CA is linked to in startCa; Users reach it through JNDI on its port.
     */
    private static DirectoryServer directory;

    /**
     * Each test gets a fresh temporary folder for its profile files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startCa() throws Exception {
        // Port 0 is passed to both servers, and every connection in the tests uses getPort(), so
        // no fixed port is assumed.
        directory = new DirectoryServer(0, "C=US");
        ca = new CaServer(new CertificationAuthority("CN=CA,O=Example,C=US", "RSA-2048"), 0);
        // Links the CA to the same directory the Users are connected to.
        ca.getCertificationAuthority().setDirectory(directory);
    }

    @AfterClass
    public static void stopCa() throws Exception {
        // Both servers are stopped once, after the last test of the class.
        ca.stop();
        directory.shutDown();
    }

    /**
     * Registers dn at the CA, which returns the reference number in codes[0] and the authorization
     * code in codes[1], then logs a new User in with them through the given transport. The
     * credential writer is set before login so that the profile of the new identity ends up in the
     * given file.
     */
    private User enrol(ManagerTransport transport, String dn, File profile) throws Exception {
        String[] codes = ca.getCertificationAuthority().addUser(dn);
        User user = new User();
        user.setConnections(new JNDIDirectory("127.0.0.1", directory.getPort()), transport);
        user.setCredentialWriter(new FilenameProfileWriter(profile.getPath()));
        user.login(new CredentialCreator(new SecureStringBuffer(codes[0].toCharArray()), new AuthorizationCode(codes[1])), new SecureStringBuffer(PASSWORD.toCharArray()));
        return user;
    }

    /** Job 1: a new identity from a reference number and authorization code, written to a profile and logged in again; a wrong code is refused. */
    @Test
    public void enrolsWritesAndLogsIn() throws Exception {
        // The second login in this test reads this file back.
        File profile = new File(tmp.getRoot(), "alice.epf");
        User user = enrol(new ManagerTransport("127.0.0.1", ca.getPort()), "CN=Alice,O=Example,C=US", profile);
        // getName() gives the RFC 2253 form, which for this DN is the same string that was
        // registered.
        assertEquals("CN=Alice,O=Example,C=US", user.getVerificationCertificate().getSubjectX500Principal().getName());
        user.logout();

        User again = new User();
        // No connections are set for this User, so the login works from the profile file and the
        // password alone.
        again.login(new FilenameProfileReader(profile.getPath()), new SecureStringBuffer(PASSWORD.toCharArray()));
        // The certificate read from the file must be the first one the CA holds for the DN.
        assertEquals(ca.getCertificationAuthority().getCertificates("CN=Alice,O=Example,C=US")[0], again.getVerificationCertificate());
        again.logout();

        // A second DN is registered so that the refused login uses a reference number the CA
        // issued, paired with an authorization code other than the one issued.
        String[] codes = ca.getCertificationAuthority().addUser("CN=Bob,O=Example,C=US");
        User bob = new User();
        bob.setConnections(new JNDIDirectory("127.0.0.1", directory.getPort()), new ManagerTransport("127.0.0.1", ca.getPort()));
        bob.setCredentialWriter(new FilenameProfileWriter(new File(tmp.getRoot(), "bob.epf").getPath()));
        try {
            bob.login(new CredentialCreator(new SecureStringBuffer(codes[0].toCharArray()), new AuthorizationCode("AAAA-BBBB-CCCC")), new SecureStringBuffer(PASSWORD.toCharArray()));
            fail("a wrong authorization code was accepted");
        } catch (Exception expected) {
            // The exception's message, which may be null, becomes the assertion message; after the
            // refusal the User must not be logged in.
            assertTrue(String.valueOf(expected.getMessage()), !bob.isLoggedIn());
        }
    }

    /** Job 2: recovery with new codes gives back the archived decryption key and a new signing certificate. */
    @Test
    public void recoversTheArchivedEncryptionKey() throws Exception {
        String dn = "CN=Carol,O=Example,C=US";
        User first = enrol(new ManagerTransport("127.0.0.1", ca.getPort()), dn, new File(tmp.getRoot(), "carol.epf"));
        // Kept from the first enrolment to be compared with what recovery returns.
        PrivateKey decryption = first.getDecryptionKey();
        X509Certificate signing = first.getVerificationCertificate();
        first.logout();

        // recoverUser issues a new reference number and authorization code for a DN already
        // enrolled, in the same two-element form as addUser.
        String[] codes = ca.getCertificationAuthority().recoverUser(dn);
        User user = new User();
        user.setConnections(new JNDIDirectory("127.0.0.1", directory.getPort()), new ManagerTransport("127.0.0.1", ca.getPort()));
        user.setCredentialWriter(new FilenameProfileWriter(new File(tmp.getRoot(), "carol2.epf").getPath()));
        // A CredentialRecoverer in place of a CredentialCreator makes this login a recovery, and
        // its result is written to a second profile file.
        user.login(new CredentialRecoverer(new SecureStringBuffer(codes[0].toCharArray()), new AuthorizationCode(codes[1])), new SecureStringBuffer(PASSWORD.toCharArray()));
        // Keys are compared by their encodings, so the recovered decryption key must be the
        // archived one byte for byte, while the signing certificate must be a new one.
        assertArrayEquals(decryption.getEncoded(), user.getDecryptionKey().getEncoded());
        assertFalse(signing.equals(user.getVerificationCertificate()));
        user.logout();
    }

    /** Job 3: signing, encryption and all keys updated; the new certificates in the written profile. */
    @Test
    public void updatesKeys() throws Exception {
        File profile = new File(tmp.getRoot(), "dave.epf");
        User user = enrol(new ManagerTransport("127.0.0.1", ca.getPort()), "CN=Dave,O=Example,C=US", profile);
        X509Certificate signing = user.getVerificationCertificate();
        X509Certificate encryption = user.getEncryptionCertificate();
        // Each single update must return true and change the certificate it is named for, checked
        // against the reference taken before it.
        assertTrue(user.updateSigningKeys());
        assertFalse(signing.equals(user.getVerificationCertificate()));
        assertTrue(user.updateEncryptionKeys());
        assertFalse(encryption.equals(user.getEncryptionCertificate()));
        // Taken again after the two single updates so that updateAllKeys is checked against the
        // latest pair.
        signing = user.getVerificationCertificate();
        encryption = user.getEncryptionCertificate();
        user.updateAllKeys();
        assertFalse(signing.equals(user.getVerificationCertificate()));
        assertFalse(encryption.equals(user.getEncryptionCertificate()));
        X509Certificate latest = user.getVerificationCertificate();
        user.logout();

        User again = new User();
        // The profile was written through the writer set in enrol, so logging in from the file
        // gives the certificate from the last update.
        again.login(new FilenameProfileReader(profile.getPath()), new SecureStringBuffer(PASSWORD.toCharArray()));
        assertEquals(latest, again.getVerificationCertificate());
        again.logout();
    }

    /** Job 3: doRequiredKeyManagement updates certificates near their expiry and a certificate the CA revoked, and nothing else. */
    @Test
    public void doesRequiredKeyManagement() throws Exception {
        CertificationAuthority authority = ca.getCertificationAuthority();
        File profile = new File(tmp.getRoot(), "erin.epf");
        // The CA is shared, so the short lifetime is restored in finally even when enrolment
        // fails; 365 × 86 400 000 = 31 536 000 000, a year in milliseconds, against 20 000 for
        // this user's certificates.
        authority.setCertificateLifetime(20000L);
        User user;
        try {
            user = enrol(new ManagerTransport("127.0.0.1", ca.getPort()), "CN=Erin,O=Example,C=US", profile);
        } finally {
            authority.setCertificateLifetime(365L * 86400000L);
        }
        X509Certificate signing = user.getVerificationCertificate();
        X509Certificate encryption = user.getEncryptionCertificate();
        // Both certificates were issued with the short lifetime, so the first call must replace
        // both.
        user.doRequiredKeyManagement();
        assertFalse(signing.equals(user.getVerificationCertificate()));
        assertFalse(encryption.equals(user.getEncryptionCertificate()));

        signing = user.getVerificationCertificate();
        encryption = user.getEncryptionCertificate();
        // The replacements were issued under the restored lifetime, so a second call must leave
        // the signing certificate as it is.
        user.doRequiredKeyManagement();
        assertEquals(signing, user.getVerificationCertificate());

        user.logout();

        // a certificate revoked at the CA is replaced at the next login's key management
        authority.revoke(encryption, 1);
        User again = new User();
        // The new User gets both connections and a writer on the same profile file, so key
        // management after the login from the file can reach the CA and save its result.
        again.setConnections(new JNDIDirectory("127.0.0.1", directory.getPort()), new ManagerTransport("127.0.0.1", ca.getPort()));
        again.setCredentialWriter(new FilenameProfileWriter(profile.getPath()));
        again.login(new FilenameProfileReader(profile.getPath()), new SecureStringBuffer(PASSWORD.toCharArray()));
        // Only the revoked encryption certificate may change; the signing certificate stays the
        // one written after the first round.
        again.doRequiredKeyManagement();
        assertFalse(encryption.equals(again.getEncryptionCertificate()));
        assertEquals(signing, again.getVerificationCertificate());
        again.logout();
    }

    /** Job 3: an update the CA forces on a user of a certificate type is found in its event status and done by doRequiredKeyManagement. */
    @Test
    public void doesAForcedKeyUpdate() throws Exception {
        String dn = "CN=Gina,O=Example,C=US";
        // The user is registered under a certificate type, which is passed as the second argument.
        String[] codes = ca.getCertificationAuthority().addUser(dn, "ent_default");
        User user = new User();
        user.setConnections(new JNDIDirectory("127.0.0.1", directory.getPort()), new ManagerTransport("127.0.0.1", ca.getPort()));
        user.setCredentialWriter(new FilenameProfileWriter(new File(tmp.getRoot(), "gina.epf").getPath()));
        user.login(new CredentialCreator(new SecureStringBuffer(codes[0].toCharArray()), new AuthorizationCode(codes[1])),
                new SecureStringBuffer(PASSWORD.toCharArray()));
        X509Certificate signing = user.getVerificationCertificate();
        // Before anything is forced, key management finds nothing to do and the signing
        // certificate stays the same.
        user.doRequiredKeyManagement();
        assertEquals(signing, user.getVerificationCertificate());
        // The user is marked at the CA, and the next doRequiredKeyManagement must pick this up and
        // replace the signing certificate.
        ca.getCertificationAuthority().forceKeyUpdate(dn);
        user.doRequiredKeyManagement();
        assertFalse(signing.equals(user.getVerificationCertificate()));
        user.logout();
    }

    /** Job 5: an RA asks for a certificate for a PKCS#10 request of a user of a certificate type; the CA answers with it. */
    @Test
    public void retrievesACertificateForAPkcs10Request() throws Exception {
        // The RA is an ordinary enrolled user; its transport and its identity carry the request.
        User ra = enrol(new ManagerTransport("127.0.0.1", ca.getPort()), "CN=RA,O=Example,C=US", new File(tmp.getRoot(), "ra.epf"));
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair keys = kpg.generateKeyPair();
        // The PKCS#10 request is built and signed with its own key by Bouncy Castle, then its
        // encoding is parsed by IAIK's CertificateRequest for the toolkit.
        byte[] p10 = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=Web Server,O=Example,C=US"), keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        // Verification is the certificate info name under which the request's key is to be
        // certified.
        EntrustP10CertReqInfo request = new EntrustP10CertReqInfo(new CertificateRequest(p10), "Verification");

        // The web server's DN is registered under the certificate type, and its codes, not the
        // RA's, go with the request.
        String[] codes = ca.getCertificationAuthority().addUser("CN=Web Server,O=Example,C=US", "ent_default");
        new EntrustP10CertRetriever(ra.getManagerTransport(), ra).retrieveUserCert(new SecureStringBuffer(codes[0].toCharArray()),
                new AuthorizationCode(codes[1]), request);
        // The answer is stored in the request object: it must certify the key from the PKCS#10 and
        // be issued by the CA.
        assertEquals(keys.getPublic(), request.getUserCertificate().getPublicKey());
        assertEquals(ca.getCertificationAuthority().getCaCertificate().getSubjectX500Principal(), request.getUserCertificate().getIssuerX500Principal());
        ra.logout();
    }

    /** Job 5: a card management system enrols a card holder: the card's verification key certified, an encryption key made by the CA for the local administrator. */
    @Test
    public void enrolsACardHolder() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair card = kpg.generateKeyPair();
        // A second key pair acts as the local administrator, whose certificate the CA-generated
        // key is returned for.
        KeyPair admin = kpg.generateKeyPair();
        X500Name adminName = new X500Name("CN=Local Admin,O=Example,C=US");
        // A self-signed administrator certificate valid for one day (86 400 000 ms), converted to
        // IAIK's type through its encoding.
        iaik.x509.X509Certificate adminCert = new iaik.x509.X509Certificate(new JcaX509v3CertificateBuilder(adminName, BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), adminName, admin.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(admin.getPrivate())).getEncoded());

        String[] codes = ca.getCertificationAuthority().addUser("CN=Card Holder,O=Example,C=US", "ent_default");
        CMPForCardMS cardMS = new CMPForCardMS(new ManagerTransport("127.0.0.1", ca.getPort()));
        // All card management calls go to one CMPForCardMS, in this order: generalMessage, the POP
        // input, initializeAll, confirmation.
        cardMS.generalMessage(new SecureStringBuffer(codes[0].toCharArray()), new AuthorizationCode(codes[1]));
        CardMSCertReqInfo verification = new CardMSCertReqInfo(new EntrustCertInfoId("Verification"));
        verification.setPublicKey(card.getPublic());
        // Proof of possession: the DER encoding of the POP input is signed with the card's private
        // key, which shows the CA that the card holds the key to be certified.
        POPOSigningKeyInput input = cardMS.generatePOPOSigningKeyInput(card.getPublic(), new AuthorizationCode(codes[1]));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(card.getPrivate());
        signature.update(DerCoder.encode(input.toASN1Object()));
        POPOSigningKey pop = new POPOSigningKey(AlgorithmID.SignatureAlgs.sha256WithRSAEncryption, signature.sign());
        pop.setPOPOSKInput(input);
        verification.setPOPOSigningKey(pop);
        // Only the verification request is sent; the administrator certificate goes with it so
        // that the CA-generated encryption key can come back encrypted for it.
        cardMS.initializeAll(new CardMSCertReqInfo[] {verification}, adminCert);
        cardMS.confirmation();

        // Two records come back: the card's verification certificate and the certificate for the
        // key the CA made.
        assertEquals(2, cardMS.getCertificateList().size());
        for (Object o : cardMS.getCertificateList()) {
            CredentialRecord record = (CredentialRecord) o;
            // The records are told apart by their certificate info name.
            if ("Verification".equals(record.getSecondaryInfoId().getName())) {
                assertEquals(card.getPublic(), record.getCertificate().getPublicKey());
            } else {
                // the key the CA made, readable by the local administrator only, belongs to the certificate
                Signature check = Signature.getInstance("SHA256withRSA");
                // The encrypted key is opened with the administrator's private key; signing one
                // byte with it and verifying with the certificate's public key shows that key and
                // certificate are a pair.
                check.initSign(PkixCmpTransaction.decryptPrivateKey(record.getEncryptedKey(), admin.getPrivate()));
                check.update(new byte[] {1});
                byte[] signed = check.sign();
                check.initVerify(record.getCertificate().getPublicKey());
                check.update(new byte[] {1});
                assertTrue(check.verify(signed));
            }
        }
        // what goes on the card: the certificate of the card's own key among its objects
        int cardCertificates = 0;
        // The null argument is passed to getDigitalIdRepresentation as it is; the value of each
        // certificate object is parsed to compare its public key with the card's.
        for (P11StorageObject object : cardMS.getDigitalIdRepresentation(null)) {
            if (object instanceof P11X509CertificateObject && card.getPublic().equals(
                    new iaik.x509.X509Certificate(((P11X509CertificateObject) object).getValue()).getPublicKey())) {
                cardCertificates++;
            }
        }
        // Exactly one certificate object holds the card's own key.
        assertEquals(1, cardCertificates);
    }
}
