/*
 * Writes Dave's identity onto the first slot of a software token through a TokenInitializer. It
 * then writes an INI naming the same PKCS#11 library and an ELI session file holding the profile
 * path, password and online flag, and logs in through SingleLoginReader. The user read that way
 * must carry Dave's verification certificate, refuse write() with a UserException, and turn a
 * password change into a UserFatalException carrying a cancellation message.
 */
package com.solrator.toolkit.credentials;

import static com.solrator.toolkit.credentials.TestIdentity.PASSWORD;
import static com.solrator.toolkit.credentials.TestIdentity.pw;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.PKCS11Information;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Single login: the token identity of the desktop's login is read through ELI; its writer refuses to write, and hands a password change to ELI. */
public class SingleLoginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes with the platform's default charset; the texts here are plain ASCII, so the charset
     * does not change the bytes.
     */
    private static void write(File file, String text) throws Exception {
        Writer w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    @Test
    public void desktopLoginGivesTheTokenIdentityWhichCannotBeWritten() throws Exception {
        TestIdentity dave = new TestIdentity("CN=Dave,O=Test");
        String library = "softtoken-eli.so";
        PKCS11LibraryConnection token = new PKCS11LibraryConnection(library);
        User user = dave.login();
        // Takes the first slot ID from the list; an empty list would throw
        // ArrayIndexOutOfBoundsException here.
        user.setCredentialWriter(new TokenInitializer(new PKCS11Information(token).getSlotList(true).getSlotIDs()[0], token,
                pw("so-pin"), "Dave's token", tmp.getRoot().getPath(), "dave"));
        // Puts the identity on the token and leaves its profile in the temporary folder; the
        // session file below points at dave.tkn in that same folder.
        user.write();
        user.logout();

        File ini = new File(tmp.getRoot(), "entrust.ini");
        // The INI names the same library the identity was written through, so the reader opens the
        // same token.
        write(ini, "[Entrust Settings]\nCryptokiV2LibraryNT=" + library + "\n");
        // The session file sits in the same folder as the INI; the reader is given only INI paths,
        // and finds the profile path and password here.
        write(new File(tmp.getRoot(), "eli.session"), "profile=" + new File(tmp.getRoot(), "dave.tkn").getAbsolutePath()
                + "\npassword=" + PASSWORD + "\nonline=0\n");

        User fromEli = new User();
        // No password is passed to login; the password in the session file is the only one given
        // anywhere for this login.
        fromEli.login(new SingleLoginReader(ini.getPath(), ini.getPath(), null), null);
        assertArrayEquals(dave.signCert.getEncoded(), fromEli.getVerificationCertificate().getEncoded());
        try {
            fromEli.write();
            fail();
        } catch (UserException expected) {
        }
        try {
            // The exact message is asserted, so a change to that text in the writer breaks this
            // test.
            fromEli.changePassword(pw(PASSWORD), pw("Other-Pass2"));
            fail();
        } catch (UserFatalException expected) {
            assertEquals("User cancelled the password change!", expected.getMessage());
        }
        fromEli.logout();
    }
}
