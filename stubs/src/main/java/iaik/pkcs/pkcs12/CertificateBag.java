// Stand-in for the outside iaik library's iaik.pkcs.pkcs12.CertificateBag (PKCS#12 certificate bag).
package iaik.pkcs.pkcs12;

import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

/** An X.509 certificate in a PKCS#12 file. */
public class CertificateBag extends SafeBag {

    private final X509Certificate certificate;

    public CertificateBag(X509Certificate certificate) {
        this(certificate, null, null);
    }

    public CertificateBag(X509Certificate certificate, String friendlyName, byte[] localKeyId) {
        super(ObjectID.pkcs12_certBag, friendlyName, localKeyId);
        this.certificate = certificate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
