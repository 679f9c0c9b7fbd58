package stubs.directory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import stubs.ca.CaServer;
import stubs.ca.CertificationAuthority;

/**
 * Starts the PKI stand-ins together on 127.0.0.1, for running the toolkit against them: the CA
 * stand-in, the LDAP directory it publishes to, its OCSP responder and its HTTP CRL distribution
 * point (named in the certificates it issues).
 *
 * <pre>
 * java -cp &lt;stubs and its dependencies&gt; stubs.directory.StandIns [settings.properties] [user DN ...]
 * </pre>
 * Settings (a properties file, or system properties of the same names): ca.dn ("CN=CA,O=Example,C=US"),
 * ca.keyType ("RSA-2048"), ca.port (8829), ldap.port (3389; the directory holds the entries under the
 * last RDN of ca.dn), ocsp.port (8089), crl.port (8088), certType (the certificate type of the users given,
 * e.g. ent_default, as a card holder's; none by default). Prints where each listens and the reference
 * number and authorization code of each user DN given.
 */
public class StandIns {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        int users = 0;
        if (args.length > 0 && args[0].endsWith(".properties")) {
            InputStream in = new FileInputStream(args[0]);
            try {
                settings.load(in);
            } finally {
                in.close();
            }
            users = 1;
        }
        settings.putAll(System.getProperties());
        String dn = settings.getProperty("ca.dn", "CN=CA,O=Example,C=US");
        String suffix = dn.substring(dn.lastIndexOf(',') + 1).trim();
        CertificationAuthority ca = new CertificationAuthority(dn, settings.getProperty("ca.keyType", "RSA-2048"));

        DirectoryServer directory = new DirectoryServer(port(settings, "ldap.port", 3389), suffix);
        ca.setDirectory(directory);
        OcspResponder responder = new OcspResponder(port(settings, "ocsp.port", 8089), ca.getRevocationList());
        ca.setOcspUrl(responder.getURL());
        CrlDistributionPoint crlPoint = new CrlDistributionPoint(port(settings, "crl.port", 8088));
        ca.setCrlDistributionPoint(crlPoint.publish("ca", ca.getRevocationList()));
        CaServer server = new CaServer(ca, port(settings, "ca.port", 8829));

        System.out.println("CA " + dn + " on 127.0.0.1:" + server.getPort());
        System.out.println("Directory on 127.0.0.1:" + directory.getPort() + " under " + suffix);
        System.out.println("OCSP responder at " + responder.getURL());
        System.out.println("CRL distribution point on 127.0.0.1:" + crlPoint.getPort());
        for (int i = users; i < args.length; i++) {
            String[] codes = ca.addUser(args[i], settings.getProperty("certType"));
            System.out.println(args[i] + ": reference number " + codes[0] + ", authorization code " + codes[1]);
        }
        Thread.currentThread().join();
    }

    private static int port(Properties settings, String name, int defaultPort) {
        return Integer.parseInt(settings.getProperty(name, String.valueOf(defaultPort)).trim());
    }
}
