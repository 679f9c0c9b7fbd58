package com.solrator.toolkit.credentials;

import static com.solrator.toolkit.credentials.TestIdentity.PASSWORD;
import static com.solrator.toolkit.credentials.TestIdentity.pw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrator.toolkit.User;
import com.solrator.toolkit.pkcs11.PKCS11Information;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.x509.directory.JNDIDirectory;

import java.security.Security;
import java.security.Signature;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cryptoki.Cryptoki;
import stubs.ca.CaServer;
import stubs.ca.CertificationAuthority;
import stubs.directory.DirectoryServer;

/** Token jobs: an identity created through the CA stand-in straight onto a token, logged in from it and signing with its key. */
public class TokenEnrolmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A new identity from the CA stand-in has its keys generated on the token (proof of possession signed there) and is read from it. */
    @Test
    public void identityCreatedOnTheTokenThroughTheCa() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        DirectoryServer directory = new DirectoryServer(0, "C=US");
        CaServer ca = new CaServer(new CertificationAuthority("CN=CA,O=Example,C=US", "RSA-2048"), 0);
        try {
            ca.getCertificationAuthority().setDirectory(directory);
            String[] codes = ca.getCertificationAuthority().addUser("CN=Erin,O=Example,C=US");
            PKCS11LibraryConnection token = new PKCS11LibraryConnection("softtoken-ca.so");
            long slot = new PKCS11Information(token).getSlotList(true).getSlotIDs()[0];
            User user = new User();
            user.setConnections(new JNDIDirectory("127.0.0.1", directory.getPort()), new ManagerTransport("127.0.0.1", ca.getPort()));
            user.setCredentialWriter(new TokenWriter(tmp.getRoot().getPath(), "erin", "pbeWithSHA1AndDES-CBC", 0));
            user.login(new TokenCredentialCreator(pw(codes[0]), new AuthorizationCode(codes[1]),
                    slot, token, pw("so-pin"), "Erin's token"), pw(PASSWORD));
            java.security.cert.X509Certificate issued = ca.getCertificationAuthority().getCertificates("CN=Erin,O=Example,C=US")[0];
            user.logout();
            // the protection algorithm given to the writer is the one the token's profile names
            assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(tmp.getRoot(), "erin.apf").toPath()), "US-ASCII")
                    .contains("MAC Algorithm=pbeWithSHA1AndDES-CBC"));

            User fromToken = new User();
            fromToken.login(new TokenReader(token, slot), pw(PASSWORD));
            assertEquals(issued, fromToken.getVerificationCertificate());
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(fromToken.getSigningKey());
            signature.update(new byte[] { 1, 2, 3 });
            byte[] signed = signature.sign();
            signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(issued);
            signature.update(new byte[] { 1, 2, 3 });
            assertTrue(signature.verify(signed));
            // the key generated on the token for the verification certificate is a signing key
            Cryptoki module = Cryptoki.load("softtoken-ca.so");
            long session = module.openSession(slot, false);
            assertEquals(Boolean.TRUE, module.getAttribute(session,
                    ((TokenPrivateKey) fromToken.getSigningKey()).getObjectHandle(), Cryptoki.CKA_SIGN));
            module.closeSession(session);
            fromToken.logout();
        } finally {
            ca.stop();
            directory.shutDown();
        }
    }
}
