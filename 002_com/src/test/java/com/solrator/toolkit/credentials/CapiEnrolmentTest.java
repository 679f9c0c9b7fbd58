/*
 * Enrols users straight into the default CAPI provider through a CA server and a directory server
 * started on free ports for this one test, and checks both outcomes: a refused enrolment leaves
 * the number of key containers unchanged, and a successful one gives a CAPI signing key and an
 * identity holding two certificate and key entries. The login helper connects a User to both
 * servers and writes through a CapiCredentialWriter, and containers counts the key containers by
 * calling the native layer through reflection.
 */
package com.solrator.toolkit.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.User;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.ProviderInfo;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.directory.JNDIDirectory;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;

import stubs.ca.CaServer;
import stubs.ca.CertificationAuthority;
import stubs.directory.DirectoryServer;

/** Enrolment into MS-CAPI through the CA stand-in (CapiCredentialCreator). */
public class CapiEnrolmentTest {

    @Test
    public void enrolsIntoCapiAndAWrongCodeLeavesNoContainer() throws Exception {
        // CAPI's native layer is set up before anything here opens a provider.
        JniInitializer.initializeCapi();
        DirectoryServer directory = new DirectoryServer(0, "C=US");
        CaServer ca = new CaServer(new CertificationAuthority("CN=CA,O=Example,C=US", "RSA-2048"), 0);
        ca.getCertificationAuthority().setDirectory(directory);
        try {
            // Counted before the refused login, so a container left behind by it would show up as
            // a difference.
            int containers = containers();
            String[] codes = ca.getCertificationAuthority().addUser("CN=Bob,O=Example,C=US");
            try {
                login(ca, directory, new CapiCredentialCreator(new SecureStringBuffer(codes[0].toCharArray()), new AuthorizationCode("AAAA-BBBB-CCCC")));
                fail("a wrong authorization code was accepted");
            } catch (Exception expected) {
                assertEquals(containers, containers());
            }

            codes = ca.getCertificationAuthority().addUser("CN=Alice,O=Example,C=US");
            User user = login(ca, directory, new CapiCredentialCreator(new SecureStringBuffer(codes[0].toCharArray()), new AuthorizationCode(codes[1])));
            assertTrue(user.getSigningKey() instanceof CapiPrivateKey);
            user.logout();
            for (Object found : CapiIdentities.findIdentities()) {
                CapiIdentity identity = (CapiIdentity) found;
                if (identity.getDistinguishedName().toString().contains("Alice")) {
                    assertEquals(2, identity.getCertificateAndKeyInfo().size());
                    // The identity is erased so that it does not stay in CAPI after the test; the
                    // return still runs the finally block that stops both servers.
                    CapiCredentialWriter.eraseIdentity(identity);
                    return;
                }
            }
            fail("the enrolled identity is not in MS-CAPI");
        } finally {
            ca.stop();
            directory.shutDown();
        }
    }

    /**
     * Every login writes through a new CapiCredentialWriter, so what the reader obtains is stored
     * in CAPI.
     */
    private static User login(CaServer ca, DirectoryServer directory, CredentialReader reader) throws Exception {
        User user = new User();
        user.setConnections(new JNDIDirectory("127.0.0.1", directory.getPort()), new ManagerTransport("127.0.0.1", ca.getPort()));
        user.setCredentialWriter(new CapiCredentialWriter());
        user.login(reader, new SecureStringBuffer("Enrol-Pass1".toCharArray()));
        return user;
    }

    /** The key containers of the default CSP. */
    private static int containers() throws Exception {
        ProviderInfo info = CapiCredentialWriterImpl.selectDefaultProvider("RSA", null);
        // enumContainers is not public, so it is reached by reflection and made accessible; it is
        // invoked with a null receiver, so it must be static.
        Method enumContainers = Class.forName("com.solrator.toolkit.capi.JniCapi").getDeclaredMethod("enumContainers", CryptProvider.class);
        enumContainers.setAccessible(true);
        // The provider is opened with no container name, using the default provider's name and
        // type, and the size of the returned list is the count.
        return ((List) enumContainers.invoke(null, CryptProvider.getInstance(null, info.getProviderName(), info.getProviderType(), 0xF0000000))).size();
    }
}
