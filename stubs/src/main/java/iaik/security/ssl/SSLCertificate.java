// Stand-in for the outside iaik library's iaik.security.ssl.SSLCertificate: the certificate handshake message.
package iaik.security.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;

/** A certificate chain as the certificate message carries it (own certificate first); it may be empty. */
public class SSLCertificate extends HandshakeMessage {

    private final X509Certificate[] chain;

    public SSLCertificate(X509Certificate[] chain) {
        this.chain = chain == null ? new X509Certificate[0] : chain;
    }

    SSLCertificate(RecordInput in) throws IOException {
        byte[] list = in.readOpaque24();
        java.util.List<X509Certificate> certs = new java.util.ArrayList<>();
        int pos = 0;
        try {
            while (pos + 3 <= list.length) {
                int length = ((list[pos] & 0xff) << 16) | ((list[pos + 1] & 0xff) << 8) | (list[pos + 2] & 0xff);
                certs.add(new iaik.x509.X509Certificate(java.util.Arrays.copyOfRange(list, pos + 3, pos + 3 + length)));
                pos += 3 + length;
            }
        } catch (Exception e) {
            throw new SSLException("Bad certificate in certificate message: " + e);
        }
        chain = certs.toArray(new X509Certificate[0]);
    }

    public X509Certificate[] getCertificateChain() {
        return chain;
    }

    public int getChainLength() {
        return chain.length;
    }

    @Override
    int getType() {
        return 11;
    }

    @Override
    byte[] getBody(int version) throws IOException {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        try {
            for (X509Certificate cert : chain) putOpaque(list, cert.getEncoded(), 3);
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new SSLException("Cannot encode certificate: " + e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putOpaque(out, list.toByteArray(), 3);
        return out.toByteArray();
    }
}
