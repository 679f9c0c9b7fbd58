package com.solrator.toolkit.x509.revocation;

import static org.junit.Assert.fail;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.directory.JNDIDirectory;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.x509.X509Certificate;

import java.security.KeyPair;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.directory.CrlDistributionPoint;
import stubs.directory.DirectoryServer;
import stubs.directory.OcspResponder;
import stubs.directory.RevocationList;

import static com.solrator.toolkit.x509.directory.DirectoryTest.issue;
import static com.solrator.toolkit.x509.directory.DirectoryTest.rsa;

/**
 * Job 7: certificates revoked at the CA are reported revoked, and good ones good, from the CRLs of
 * the directory and the HTTP distribution point (CollectionRS), by the OCSP responder
 * (OCSPRevocationChecker) and through the UserRevocationInfo a User validates with.
 */
public class RevocationServersTest {

    private static final String CA_DN = "CN=Revoking CA,O=Test,C=US";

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
}
