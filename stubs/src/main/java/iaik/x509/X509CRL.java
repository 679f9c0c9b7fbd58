// Stand-in for the outside iaik library's iaik.x509.X509CRL: a java.security.cert.X509CRL that hands parsing and
// verification on to the JDK, and extensions on to BouncyCastle.
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.asn1.x509.CertificateList;

/** An X.509 CRL. */
public class X509CRL extends java.security.cert.X509CRL {

    private final java.security.cert.X509CRL crl;

    public X509CRL(byte[] encoding) throws CRLException {
        try {
            crl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509")
                .generateCRL(new ByteArrayInputStream(encoding));
        } catch (CertificateException e) {
            throw new CRLException(e);
        }
    }

    /** A copy of a CRL. */
    protected X509CRL(java.security.cert.X509CRL crl) {
        this.crl = crl instanceof X509CRL ? ((X509CRL) crl).crl : crl;
    }

    /** The CRL extension with the given OID, decoded to its class, or null. */
    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
        try {
            return X509Extensions.get(CertificateList.getInstance(getEncoded()).getTBSCertList().getExtensions(), oid);
        } catch (CRLException e) {
            throw new X509ExtensionInitException(e.getMessage());
        }
    }

    @Override
    public Name getIssuerDN() {
        try {
            return new Name(crl.getIssuerX500Principal().getEncoded());
        } catch (iaik.asn1.CodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] getEncoded() throws CRLException {
        return crl.getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
        NoSuchProviderException, SignatureException {
        crl.verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
        InvalidKeyException, NoSuchProviderException, SignatureException {
        crl.verify(key, sigProvider);
    }

    @Override
    public int getVersion() {
        return crl.getVersion();
    }

    @Override
    public Date getThisUpdate() {
        return crl.getThisUpdate();
    }

    @Override
    public Date getNextUpdate() {
        return crl.getNextUpdate();
    }

    @Override
    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
        // Entries come straight from the JDK CRL, not as RevokedCertificate objects, which in this
        // stub do not extend X509CRLEntry as the library's do, so casting an entry to
        // RevokedCertificate fails here.
        return crl.getRevokedCertificate(serialNumber);
    }

    @Override
    public Set<? extends X509CRLEntry> getRevokedCertificates() {
        return crl.getRevokedCertificates();
    }

    @Override
    public byte[] getTBSCertList() throws CRLException {
        return crl.getTBSCertList();
    }

    @Override
    public byte[] getSignature() {
        return crl.getSignature();
    }

    @Override
    public String getSigAlgName() {
        return crl.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return crl.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return crl.getSigAlgParams();
    }

    @Override
    public boolean isRevoked(Certificate cert) {
        return crl.isRevoked(cert);
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return crl.hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return crl.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return crl.getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return crl.getExtensionValue(oid);
    }

    @Override
    public String toString() {
        // One line of issuer and this update; the library's text lists more of the CRL.
        return "CRL of " + getIssuerDN() + ", this update " + getThisUpdate();
    }
}
