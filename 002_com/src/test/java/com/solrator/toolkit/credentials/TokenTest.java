/*
 * Puts Bob's PKCS#12 identity on the first slot of a software token through TokenInitializer, then
 * checks that the profile file names the requested protection algorithm. It then logs in again
 * from the token with TokenReader and checks the verification certificate and the RSA signing key.
 * A second login with a wrong password must throw UserException.
 */
package com.solrator.toolkit.credentials;

import static com.solrator.toolkit.credentials.TestIdentity.PASSWORD;
import static com.solrator.toolkit.credentials.TestIdentity.pw;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserException;
import com.solrator.toolkit.pkcs11.PKCS11Information;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Token jobs: initialize a token with an identity, log in from it; a wrong PIN is refused. */
public class TokenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void initializedTokenLogsInAndRefusesWrongPin() throws Exception {
        TestIdentity bob = new TestIdentity("CN=Bob,O=Test");
        PKCS11LibraryConnection token = new PKCS11LibraryConnection("softtoken-test.so");
        // Uses the first slot ID the list returns; an empty list throws here before anything is
        // written.
        long slot = new PKCS11Information(token).getSlotList(true).getSlotIDs()[0];
        User user = bob.login();
        // Besides the SO PIN and label, the initializer gets the folder and base name for the
        // profile, bob.apf, and the protection algorithm the assertion below looks for.
        user.setCredentialWriter(new TokenInitializer(slot, token, pw("so-pin"), "Bob's token", tmp.getRoot().getPath(), "bob",
                "pbeWithSHA1AndDES-EDE3-CBC", 0));
        // write() does the initialization; it must run while the user is still logged in, before
        // logout.
        user.write();
        user.logout();
        // The protection algorithm given to the initializer is the one the token's profile names.
        assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "bob.apf").toPath()), "US-ASCII")
                .contains("MAC Algorithm=pbeWithSHA1AndDES-EDE3-CBC"));

        User fromToken = new User();
        // The token is opened with PASSWORD, the password the PKCS#12 identity was read with, and
        // the test expects that to succeed.
        fromToken.login(new TokenReader(token, slot), pw(PASSWORD));
        assertArrayEquals(bob.signCert.getEncoded(), fromToken.getVerificationCertificate().getEncoded());
        // The key handed back from the token reports RSA, the algorithm of the signing key in the
        // PKCS#12 file.
        assertEquals("RSA", fromToken.getSigningKey().getAlgorithm());
        fromToken.logout();

        try {
            // Same token and slot, but a password the identity never had; the login must fail with
            // UserException.
            new User().login(new TokenReader(token, slot), pw("Wrong-Pass1"));
            fail();
        } catch (UserException expected) {
        }
    }
}
