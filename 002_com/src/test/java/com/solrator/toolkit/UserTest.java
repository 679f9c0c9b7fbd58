/*
 * Runs User's offline jobs end to end on one identity generated per class: a self-signed root and
 * two certificates for the same subject, one for signing and one for encryption, packed with their
 * keys into an in-memory PKCS#12 blob. Each test logs in from that blob, or from a profile or
 * PKCS#12 written in an earlier step, and assertSameIdentity checks that the logged-in User holds
 * the original keys and certificates. The static keys and certificates are shared read-only by all
 * tests, and files are written only under the per-test temporary folder. In every test a write
 * follows a login and a setCredentialWriter call, and a logout comes before the result is read
 * back.
 */
package com.solrator.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.credentials.CredentialReader;
import com.solrator.toolkit.credentials.FilenameProfileReader;
import com.solrator.toolkit.credentials.FilenameProfileWriter;
import com.solrator.toolkit.credentials.PKCS12Reader;
import com.solrator.toolkit.credentials.PKCS12Writer;
import com.solrator.toolkit.credentials.StreamProfileReader;
import com.solrator.toolkit.credentials.StreamProfileWriter;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The toolkit's offline jobs, through User as a caller uses it. */
public class UserTest {

    /**
     * Protects the generated PKCS#12 blob and every profile written from it, unless a test changes
     * it; the password-change test expects a shorter password to be refused.
     */
    private static final String PASSWORD = "Start-Pass1";

    private static KeyPair rootKeys, signKeys, encKeys;
    /**
     * root issues both end-entity certificates; signCert and encCert have the same subject and
     * differ only in their keys, serials and key usage.
     */
    private static java.security.cert.X509Certificate root, signCert, encCert;
    /**
     * Each login wraps these bytes in a new ByteArrayInputStream, because one stream can be read
     * through only once.
     */
    private static byte[] p12;

    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so a profile file
     * written by one test never reaches another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Makes a new 2048-bit pair on each call, so the three identity keys and the extra subjects in
     * the validation test are all distinct.
     */
    private static KeyPair rsa() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    /**
     * Builds a version 3 certificate signed with SHA256withRSA by issuerKey. Validity starts
     * 3600000 ms (one hour) before now, so the certificate is already valid when it is checked,
     * and ends 365 × 86400000 ms (365 days) after now. A CA gets critical basic constraints with
     * cA set; any other certificate gets the non-critical extension on the else branch. Key usage
     * is always added as critical, with the bits in usage.
     */
    private static java.security.cert.X509Certificate cert(String issuer, PrivateKey issuerKey, String subject, PublicKey key,
                                                           boolean ca, int usage, long serial) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
                new Date(now - 3600000L), new Date(now + 365L * 86400000L), new X500Name(subject), key);
        if (ca) b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        else b.addExtension(new ASN1ObjectIdentifier("2.16.840.1.114027.32.1"), false, DERNull.INSTANCE); // PKCS12ExportPermission
        b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    /**
     * Registers BouncyCastle first, because the "BC" PKCS12 keystore and the certificate builders
     * below need the provider.
     */
    @BeforeClass
    public static void identity() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        rootKeys = rsa(); signKeys = rsa(); encKeys = rsa();
        // Issuer and subject are the same name and the certificate is signed with its own key,
        // which makes it self-signed; keyCertSign and cRLSign let it issue certificates and CRLs.
        root = cert("CN=Test Root,O=Test", rootKeys.getPrivate(), "CN=Test Root,O=Test", rootKeys.getPublic(), true,
                KeyUsage.keyCertSign | KeyUsage.cRLSign, 1);
        // assertSameIdentity expects this certificate back from getVerificationCertificate and
        // encCert back from getEncryptionCertificate, so the only things that tell the two apart
        // are these usage bits and the keys.
        signCert = cert("CN=Test Root,O=Test", rootKeys.getPrivate(), "CN=Alice,O=Test", signKeys.getPublic(), false,
                KeyUsage.digitalSignature | KeyUsage.nonRepudiation, 2);
        encCert = cert("CN=Test Root,O=Test", rootKeys.getPrivate(), "CN=Alice,O=Test", encKeys.getPublic(), false,
                KeyUsage.keyEncipherment | KeyUsage.dataEncipherment, 3);
        KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
        // A KeyStore must be loaded before entries can be set; loading with null creates an empty
        // store.
        ks.load(null, null);
        // Each chain lists the end-entity certificate first and the root last; the key entries
        // have a null key password and rely on the store password given at store().
        ks.setKeyEntry("sign", signKeys.getPrivate(), null, new java.security.cert.Certificate[] { signCert, root });
        ks.setKeyEntry("enc", encKeys.getPrivate(), null, new java.security.cert.Certificate[] { encCert, root });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PASSWORD.toCharArray());
        p12 = out.toByteArray();
    }

    /**
     * The User API takes passwords as SecureStringBuffer, not as String.
     */
    private static SecureStringBuffer pw(String s) {
        return new SecureStringBuffer(s.toCharArray());
    }

    /**
     * Uses a new User for every login, so no state is carried over from an earlier session.
     */
    private static User login(CredentialReader reader, String password) throws Exception {
        User user = new User();
        // No warning (User.WARNING_* flags) on a clean login.
        assertEquals(0, user.login(reader, pw(password)));
        return user;
    }

    /**
     * Compares DER encodings because the User may return a different certificate class than the
     * JCA certificates built here, and equal bytes hold across classes.
     */
    private static void assertSameIdentity(User user) throws Exception {
        assertArrayEquals(signCert.getEncoded(), user.getVerificationCertificate().getEncoded());
        assertArrayEquals(encCert.getEncoded(), user.getEncryptionCertificate().getEncoded());
        assertArrayEquals(root.getEncoded(), user.getRootCaCertificate().getEncoded());
        // The signing key signs what the certificate verifies; the decryption key is the encryption pair's.
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(user.getSigningKey());
        s.update(new byte[] { 1, 2, 3 });
        byte[] sig = s.sign();
        s.initVerify(signCert.getPublicKey());
        s.update(new byte[] { 1, 2, 3 });
        assertTrue(s.verify(sig));
        // An RSA private key has the same modulus as its public key, so equal moduli show that the
        // decryption key pairs with encKeys.
        assertEquals(((java.security.interfaces.RSAPublicKey) encKeys.getPublic()).getModulus(),
                ((java.security.interfaces.RSAPrivateKey) user.getDecryptionKey()).getModulus());
    }

    @Test
    public void pkcs12LoginGivesKeysCertificatesAndPolicyUntilLogout() throws Exception {
        User user = login(new PKCS12Reader(new ByteArrayInputStream(p12)), PASSWORD);
        assertTrue(user.isLoggedIn());
        assertSameIdentity(user);
        assertEquals(new iaik.x509.X509Certificate(signCert.getEncoded()).getSubjectDN(), user.getUserDN());
        // One certificate for each of the two key entries in the blob.
        assertEquals(2, user.getUserCertificates().length);
        assertEquals(8, user.getClientSettings().getPasswordRuleTester().firstRuleValue);
        // After logout, key access must throw UserNotLoggedInException; reaching fail() means the
        // key was still available.
        user.logout();
        assertFalse(user.isLoggedIn());
        try {
            user.getSigningKey();
            fail();
        } catch (UserNotLoggedInException expected) {
        }
        try {
            // The same blob with another password must be refused with UserBadPasswordException
            // rather than a generic error.
            login(new PKCS12Reader(new ByteArrayInputStream(p12)), "Wrong-Pass1");
            fail();
        } catch (UserBadPasswordException expected) {
        }
    }

    /**
     * Writes one logged-in identity in three forms: a profile file, a profile to a stream, and a
     * PKCS#12 holding both keys. It then shows that each form logs in to the same identity, and
     * that a protection algorithm given to the writer ends up in the output.
     */
    @Test
    public void profilesAndPkcs12WrittenLogInWithTheSameIdentity() throws Exception {
        User user = login(new PKCS12Reader(new ByteArrayInputStream(p12)), PASSWORD);
        String epf = new File(tmp.getRoot(), "alice.epf").getPath();
        user.setCredentialWriter(new FilenameProfileWriter(epf));
        // write() uses the writer set most recently; each setCredentialWriter call replaces the
        // previous one, so the three writes go to three targets.
        user.write();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        user.setCredentialWriter(new StreamProfileWriter(stream));
        user.write();
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        // The constant asks for both the signing and decryption keys, which assertSameIdentity
        // needs from the exported blob.
        user.setCredentialWriter(new PKCS12Writer(exported, PKCS12Writer.SIGNING_AND_DECRYPTION_KEYS, 2000));
        user.write();
        user.logout();

        assertSameIdentity(login(new FilenameProfileReader(epf), PASSWORD));
        assertSameIdentity(login(new StreamProfileReader(new ByteArrayInputStream(stream.toByteArray())), PASSWORD));
        assertSameIdentity(login(new PKCS12Reader(new ByteArrayInputStream(exported.toByteArray())), PASSWORD));

        // A protection algorithm given to the writer is the one the profile is written with.
        user = login(new PKCS12Reader(new ByteArrayInputStream(p12)), PASSWORD);
        String desEde3 = new File(tmp.getRoot(), "alice-des3.epf").getPath();
        user.setCredentialWriter(new FilenameProfileWriter(desEde3, "pbeWithSHA1AndDES-EDE3-CBC", 5000));
        user.write();
        ByteArrayOutputStream desStream = new ByteArrayOutputStream();
        user.setCredentialWriter(new StreamProfileWriter(desStream, "pbeWithSHA1AndDES-CBC", 5000));
        user.write();
        user.logout();
        // The profile file is read as US-ASCII text, and the algorithm name must appear in it
        // literally; the stream profile is checked the same way on the next line.
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(desEde3).toPath()), "US-ASCII").contains("pbeWithSHA1AndDES-EDE3-CBC"));
        assertTrue(desStream.toString("US-ASCII").contains("pbeWithSHA1AndDES-CBC"));
        assertSameIdentity(login(new FilenameProfileReader(desEde3), PASSWORD));
        assertSameIdentity(login(new StreamProfileReader(new ByteArrayInputStream(desStream.toByteArray())), PASSWORD));
        // The first profile, written with PASSWORD, still refuses a wrong password after all the
        // other writes.
        try {
            login(new FilenameProfileReader(epf), "Wrong-Pass1");
            fail();
        } catch (UserBadPasswordException expected) {
        }
    }

    /**
     * Writes a profile, logs in from it, tries two bad password changes and one good one, and then
     * checks that only the new password opens the file.
     */
    @Test
    public void changedProfilePasswordLogsInAndRulesApply() throws Exception {
        String epf = new File(tmp.getRoot(), "change.epf").getPath();
        User user = login(new PKCS12Reader(new ByteArrayInputStream(p12)), PASSWORD);
        user.setCredentialWriter(new FilenameProfileWriter(epf));
        user.write();
        user.logout();

        user = login(new FilenameProfileReader(epf), PASSWORD);
        // The writer is set before changePassword; the later login with "Next-Pass2" from the same
        // path shows that the change reached this file.
        user.setCredentialWriter(new FilenameProfileWriter(epf));
        try {
            // A wrong old password is refused before the new one is looked at.
            user.changePassword(pw("Not-This1"), pw("Next-Pass2"));
            fail();
        } catch (UserBadPasswordException expected) {
        }
        try {
            // The right old password with "Short1" as the new one is still refused, by the
            // password rules named in the test.
            user.changePassword(pw(PASSWORD), pw("Short1"));
            fail();
        } catch (UserBadPasswordException expected) {
        }
        user.changePassword(pw(PASSWORD), pw("Next-Pass2"));
        user.logout();

        // The old password no longer opens the profile, so the file was rewritten and not left as
        // it was.
        assertSameIdentity(login(new FilenameProfileReader(epf), "Next-Pass2"));
        try {
            login(new FilenameProfileReader(epf), PASSWORD);
            fail();
        } catch (UserBadPasswordException expected) {
        }
    }

    /**
     * Opens a written profile through the JCA KeyStore API instead of User and checks the aliases,
     * key entries and chains the store exposes.
     */
    @Test
    public void keyStoreOnAProfileGivesKeysAndChains() throws Exception {
        String epf = new File(tmp.getRoot(), "keystore.epf").getPath();
        User user = login(new PKCS12Reader(new ByteArrayInputStream(p12)), PASSWORD);
        user.setCredentialWriter(new FilenameProfileWriter(epf));
        user.write();
        user.logout();

        KeyStore ks = KeyStore.getInstance("Entrust", "Entrust");
        // The profile password opens the store; the decryption key is then read with a null key
        // password at the end of the test.
        ks.load(new java.io.FileInputStream(epf), PASSWORD.toCharArray());
        assertTrue(java.util.Collections.list(ks.aliases()).containsAll(java.util.Arrays.asList(
                "signingKey", "decryptionKey", "verificationCertificate", "encryptionCertificate", "CA")));
        assertTrue(ks.isKeyEntry("signingKey"));
        // The chain runs from the signing certificate at index 0 to the root at the last index,
        // the same order as the PKCS#12 entries.
        java.security.cert.Certificate[] chain = ks.getCertificateChain("signingKey");
        assertArrayEquals(signCert.getEncoded(), chain[0].getEncoded());
        assertArrayEquals(root.getEncoded(), chain[chain.length - 1].getEncoded());
        assertEquals(((java.security.interfaces.RSAPublicKey) encKeys.getPublic()).getModulus(),
                ((java.security.interfaces.RSAPrivateKey) ks.getKey("decryptionKey", null)).getModulus());
    }

    /**
     * validate returns the chain root first and the checked certificate last, the order
     * ExtensionTester.validate also expects.
     */
    @Test
    public void chainValidatesAgainstTheUsersRootAndAStrangerDoesNot() throws Exception {
        User user = login(new PKCS12Reader(new ByteArrayInputStream(p12)), PASSWORD);
        KeyPair bob = rsa();
        // Another subject with its own key, issued by the user's root, so its chain is built from
        // the root held in the user's credentials.
        iaik.x509.X509Certificate bobCert = new iaik.x509.X509Certificate(
                cert("CN=Test Root,O=Test", rootKeys.getPrivate(), "CN=Bob,O=Test", bob.getPublic(), false, KeyUsage.digitalSignature, 10).getEncoded());
        iaik.x509.X509Certificate[] chain = user.validate(bobCert);
        assertEquals(2, chain.length);
        assertEquals(new iaik.x509.X509Certificate(root.getEncoded()), chain[0]);
        assertEquals(bobCert, chain[1]);

        KeyPair other = rsa();
        // Same subject name and key as the certificate above, but issued by an unrelated root, so
        // no chain reaches the user's root and CertificationException is expected.
        iaik.x509.X509Certificate stranger = new iaik.x509.X509Certificate(
                cert("CN=Other Root,O=Else", other.getPrivate(), "CN=Bob,O=Test", bob.getPublic(), false, KeyUsage.digitalSignature, 11).getEncoded());
        try {
            user.validate(stranger);
            fail();
        } catch (CertificationException expected) {
        }
    }
}
