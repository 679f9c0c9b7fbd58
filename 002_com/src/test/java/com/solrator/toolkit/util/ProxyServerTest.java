package com.solrator.toolkit.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * ProxyServer started by its main from a properties file, over SSL with the keys of a User logged
 * in from a PKCS#12 file and client authentication checked against that User's CA, in front of an
 * in-memory LDAP directory; read by HttpsDirectoryClient.
 */
public class ProxyServerTest {

    private static final String ALICE = "cn=Alice,o=test";
    private static final String CAROL = "cn=Carol,o=test";
    private static InMemoryDirectoryServer directory;
    private static X509Certificate caCert;
    private static X509Certificate aliceCert;
    private static KeyPair bob;
    private static X509Certificate bobCert;
    private static int port;
    private static File root;

    private static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey,
            int keyUsage, boolean ca) throws Exception {
        Date now = new Date();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now.getTime() + keyUsage), new Date(now.getTime() - 60000),
                new Date(now.getTime() + 3600000), new X500Name(subject), key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        if (!ca) {
            builder.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        }
        byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)).getEncoded();
        return new iaik.x509.X509Certificate(der);
    }

    @BeforeClass
    public static void startServer() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair ca = gen.generateKeyPair(), sign = gen.generateKeyPair(), encrypt = gen.generateKeyPair();
        String caName = "cn=Test CA,o=test", userName = "cn=127.0.0.1,o=test";
        caCert = certificate(caName, ca.getPublic(), caName, ca.getPrivate(), KeyUsage.keyCertSign | KeyUsage.cRLSign, true);
        X509Certificate signCert = certificate(userName, sign.getPublic(), caName, ca.getPrivate(),
                KeyUsage.digitalSignature, false);
        X509Certificate encryptCert = certificate(userName, encrypt.getPublic(), caName, ca.getPrivate(),
                KeyUsage.keyEncipherment, false);
        aliceCert = encryptCert;
        bob = gen.generateKeyPair();
        bobCert = certificate("cn=Bob,o=test", bob.getPublic(), caName, ca.getPrivate(), KeyUsage.digitalSignature, false);

        File work = Files.createTempDirectory("proxyserver").toFile();
        java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        KeyStore p12 = KeyStore.getInstance("PKCS12", "BC");
        p12.load(null, null);
        p12.setKeyEntry("sign", sign.getPrivate(), null, new X509Certificate[] { signCert, caCert });
        p12.setKeyEntry("encrypt", encrypt.getPrivate(), null, new X509Certificate[] { encryptCert, caCert });
        File p12File = new File(work, "user.p12");
        try (OutputStream out = new FileOutputStream(p12File)) {
            p12.store(out, "secret".toCharArray());
        }

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=test");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        directory = new InMemoryDirectoryServer(config);
        directory.startListening();
        directory.add("dn: o=test", "objectClass: organization", "o: test");
        directory.add("dn: " + ALICE, "objectClass: inetOrgPerson", "cn: Alice", "sn: Alice");
        directory.modify("dn: " + ALICE, "changetype: modify", "add: 2.5.4.36;binary",
                "2.5.4.36;binary:: " + java.util.Base64.getEncoder().encodeToString(aliceCert.getEncoded()));
        directory.add("dn: " + CAROL, "objectClass: inetOrgPerson", "cn: Carol", "sn: Carol",
                "2.5.4.36;binary:: " + java.util.Base64.getEncoder().encodeToString(aliceCert.getEncoded()),
                "2.5.4.36;binary:: " + java.util.Base64.getEncoder().encodeToString(bobCert.getEncoded()));

        root = new File(work, "root");
        root.mkdir();
        Files.write(new File(root, "hello.txt").toPath(), "hello".getBytes(StandardCharsets.US_ASCII));
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        File properties = new File(work, "proxy.properties");
        Files.write(properties.toPath(), ("port=" + port + "\nSSL=true\nclientAuthentication=true\nclienthandlers=2\nrootFolder=" + root
                + "\nMIMEtypes=" + writeMimeTypes(work) + "\n").getBytes(StandardCharsets.ISO_8859_1));

        ProxyServer.main(new String[] { properties.getPath(), "127.0.0.1:" + directory.getListenPort(),
                p12File.getPath(), "secret" });
        for (int i = 0; i < 100 && !client().isAvailable(); i++) {
            Thread.sleep(100);
        }
    }

    private static String writeMimeTypes(File work) throws Exception {
        File types = new File(work, "mime.properties");
        Files.write(types.toPath(), "txt=text/plain\n".getBytes(StandardCharsets.ISO_8859_1));
        return types.getPath();
    }

    @AfterClass
    public static void stopDirectory() {
        directory.shutDown(true);
    }

    /** A client with Bob's certificate, which trusts the CA that issued it (and the proxy's certificate). */
    private static HttpsDirectoryClient client() throws Exception {
        HttpsDirectoryClient client = new HttpsDirectoryClient("https://127.0.0.1", port);
        client.setClientCredentials(bobCert, caCert, bob.getPrivate());
        return client;
    }

    @Test
    public void httpsDirectoryClientReadsAnEntryThroughTheProxy() throws Exception {
        HttpsDirectoryClient client = client();
        assertArrayEquals(aliceCert.getEncoded(), client.getAttr(ALICE, "2.5.4.36")[0]);
        // an entry with two values: both are answered
        assertEquals(2, client.getAttr(CAROL, "2.5.4.36").length);
        // a missing entry: 200 with "null" from the proxy, no values here
        assertNull(client.getAttr("cn=Nobody,o=test", "2.5.4.36"));
        // a lookup that fails (not a DN): 404
        try {
            client.getAttr("not a DN", "2.5.4.36");
            fail("a failed lookup answered");
        } catch (NameNotFoundException expected) {
        }
    }

    @Test
    public void httpsDirectoryClientJsseReadsAnEntryThroughTheProxy() throws Exception {
        HttpsDirectoryClientJSSE client = new HttpsDirectoryClientJSSE("https://127.0.0.1:" + port,
                trustingCa().getSocketFactory(), (host, session) -> true, null);
        assertArrayEquals(aliceCert.getEncoded(), client.getAttr(ALICE, "2.5.4.36")[0]);
    }

    @Test
    public void aJsseClientLeavesTheHttpsDefaultsOfTheJvmAlone() throws Exception {
        javax.net.ssl.SSLSocketFactory factory = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        new HttpsDirectoryClientJSSE("https://127.0.0.1:" + port, trustingCa().getSocketFactory(), (host, session) -> true, null);
        assertSame(factory, javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    @Test
    public void aClientWithoutCertificateIsRefused() throws Exception {
        try {
            new HttpsDirectoryClient("https://127.0.0.1", port).getAttr(ALICE, "2.5.4.36");
            fail("client authentication not required");
        } catch (CommunicationException expected) {
        }
    }

    @Test
    public void aProxyNotIssuedByTheTrustRootIsRefused() throws Exception {
        HttpsDirectoryClient client = client();
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        client.setTrustRoots(new X509Certificate[] { certificate("cn=Other CA,o=test", other.getPublic(),
                "cn=Other CA,o=test", other.getPrivate(), KeyUsage.keyCertSign, true) }, null);
        try {
            client.getAttr(ALICE, "2.5.4.36");
            fail("proxy trusted under a root that did not issue its certificate");
        } catch (CommunicationException expected) {
        }
    }

    @Test
    public void servesAFileFromItsRootFolderAndRefusesAMissingOne() throws Exception {
        SSLContext tls = trustingCa();
        assertTrue(get(tls, "/hello.txt").matches("(?s)HTTP/1.0 200 OK.*Content-Type: text/plain.*\r\n\r\nhello"));
        assertTrue(get(tls, "/missing.txt").startsWith("HTTP/1.0 404"));
    }

    /** ProxyServer started by its main in HTTP mode (its own process: its settings are static). */
    @Test
    public void overHttpItServesAnAttributeAndAFile() throws Exception {
        int httpPort;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            httpPort = free.getLocalPort();
        }
        File properties = new File(root.getParentFile(), "http.properties");
        Files.write(properties.toPath(), ("port=" + httpPort + "\nSSL=false\nclienthandlers=1\nrootFolder=" + root)
                .getBytes(StandardCharsets.ISO_8859_1));
        Process proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), ProxyServer.class.getName(), properties.getPath(),
                "127.0.0.1:" + directory.getListenPort()).redirectErrorStream(true)
                .redirectOutput(new File(root.getParentFile(), "http.log")).start();
        try {
            HttpDirectoryClient client = new HttpDirectoryClient("http://127.0.0.1", httpPort);
            for (int i = 0; i < 100 && !client.isAvailable(); i++) {
                Thread.sleep(100);
            }
            assertArrayEquals(aliceCert.getEncoded(), client.getAttr(ALICE, "2.5.4.36")[0]);
            try (java.net.Socket socket = new java.net.Socket(InetAddress.getLoopbackAddress(), httpPort)) {
                socket.getOutputStream().write("GET /hello.txt HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                assertTrue(new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1).endsWith("hello"));
            }
        } finally {
            proxy.destroy();
        }
    }

    /** A JSSE context that trusts the test CA and authenticates with Bob's certificate. */
    private static SSLContext trustingCa() throws Exception {
        KeyStore own = KeyStore.getInstance("PKCS12");
        own.load(null, null);
        own.setKeyEntry("bob", bob.getPrivate(), new char[0], new X509Certificate[] { bobCert, caCert });
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("PKIX");
        kmf.init(own, new char[0]);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", caCert);
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLSv1.2");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return tls;
    }

    private static String get(SSLContext tls, String path) throws Exception {
        try (java.net.Socket socket = tls.getSocketFactory().createSocket("127.0.0.1", port)) {
            socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }
}
