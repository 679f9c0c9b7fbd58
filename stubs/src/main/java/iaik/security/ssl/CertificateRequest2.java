// Stand-in for the outside iaik library's certificate request message.
package iaik.security.ssl;

import java.io.ByteArrayOutputStream;
import java.security.Principal;

import javax.security.auth.x500.X500Principal;

/** certificate_request: the certificate types and authorities the server accepts (and for TLS 1.2 the signatures). */
public class CertificateRequest2 extends HandshakeMessage {

    private final byte[] types;
    private final Principal[] authorities;

    public CertificateRequest2(byte[] types, Principal[] authorities) {
        this.types = types;
        this.authorities = authorities;
    }

    @Override
    int getType() {
        return 13;
    }

    @Override
    byte[] getBody(int version) throws SSLException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putOpaque(out, types, 1);
        if (version >= SSLContext.TLS12) {
            // SHA-256 and SHA-1 with RSA, then with DSA
            putOpaque(out, new byte[] { 4, 1, 2, 1, 4, 2, 2, 2 }, 2);
        }
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        for (Principal p : authorities) {
            byte[] der;
            if (p instanceof X500Principal) {
                der = ((X500Principal) p).getEncoded();
            } else if (p instanceof iaik.asn1.structures.Name) {
                der = ((iaik.asn1.structures.Name) p).getEncoded();
            } else {
                der = new X500Principal(p.getName()).getEncoded();
            }
            putOpaque(names, der, 2);
        }
        putOpaque(out, names.toByteArray(), 2);
        return out.toByteArray();
    }
}
