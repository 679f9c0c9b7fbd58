// Stand-in for the outside iaik library's iaik.x509.ocsp.CertID (RFC 6960); hands on to BouncyCastle.
package iaik.x509.ocsp;

import iaik.asn1.structures.AlgorithmIDs;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.ocsp.CertificateID;

/** Identifies a certificate to OCSP: hashes of its issuer's name and key, and its serial number. */
public class CertID {

    final CertificateID id;

    /** @param hashAlgorithm the AlgorithmID of the hash (e.g. SHA-1), iaik's or the toolkit's */
    public CertID(Object hashAlgorithm, X509Certificate issuer, BigInteger serialNumber)
        throws NoSuchAlgorithmException {
        if (issuer == null) throw new IllegalArgumentException("No issuer certificate.");
        try {
            id = new CertificateID(Ocsp.digests().get(new AlgorithmIdentifier(
                new ASN1ObjectIdentifier(AlgorithmIDs.oid(hashAlgorithm)), DERNull.INSTANCE)), Ocsp.holder(issuer),
                serialNumber);
        } catch (Exception e) {
            throw new NoSuchAlgorithmException("Cannot hash with " + AlgorithmIDs.oid(hashAlgorithm) + ": " + e.getMessage());
        }
    }

    CertID(CertificateID id) {
        this.id = id;
    }

    /** Whether it identifies cert, issued by issuer. */
    public boolean isCertID(X509Certificate cert, X509Certificate issuer) {
        try {
            return id.getSerialNumber().equals(cert.getSerialNumber())
                && id.matchesIssuer(Ocsp.holder(issuer), Ocsp.digests());
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CertID && ((CertID) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "CertID serial " + id.getSerialNumber().toString(16);
    }
}
