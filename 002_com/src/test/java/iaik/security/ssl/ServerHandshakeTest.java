/*
 * Runs the iaik SSL server socket against a JSSE TLS 1.2 client over loopback. setUp makes a
 * self-signed RSA certificate, registers it as server credentials, opens one listening socket
 * shared by most tests and puts the same certificate in the client's trust store. Each test queues
 * the server side on the thread pool before connecting, so accept runs in a pool thread while the
 * test thread plays the client. The test then joins the server result through its Future, where a
 * server-side failure shows up as ExecutionException. The client-certificate test opens its own
 * socket with a separate context.
 */
package iaik.security.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The SSL server socket of the iaik layer, its handshake driven by ServerHandshake, against a JSSE client. */
public class ServerHandshakeTest {

    /**
     * A cached pool makes a new thread when none is idle, so a queued server task does not wait
     * behind one still blocked in accept.
     */
    private static final ExecutorService SERVER = Executors.newCachedThreadPool();
    private static SSLServerSocket serverSocket;
    private static javax.net.ssl.SSLContext clientContext;
    private static KeyAndCert credentials;
    private static KeyStore trusted;

    @BeforeClass
    public static void setUp() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair keys = gen.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        Date now = new Date();
        // Self-signed: subject and issuer are the same name and the certificate is signed with the
        // key it certifies. Validity starts 60000 ms (one minute) back and ends 3600000 ms (one
        // hour) ahead, which leaves room for clock differences.
        byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now.getTime() - 60000),
                new Date(now.getTime() + 3600000), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        // The DER encoding built with Bouncy Castle is parsed again as an iaik certificate, the
        // type KeyAndCert takes.
        iaik.x509.X509Certificate cert = new iaik.x509.X509Certificate(der);

        SSLServerContext context = new SSLServerContext();
        credentials = new KeyAndCert(new iaik.x509.X509Certificate[] { cert }, keys.getPrivate());
        // The same credentials are registered under two values, 1 and 257; the client-certificate
        // test registers them under 257 alone.
        context.addServerCredentials(credentials, 1);
        context.addServerCredentials(credentials, 257);
        // Port 0 lets the system pick a free port; the tests read it back through getLocalPort.
        serverSocket = new SSLServerSocket(0, context);

        trusted = KeyStore.getInstance("PKCS12");
        // Loading with a null stream and password gives an empty in-memory store, which then holds
        // only the server certificate as trust anchor.
        trusted.load(null, null);
        trusted.setCertificateEntry("server", cert);
        // The client offers at most TLS 1.2 and, with null key managers, has no certificate of its
        // own.
        clientContext = javax.net.ssl.SSLContext.getInstance("TLSv1.2");
        clientContext.init(null, trustManagers(), null);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Closing the socket first makes any accept still blocked in a pool thread throw;
        // shutdownNow then interrupts what remains.
        serverSocket.close();
        SERVER.shutdownNow();
    }

    /** Accepts one connection and answers one line with "echo: " and the line; gives the suite agreed on. */
    private static Future<String> serveOneLine() {
        // The reader blocks until the client's newline arrives; try-with-resources closes the
        // socket after the reply is written.
        return SERVER.submit(() -> {
            try (SSLSocket socket = (SSLSocket) serverSocket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                PrintStream out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
                out.println("echo: " + in.readLine());
                // The suite name is returned so the client can compare it with the one its own
                // session reports.
                return socket.getActiveCipherSuite().getName();
            }
        });
    }

    /** Connects with these suites (null: JSSE's defaults), sends a line and checks the answer and the suite. */
    private static void exchange(String[] suites, String line) throws Exception {
        // The server task is queued before connecting, so the client's handshake is answered from
        // the pool thread while this thread blocks on its reads.
        Future<String> server = serveOneLine();
        try (javax.net.ssl.SSLSocket client = (javax.net.ssl.SSLSocket) clientContext.getSocketFactory()
                .createSocket("127.0.0.1", serverSocket.getLocalPort())) {
            // Null keeps the JSSE defaults; otherwise the client offers exactly the given suites.
            if (suites != null) client.setEnabledCipherSuites(suites);
            PrintStream out = new PrintStream(client.getOutputStream(), true, "UTF-8");
            out.println(line);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            assertEquals("echo: " + line, in.readLine());
            // get waits for the server task and rethrows a server-side failure, so the test fails
            // unless both sides finished and agree on the suite.
            assertEquals(client.getSession().getCipherSuite(), server.get());
        }
    }

    @Test
    public void dheHandshakeWithJsseDefaultsCarriesDataBothWays() throws Exception {
        exchange(null, "hello over DHE");
    }

    @Test
    public void rsaKeyExchangeWithCbcRecords() throws Exception {
        // Only one RSA key-exchange CBC suite is offered. The 40000 characters plus the newline
        // come to 40001 bytes, which is more than the 16384-byte TLS record limit, so the line
        // spans at least three records (16384 + 16384 + 7233).
        exchange(new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA" }, "x".repeat(40000));
    }

    @Test
    public void clientRenegotiatesSecurelyMidConnection() throws Exception {
        // This server task answers two lines on the same socket, one before and one after the
        // client's second handshake.
        Future<String> server = SERVER.submit(() -> {
            try (SSLSocket socket = (SSLSocket) serverSocket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                PrintStream out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
                out.println("echo: " + in.readLine());
                out.println("echo: " + in.readLine());
                return socket.getActiveCipherSuite().getName();
            }
        });
        try (javax.net.ssl.SSLSocket client = (javax.net.ssl.SSLSocket) clientContext.getSocketFactory()
                .createSocket("127.0.0.1", serverSocket.getLocalPort())) {
            PrintStream out = new PrintStream(client.getOutputStream(), true, "UTF-8");
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            out.println("before");
            assertEquals("echo: before", in.readLine());
            // On an established JSSE TLS 1.2 socket, startHandshake starts a new handshake on the
            // same connection. The server has to process it while it is blocked reading the next
            // line.
            client.startHandshake();
            out.println("after");
            assertEquals("echo: after", in.readLine());
            // After the second handshake both sides must still report the same suite.
            assertEquals(client.getSession().getCipherSuite(), server.get());
        }
    }

    @Test
    public void clientWithoutCommonSuiteIsRefused() throws Exception {
        Future<String> server = serveOneLine();
        try (javax.net.ssl.SSLSocket client = (javax.net.ssl.SSLSocket) clientContext.getSocketFactory()
                .createSocket("127.0.0.1", serverSocket.getLocalPort())) {
            // Only an ECDHE GCM suite is offered, and the test expects the server to share none
            // with it.
            client.setEnabledCipherSuites(new String[] { "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" });
            client.startHandshake();
            fail("handshake without a common cipher suite");
        } catch (SSLHandshakeException expected) {
            // The client reports the server's handshake_failure alert in its exception message.
            assertTrue(expected.getMessage(), expected.getMessage().contains("handshake_failure"));
        }
        try {
            // The server task must fail too; its cause carries the server's own message about
            // finding no common suite.
            server.get();
            fail("server accepted the handshake");
        } catch (java.util.concurrent.ExecutionException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith("No common cipher suites"));
        }
    }

    @Test
    public void requestedClientCertificateIsVerifiedAndAMissingOneRefused() throws Exception {
        // A separate context and socket keep the client-certificate request away from the shared
        // server; here the credentials are registered under 257 only.
        SSLServerContext context = new SSLServerContext();
        context.addServerCredentials(credentials, 257);
        context.setRequestClientCertificate(true);
        try (SSLServerSocket server = new SSLServerSocket(0, context)) {
            javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("PKIX");
            KeyStore own = KeyStore.getInstance("PKCS12");
            own.load(null, null);
            // The client presents the server's own key and certificate, with an empty password for
            // both the key entry and the store.
            own.setKeyEntry("client", credentials.getPrivateKey(), new char[0], credentials.getCertificateChain());
            kmf.init(own, new char[0]);
            // The same listening socket serves two rounds, first with a client certificate and
            // then without one.
            for (boolean withCertificate : new boolean[] { true, false }) {
                Future<Object> accepted = SERVER.submit(() -> {
                    try (SSLSocket socket = (SSLSocket) server.accept()) {
                        // The single byte reaches the client only once the handshake has completed
                        // on both ends.
                        socket.getOutputStream().write('!');
                        return socket.getActiveCipherSuite();
                    }
                });
                javax.net.ssl.SSLContext client = javax.net.ssl.SSLContext.getInstance("TLSv1.2");
                // Null key managers leave the client with no certificate to send when the server
                // asks for one.
                client.init(withCertificate ? kmf.getKeyManagers() : null, trustManagers(), null);
                try (java.net.Socket socket = client.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort())) {
                    assertEquals('!', socket.getInputStream().read());
                    // Reading the byte shows the handshake succeeded, which is expected only in
                    // the round with a certificate.
                    assertTrue(withCertificate);
                } catch (java.io.IOException refused) { // the alert, or the connection closed after it
                    assertTrue(!withCertificate);
                }
                try {
                    accepted.get();
                    assertTrue(withCertificate);
                } catch (java.util.concurrent.ExecutionException e) {
                    // Without a client certificate the server task fails with this message.
                    assertEquals("Client certificate rejected by ChainVerifier.", e.getCause().getMessage());
                    assertTrue(!withCertificate);
                }
            }
        }
    }

    /**
     * Builds fresh trust managers from the store that holds only the server certificate, so the
     * client accepts that certificate as the sole anchor.
     */
    private static javax.net.ssl.TrustManager[] trustManagers() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        return tmf.getTrustManagers();
    }
}
