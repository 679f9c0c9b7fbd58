/*
 * Starts a directory server, a test CA server and Jetty, each on a free loopback port. Jetty's
 * RelayServlet forwards every path to the CA's port through HttpManagerServletEngine. A
 * ManagerTransport made from an http URL must be an HttpManagerClient. A User given that transport
 * and the directory logs in with a CredentialCreator holding the CA's two codes for a new user,
 * which enrols through the relay and writes a profile file. The certificate the user ends up with
 * must equal the one the CA recorded.
 */
package com.solrator.toolkit.util;

import static org.junit.Assert.assertEquals;

import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.CredentialCreator;
import com.solrator.toolkit.credentials.FilenameProfileWriter;
import com.solrator.toolkit.x509.directory.JNDIDirectory;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ca.CaServer;
import stubs.ca.CertificationAuthority;
import stubs.directory.DirectoryServer;

/** Job 4 of the online jobs: enrolment through the HTTP relay (HttpManagerClient, HttpManagerServletEngine in Jetty) to the CA stand-in. */
public class HttpManagerRelayTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The servlet the relay engine serves in (the CA's address from its init parameters). */
    public static class RelayServlet extends HttpServlet {
        /**
         * Built in init(); the container calls init() before any request, so doPost and doGet
         * always find it set.
         */
        private HttpManagerServletEngine engine;

        @Override
        public void init() throws ServletException {
            // Host and port come from the holder's init parameters; a missing or non-numeric port
            // makes parseInt throw and the servlet fail to start.
            engine = new HttpManagerServletEngine(this, getInitParameter("host"), Integer.parseInt(getInitParameter("port")),
                    HttpManagerServletEngine.DEFAULT_MAXIMUM_LIFETIME);
        }

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            // POST and GET both go straight to the engine, which does all the relaying.
            engine.doPost(request, response);
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            engine.doGet(request, response);
        }
    }

    @Test
    public void enrolsThroughTheRelay() throws Exception {
        // Port 0 lets the system choose a free port for each server; the real ports are read back
        // from the objects.
        DirectoryServer directory = new DirectoryServer(0, "C=US");
        CaServer ca = new CaServer(new CertificationAuthority("CN=Relay CA,O=Example,C=US", "RSA-2048"), 0);
        // The CA is linked to the same directory that the user is connected to below.
        ca.getCertificationAuthority().setDirectory(directory);
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // The holder wraps a ready-made instance; the init parameters set next are still applied
        // when Jetty calls init().
        ServletHolder holder = new ServletHolder(new RelayServlet());
        holder.setInitParameter("host", "127.0.0.1");
        holder.setInitParameter("port", String.valueOf(ca.getPort()));
        context.addServlet(holder, "/*");
        jetty.setHandler(context);
        jetty.start();
        try {
            // The actual port is known only after start(), so it is read from the first connector.
            int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
            // The kind of client is chosen from the URL's scheme, here http; the port is also
            // passed separately.
            ManagerTransport relay = ManagerTransport.getInstance("http://127.0.0.1:" + port + "/", Integer.valueOf(port), null);
            assertEquals(HttpManagerClient.class, relay.getClass());

            // The two codes for the new user: codes[0] becomes a secret string and codes[1] an
            // AuthorizationCode for the creator.
            String[] codes = ca.getCertificationAuthority().addUser("CN=Frank,O=Example,C=US");
            User user = new User();
            user.setConnections(new JNDIDirectory("127.0.0.1", directory.getPort()), relay);
            user.setCredentialWriter(new FilenameProfileWriter(new File(tmp.getRoot(), "frank.epf").getPath()));
            // Logging in with a creator enrols the user over the relay and sets Relay-Pass1 as the
            // new profile's password; the profile goes to frank.epf in the temporary folder.
            user.login(new CredentialCreator(new SecureStringBuffer(codes[0].toCharArray()), new AuthorizationCode(codes[1])),
                    new SecureStringBuffer("Relay-Pass1".toCharArray()));
            assertEquals(ca.getCertificationAuthority().getCertificates("CN=Frank,O=Example,C=US")[0], user.getVerificationCertificate());
            user.logout();
        } finally {
            // Servers are stopped in reverse order of start, and in finally so a failed assertion
            // still frees their ports.
            jetty.stop();
            ca.stop();
            directory.shutDown();
        }
    }
}
