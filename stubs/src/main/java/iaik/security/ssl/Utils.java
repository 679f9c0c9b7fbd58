// Stand-in for the outside iaik library's iaik.security.ssl.Utils: certificate types, protocol versions and the
// client's connect through an HTTP proxy.
package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;

import javax.crypto.interfaces.DHPublicKey;

/** Helpers of the SSL layer. Certificate types are the TLS ClientCertificateType codes; 256 means none known. */
public class Utils {

    /** The certificate type of the certificate's key: 1 RSA, 2 DSA, 3 DH signed with RSA, 4 DH signed with DSA. */
    public static int getCertificateType(X509Certificate cert) {
        PublicKey key = cert.getPublicKey();
        if (key instanceof RSAPublicKey) return 1;
        if (key instanceof DSAPublicKey) return 2;
        if (key instanceof DHPublicKey) return cert.getSigAlgName().toUpperCase().contains("RSA") ? 3 : 4;
        return 256;
    }

    public static String certTypeToString(int type) {
        switch (type) {
        case 1: return "rsa_sign";
        case 2: return "dss_sign";
        case 3: return "rsa_fixed_dh";
        case 4: return "dss_fixed_dh";
        default: return "unknown(" + type + ")";
        }
    }

    /** The bit length of the certificate's key (RSA modulus, DSA or DH prime), or 0. */
    public static int getKeyLength(X509Certificate cert) {
        PublicKey key = cert.getPublicKey();
        if (key instanceof RSAPublicKey) return ((RSAPublicKey) key).getModulus().bitLength();
        if (key instanceof DSAPublicKey) return ((DSAPublicKey) key).getParams().getP().bitLength();
        if (key instanceof DHPublicKey) return ((DHPublicKey) key).getParams().getP().bitLength();
        return 0;
    }

    public static boolean isSupportedCertificateType(int type) {
        return type >= 1 && type <= 4;
    }

    /** Whether the type is among those requested. */
    public static boolean isRequestedType(int type, byte[] requested) {
        if (requested == null) return false;
        for (byte b : requested) {
            if ((b & 0xff) == type) return true;
        }
        return false;
    }

    /** Whether an export suite must use a temporary RSA key: its server key is longer than 512 bits. */
    public static boolean needsTemporaryKey(Object cipherSuite, PublicKey key) {
        String kx = ((CipherSuite) cipherSuite).getKeyExchangeAlgorithm();
        return kx.contains("EXPORT") && key instanceof RSAPublicKey
                && ((RSAPublicKey) key).getModulus().bitLength() > 512;
    }

    /** The version a server selects: the client's, but no higher than its own highest. */
    public static int selectVersion(int clientVersion, Object maxVersion) {
        return Math.min(clientVersion, ((Integer) maxVersion).intValue());
    }

    /** Connects straight to the server (no proxy) and runs the client handshake. */
    public static SSLSocket proxyConnect(String host, int port, SSLClientContext context, Map headers)
            throws IOException {
        return new SSLSocket(host, port, context);
    }

    /**
     * Opens a tunnel to the server through an HTTP proxy (CONNECT, with the given extra request headers) and runs the
     * client handshake in it.
     */
    public static SSLSocket proxyConnect(String host, int port, SSLClientContext context, InetAddress proxy,
            int proxyPort, Map headers) throws IOException {
        Socket plain = new Socket(proxy, proxyPort);
        try {
            StringBuilder request = new StringBuilder("CONNECT " + host + ":" + port + " HTTP/1.0\r\n");
            if (headers != null) {
                for (Object o : headers.entrySet()) {
                    Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                    request.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
                }
            }
            request.append("\r\n");
            OutputStream out = plain.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = plain.getInputStream();
            String status = readLine(in);
            while (readLine(in).length() > 0) {
                // skip the reply headers
            }
            String[] parts = status.split(" ");
            if (parts.length < 2 || !parts[1].equals("200")) throw new IOException("Proxy refused the tunnel: " + status);
        } catch (IOException e) {
            plain.close();
            throw e;
        }
        return new SSLSocket(plain, host, port, context);
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("Proxy closed the connection");
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    public static String versionToString(int version) {
        switch (version) {
        case 0x0002: return "SSLv2";
        case 0x0300: return "SSLv3";
        case 0x0301: return "TLSv1";
        case 0x0302: return "TLSv1.1";
        case 0x0303: return "TLSv1.2";
        default: return String.format("unknown(0x%04x)", version);
        }
    }
}
