// Stand-in for the outside iaik library's iaik.x509.RevokedCertificate: a CRL entry (serial number, date, extensions).
package iaik.x509;

import iaik.asn1.ObjectID;

import java.math.BigInteger;
import java.util.Date;

/** A revoked certificate: its serial number, revocation date and entry extensions (e.g. ReasonCode). */
public class RevokedCertificate {

    private final BigInteger serialNumber;
    private final Date revocationDate;
    private final X509Extensions extensions = new X509Extensions();

    public RevokedCertificate(java.security.cert.X509Certificate cert, Date revocationDate) {
        this(cert.getSerialNumber(), revocationDate);
    }

    public RevokedCertificate(BigInteger serialNumber, Date revocationDate) {
        this.serialNumber = serialNumber;
        this.revocationDate = revocationDate;
    }

    public void addExtension(V3Extension extension) throws X509ExtensionException {
        extensions.addExtension(extension);
    }

    public V3Extension getExtension(ObjectID oid) {
        return extensions.getExtension(oid);
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public Date getRevocationDate() {
        return revocationDate;
    }

    @Override
    public String toString() {
        return "serial " + serialNumber.toString(16) + " revoked " + revocationDate;
    }
}
