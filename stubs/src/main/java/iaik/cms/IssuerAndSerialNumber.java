// Stand-in for the outside iaik library's iaik.cms.IssuerAndSerialNumber (RFC 5652); the certificate is kept along.
package iaik.cms;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/** Identifies a certificate by its issuer name and serial number. */
public class IssuerAndSerialNumber {

    private final Name issuer;
    private final BigInteger serialNumber;
    private final X509Certificate certificate;

    public IssuerAndSerialNumber(X509Certificate cert) {
        this.issuer = cert.getIssuerDN();
        this.serialNumber = cert.getSerialNumber();
        this.certificate = cert;
    }

    /** The certificate this was made from. */
    public X509Certificate getCertificate() {
        return certificate;
    }

    @Override
    public String toString() {
        return "issuer " + issuer + ", serial " + serialNumber.toString(16);
    }
}
