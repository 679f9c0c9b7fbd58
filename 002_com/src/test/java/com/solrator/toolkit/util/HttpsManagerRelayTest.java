package com.solrator.toolkit.util;

import static org.junit.Assert.assertEquals;

import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.CredentialCreator;
import com.solrator.toolkit.credentials.FilenameProfileWriter;
import com.solrator.toolkit.x509.directory.JNDIDirectory;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;


import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ca.CaServer;
import stubs.ca.CertificationAuthority;
import stubs.directory.DirectoryServer;

/** HttpsManagerClient carries an enrolment over SSL to the relay (HttpManagerServletEngine in Jetty) and on to the CA stand-in. */
public class HttpsManagerRelayTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void enrolsThroughTheRelayOverSsl() throws Exception {
        // the relay's TLS key, with a certificate naming 127.0.0.1 (the client checks the server name)
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair keys = gen.generateKeyPair();
        // The certificate is valid from one minute back (60000 ms) to one hour ahead (3600000 ms),
        // which is enough for one test run.
        Date now = new Date();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=127.0.0.1"), BigInteger.ONE,
                new Date(now.getTime() - 60000), new Date(now.getTime() + 3600000), new X500Name("CN=127.0.0.1"),
                keys.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        Certificate cert = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        // The default PKCS12 type, loaded with nulls to start empty; it stays in memory and is
        // never written to a file.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The key's password matches the store password given to the factory. No separate key
        // manager password is set, so the factory uses the store password for the key as well.
        store.setKeyEntry("relay", keys.getPrivate(), "relay".toCharArray(), new Certificate[] { cert });
        SslContextFactory.Server tls = new SslContextFactory.Server();
        // The store object is handed over directly, so no keystore path is needed.
        tls.setKeyStore(store);
        tls.setKeyStorePassword("relay");

        DirectoryServer directory = new DirectoryServer(0, "C=US");
        CaServer ca = new CaServer(new CertificationAuthority("CN=Relay CA,O=Example,C=US", "RSA-2048"), 0);
        ca.getCertificationAuthority().setDirectory(directory);
        // A plain Server with its connector added by hand, because the one connector here has to
        // speak TLS.
        Server jetty = new Server();
        ServerConnector https = new ServerConnector(jetty, tls);
        // Bound to loopback with no port set, so the system chooses a free one, read back after
        // start().
        https.setHost("127.0.0.1");
        jetty.addConnector(https);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // The same relay servlet as in the plain HTTP test, with the same host and port parameters
        // pointing at the CA.
        ServletHolder holder = new ServletHolder(new HttpManagerRelayTest.RelayServlet());
        holder.setInitParameter("host", "127.0.0.1");
        holder.setInitParameter("port", String.valueOf(ca.getPort()));
        context.addServlet(holder, "/*");
        jetty.setHandler(context);
        jetty.start();
        try {
            int port = https.getLocalPort();
            // The https scheme must pick HttpsManagerClient; the rest of the enrolment is the same
            // as over plain HTTP.
            ManagerTransport relay = ManagerTransport.getInstance("https://127.0.0.1:" + port + "/", Integer.valueOf(port), null);
            assertEquals(HttpsManagerClient.class, relay.getClass());

            String[] codes = ca.getCertificationAuthority().addUser("CN=Grace,O=Example,C=US");
            User user = new User();
            user.setConnections(new JNDIDirectory("127.0.0.1", directory.getPort()), relay);
            user.setCredentialWriter(new FilenameProfileWriter(new File(tmp.getRoot(), "grace.epf").getPath()));
            // The creator enrols Grace through the TLS relay, sets Relay-Pass1 as the password and
            // writes grace.epf to the temporary folder.
            user.login(new CredentialCreator(new SecureStringBuffer(codes[0].toCharArray()), new AuthorizationCode(codes[1])),
                    new SecureStringBuffer("Relay-Pass1".toCharArray()));
            assertEquals(ca.getCertificationAuthority().getCertificates("CN=Grace,O=Example,C=US")[0],
                    user.getVerificationCertificate());
            user.logout();
        } finally {
            // Stopped in finally, in reverse order of start, so the ports are freed even when an
            // assertion fails.
            jetty.stop();
            ca.stop();
            directory.shutDown();
        }
    }
}
