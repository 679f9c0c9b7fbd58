// Stand-in for the outside iaik library's iaik.x509.attr.AttributeCertificate (RFC 5755); parsing and verification
// hand on to BouncyCastle.
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/** An attribute certificate. */
public class AttributeCertificate {

    private final X509AttributeCertificateHolder cert;

    public AttributeCertificate(ASN1Object obj) throws CodingException {
        this(DerCoder.encode(obj));
    }

    public AttributeCertificate(byte[] encoding) throws CodingException {
        try {
            cert = new X509AttributeCertificateHolder(encoding);
        } catch (IOException | RuntimeException e) {
            throw new CodingException("No attribute certificate: " + e.getMessage(), e);
        }
    }

    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    public Date getNotBeforeTime() {
        return cert.getNotBefore();
    }

    public Date getNotAfterTime() {
        return cert.getNotAfter();
    }

    public Holder getHolder() {
        try {
            org.bouncycastle.asn1.x509.GeneralNames names =
                org.bouncycastle.asn1.x509.Holder.getInstance(cert.toASN1Structure().getAcinfo().getHolder()).getEntityName();
            // Only the entity name is carried over, so a holder given by baseCertificateID or
            // objectDigestInfo comes back with a null entity name, while iaik's Holder also
            // exposes those two fields.
            return new Holder(names == null ? null
                : new GeneralNames(DerCoder.decode(names.getEncoded(ASN1Encoding.DER))));
        } catch (IOException | CodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first attribute of the given type, or null. */
    public Attribute getAttribute(ObjectID type) {
        org.bouncycastle.asn1.x509.Attribute[] found = cert.getAttributes(new ASN1ObjectIdentifier(type.getID()));
        if (found.length == 0) return null;
        try {
            return new Attribute(DerCoder.decode(found[0].getEncoded(ASN1Encoding.DER)));
        } catch (IOException | CodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The extension with the given OID, decoded to its class, or null. */
    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
        return X509Extensions.get(cert.getExtensions(), oid);
    }

    /** Verifies the signature with the issuer's key. */
    public void verify(PublicKey key) throws SignatureException {
        try {
            if (!cert.isSignatureValid(new JcaContentVerifierProviderBuilder().build(key))) {
                throw new SignatureException("Attribute certificate signature is not valid.");
            }
        } catch (SignatureException e) {
            throw e;
        } catch (Exception e) {
            // Key and algorithm failures also end up as a SignatureException here, while iaik's
            // verify declares InvalidKeyException and NoSuchAlgorithmException for them.
            throw new SignatureException("Cannot verify the attribute certificate: " + e.getMessage(), e);
        }
    }

}
