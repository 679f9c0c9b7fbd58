// Part of the stand-in for the outside iaik library's iaik.x509.ocsp: shared BouncyCastle helpers.
package iaik.x509.ocsp;

import iaik.x509.X509Certificate;

import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

final class Ocsp {

    static final Provider BC = new BouncyCastleProvider();

    private Ocsp() {
    }

    static DigestCalculatorProvider digests() {
        try {
            return new JcaDigestCalculatorProviderBuilder().setProvider(BC).build();
        } catch (OperatorCreationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The named provider if installed, else BouncyCastle. */
    static Provider provider(String name) {
        Provider p = name == null ? null : Security.getProvider(name);
        return p != null ? p : BC;
    }

    static X509CertificateHolder holder(java.security.cert.X509Certificate cert) {
        try {
            return new X509CertificateHolder(cert.getEncoded());
        } catch (CertificateEncodingException | java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static X509Certificate certificate(X509CertificateHolder h) {
        try {
            return new X509Certificate(h.getEncoded());
        } catch (java.io.IOException | CertificateException e) {
            throw new IllegalStateException(e);
        }
    }
}
