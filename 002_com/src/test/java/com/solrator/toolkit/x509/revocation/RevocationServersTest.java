package com.solrator.toolkit.x509.revocation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.PKCS12Reader;
import com.solrator.toolkit.credentials.UserConfigSettings;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.UserRevocationInfo;
import com.solrator.toolkit.x509.directory.JNDIDirectory;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.directory.CrlDistributionPoint;
import stubs.directory.DirectoryServer;
import stubs.directory.OcspResponder;
import stubs.directory.RevocationList;

import static com.solrator.toolkit.x509.directory.DirectoryTest.deadPort;
import static com.solrator.toolkit.x509.directory.DirectoryTest.issue;
import static com.solrator.toolkit.x509.directory.DirectoryTest.rsa;

/**
 * Job 7: certificates revoked at the CA are reported revoked, and good ones good, from the CRLs of
 * the directory and the HTTP distribution point (CollectionRS), by the OCSP responder
 * (OCSPRevocationChecker) and through the UserRevocationInfo a User validates with.
 */
public class RevocationServersTest {

    private static final String CA_DN = "CN=Revoking CA,O=Test,C=US", PASSWORD = "Revoke-Pass1";

    private static DirectoryServer directory;

    private static OcspResponder responder;

    private static CrlDistributionPoint crlPoint;

    private static KeyPair caKeys, userKeys;

    private static X509Certificate ca, dirGood, dirRevoked, httpGood, httpRevoked;

    @BeforeClass
    public static void startServers() throws Exception {
        caKeys = rsa();
        userKeys = rsa();
        ca = issue(CA_DN, caKeys.getPublic(), CA_DN, caKeys.getPrivate(), true, null, null);
        RevocationList list = new RevocationList(ca, caKeys.getPrivate());
        responder = new OcspResponder(0, list);
        crlPoint = new CrlDistributionPoint(0);
        String crlUrl = crlPoint.publish("revoking", list);
        // Without a distribution point the CRL is looked for in the directory entry of the issuer.
        dirGood = issue("CN=Dir Good,O=Test,C=US", userKeys.getPublic(), CA_DN, caKeys.getPrivate(), false, null, null);
        dirRevoked = issue("CN=Dir Revoked,O=Test,C=US", userKeys.getPublic(), CA_DN, caKeys.getPrivate(), false, null, null);
        httpGood = issue("CN=Http Good,O=Test,C=US", userKeys.getPublic(), CA_DN, caKeys.getPrivate(), false, crlUrl, responder.getURL());
        httpRevoked = issue("CN=Http Revoked,O=Test,C=US", userKeys.getPublic(), CA_DN, caKeys.getPrivate(), false, crlUrl, responder.getURL());
        list.revoke(dirRevoked.getSerialNumber(), 1);
        list.revoke(httpRevoked.getSerialNumber(), 1);
        directory = new DirectoryServer(0, "C=US");
        directory.publishCRL(list, null);
    }

    @AfterClass
    public static void stopServers() {
        directory.shutDown();
        responder.stop();
        crlPoint.stop();
    }

    static void assertRevoked(RevocationChecker checker, X509Certificate cert) throws CertificationException {
        try {
            checker.check(cert, new X509Certificate[] {ca, cert}, 1);
            fail(cert.getSubjectDN() + " was not reported revoked");
        } catch (RevocationException expected) {
        }
    }

    @Test
    public void collectionRSReadsCRLsFromTheDirectoryAndOverHttp() throws Exception {
        CollectionRS rs = new CertVerifier(ca, new JNDIDirectory("127.0.0.1", directory.getPort()), new ClientSettings()).getRevocationStore();
        rs.check(dirGood, new X509Certificate[] {ca, dirGood});
        assertRevoked(rs, dirRevoked);
        rs.check(httpGood, new X509Certificate[] {ca, httpGood});
        assertRevoked(rs, httpRevoked);
    }

    @Test
    public void ocspCheckerAsksTheResponderAndFailsWhenItCannotBeReached() throws Exception {
        CertVerifier verifier = new CertVerifier(ca, null, new ClientSettings());
        OCSPRevocationChecker checker = new OCSPRevocationChecker(new OCSPConfiguration(), null, verifier);
        checker.check(httpGood, new X509Certificate[] {ca, httpGood});
        assertRevoked(checker, httpRevoked);

        OCSPConfiguration unreachable = new OCSPConfiguration();
        unreachable.setAIAChecking(false);
        unreachable.setURLLocation(new URL("http://127.0.0.1:" + deadPort() + "/"));
        try {
            new OCSPRevocationChecker(unreachable, null, verifier).check(httpGood, new X509Certificate[] {ca, httpGood});
            fail("a certificate was checked against a responder that cannot be reached");
        } catch (CertificationException expected) {
            assertFalse(expected instanceof RevocationException);
        }
    }

    @Test
    public void ocspCheckerFindsAnIssuerMissingFromTheChainInTheCertificateStore() throws Exception {
        CertVerifier verifier = new CertVerifier(ca, null, new ClientSettings());
        new OCSPRevocationChecker(new OCSPConfiguration(), null, verifier).check(httpGood, new X509Certificate[] {httpGood});
    }

    @Test
    public void userValidatesWithItsRevocationInfo() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        X509Certificate own = issue("CN=Owner,O=Test,C=US", userKeys.getPublic(), CA_DN, caKeys.getPrivate(), false, null, null);
        ks.setKeyEntry("sign", userKeys.getPrivate(), PASSWORD.toCharArray(), new java.security.cert.Certificate[] {own, ca});
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        ks.store(p12, PASSWORD.toCharArray());

        UserRevocationInfo info = new UserRevocationInfo();
        info.addOCSPConfiguration(new OCSPConfiguration());
        User user = new User(new UserConfigSettings(info, null, 0));
        user.setConnections(new JNDIDirectory("127.0.0.1", directory.getPort()), null);
        user.login(new PKCS12Reader(new ByteArrayInputStream(p12.toByteArray())), new SecureStringBuffer(PASSWORD.toCharArray()));
        assertArrayEquals(new X509Certificate[] {ca, httpGood}, user.validate(httpGood));
        try {
            user.validate(httpRevoked);
            fail("a revoked certificate validated");
        } catch (RevocationException expected) {
        }
    }
}
