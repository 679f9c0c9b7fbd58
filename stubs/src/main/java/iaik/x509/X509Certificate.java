// Stand-in for the outside iaik library's iaik.x509.X509Certificate: a java.security.cert.X509Certificate that hands
// parsing and verification on to the JDK, and extensions on to BouncyCastle.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmIdentifier;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x509.Certificate;

/** An X.509 certificate. */
public class X509Certificate extends java.security.cert.X509Certificate implements ASN1Type {

    private static final Map<String, Boolean> ISSUER_CACHE = new ConcurrentHashMap<>();

    /**
     * Null for a certificate made by the no-argument constructor until decode sets it, and methods
     * that read it fail until then; this stub has no setters or sign method, so unlike the library
     * an empty certificate cannot be built up and signed.
     */
    private java.security.cert.X509Certificate cert;

    /** An empty certificate, to be filled by decode. */
    public X509Certificate() {
    }

    public X509Certificate(byte[] encoding) throws CertificateException {
        set((java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(encoding)));
    }

    public X509Certificate(InputStream in) throws CertificateException, IOException {
        set((java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
    }

    X509Certificate(java.security.cert.X509Certificate cert) {
        set(cert);
    }

    private void set(java.security.cert.X509Certificate cert) {
        this.cert = cert;
    }

    @Override
    public void decode(ASN1Object obj) throws CodingException {
        try {
            set((java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(DerCoder.encode(obj))));
        } catch (CertificateException e) {
            throw new CodingException("No X.509 certificate: " + e.getMessage(), e);
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        try {
            return DerCoder.decode(getEncoded());
        } catch (CodingException | CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] toByteArray() {
        try {
            return getEncoded();
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(toByteArray());
    }

    /** The fingerprint: the digest, with the named algorithm, of the encoding. */
    public byte[] getFingerprint(String digestAlgorithm) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(digestAlgorithm).digest(toByteArray());
    }

    /** The signature algorithm: its OID and parameter. */
    public AlgorithmIdentifier getSignatureAlgorithm() {
        try {
            return new AlgorithmIdentifier(DerCoder.decode(toByteArray()).getComponentAt(1));
        } catch (CodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The extension with the given OID, decoded to its class, or null. */
    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
        return X509Extensions.get(Certificate.getInstance(toByteArray()).getTBSCertificate().getExtensions(), oid);
    }

    /** The key usage extension, or null if absent or malformed. */
    public KeyUsage getKeyUsageExtension() {
        try {
            return (KeyUsage) getExtension(KeyUsage.oid);
        } catch (X509ExtensionInitException e) {
            return null;
        }
    }

    /**
     * The locations of an access method (e.g. ObjectID.OCSP) in the AuthorityInfoAccess or SubjectInfoAccess
     * extension named, or null.
     */
    public GeneralNames getExtensionLocations(ObjectID accessMethod, ObjectID extension) {
        try {
            V3Extension ext = getExtension(extension);
            // SubjectInfoAccess is an AuthorityInfoAccess too
            if (ext instanceof AuthorityInfoAccess) return ((AuthorityInfoAccess) ext).getAccessLocations(accessMethod);
        } catch (X509ExtensionInitException e) {
            // a malformed extension gives no locations
        }
        return null;
    }

    public boolean isSelfIssued() {
        return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
    }

    /** Self issued, and its signature verifies with its own key. */
    public boolean isSelfSigned() {
        if (!isSelfIssued()) return false;
        try {
            verify();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Verifies the signature with the certificate's own public key. */
    public void verify() throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
        NoSuchProviderException, SignatureException {
        verify(getPublicKey());
    }

    /** Whether issuer names the subject's issuer and its key verifies cert's signature. Results are cached. */
    public static boolean isIssuer(X509Certificate issuer, X509Certificate cert) {
        if (!issuer.cert.getSubjectX500Principal().equals(cert.cert.getIssuerX500Principal())) return false;
        String key = CacheKey.of(issuer) + "/" + CacheKey.of(cert);
        return ISSUER_CACHE.computeIfAbsent(key, k -> {
            try {
                cert.verify(issuer.getPublicKey());
                return Boolean.TRUE;
            } catch (Exception e) {
                return Boolean.FALSE;
            }
        });
    }

    public static void clearIssuerCache() {
        ISSUER_CACHE.clear();
    }

    /**
     * Whether the certificate may issue certificates: basic constraints say CA (a version 1 certificate counts as CA
     * only when forceV1AsCA), and a key usage extension, if present, allows keyCertSign.
     */
    public static boolean isCertIssuingCaCert(X509Certificate cert, boolean forceV1AsCA) {
        try {
            if (cert.getVersion() == 1) return forceV1AsCA;
            BasicConstraints bc = (BasicConstraints) cert.getExtension(BasicConstraints.oid);
            if (bc == null || !bc.ca()) return false;
            KeyUsage ku = cert.getKeyUsageExtension();
            return ku == null || ku.isSet(KeyUsage.keyCertSign);
        } catch (X509ExtensionInitException e) {
            return false;
        }
    }

    /** Identifies a certificate by issuer, serial number and the hash of its encoding. */
    private static final class CacheKey {
        static String of(X509Certificate c) {
            return c.cert.getIssuerX500Principal().getName() + "#" + c.cert.getSerialNumber() + "#"
                + java.util.Arrays.hashCode(c.toByteArray());
        }
    }

    @Override
    public Name getSubjectDN() {
        return name(cert.getSubjectX500Principal().getEncoded());
    }

    @Override
    public Name getIssuerDN() {
        return name(cert.getIssuerX500Principal().getEncoded());
    }

    @Override
    public javax.security.auth.x500.X500Principal getSubjectX500Principal() {
        return cert.getSubjectX500Principal();
    }

    @Override
    public javax.security.auth.x500.X500Principal getIssuerX500Principal() {
        return cert.getIssuerX500Principal();
    }

    private static Name name(byte[] der) {
        try {
            return new Name(der);
        } catch (CodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity();
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity(date);
    }

    @Override
    public int getVersion() {
        return cert.getVersion();
    }

    @Override
    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    @Override
    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    @Override
    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return cert.getTBSCertificate();
    }

    @Override
    public byte[] getSignature() {
        return cert.getSignature();
    }

    @Override
    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        return cert.getIssuerUniqueID();
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        return cert.getSubjectUniqueID();
    }

    @Override
    public boolean[] getKeyUsage() {
        return cert.getKeyUsage();
    }

    @Override
    public int getBasicConstraints() {
        return cert.getBasicConstraints();
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return cert.getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
        NoSuchProviderException, SignatureException {
        cert.verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
        InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key, sigProvider);
    }

    @Override
    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return cert.hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return cert.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return cert.getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return cert.getExtensionValue(oid);
    }

    @Override
    public String toString() {
        // One line of subject, issuer and hex serial; the library's text lists much more of the
        // certificate, so output from this stub should not be matched against it.
        return cert == null ? "empty certificate" : getSubjectDN() + " (issuer " + getIssuerDN() + ", serial "
            + getSerialNumber().toString(16) + ")";
    }
}
