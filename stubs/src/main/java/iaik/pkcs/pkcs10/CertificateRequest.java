// Stand-in for the outside iaik library's iaik.pkcs.pkcs10.CertificateRequest (PKCS#10); hands on to BouncyCastle.
package iaik.pkcs.pkcs10;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/** A PKCS#10 certification request. */
public class CertificateRequest {

    private final JcaPKCS10CertificationRequest request;

    public CertificateRequest(byte[] encoding) throws PKCSParsingException {
        try {
            request = new JcaPKCS10CertificationRequest(encoding);
        } catch (IOException | RuntimeException e) {
            throw new PKCSParsingException("Not a PKCS#10 request: " + e.getMessage(), e);
        }
    }

    /** The public key, or null if it cannot be read. */
    public PublicKey getPublicKey() {
        try {
            return request.getPublicKey();
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether the request's signature verifies with its own public key. */
    public boolean verify() throws SignatureException {
        try {
            return request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getPublicKey()));
        } catch (Exception e) {
            throw new SignatureException("Cannot verify the request: " + e.getMessage(), e);
        }
    }

    /** The request attributes of the given type (e.g. extensionRequest); empty if none. */
    public Attribute[] getAttributes(ObjectID type) {
        List<Attribute> list = new ArrayList<>();
        try {
            for (org.bouncycastle.asn1.pkcs.Attribute a : request.getAttributes(new ASN1ObjectIdentifier(type.getID()))) {
                list.add(new Attribute(DerCoder.decode(a.getEncoded(ASN1Encoding.DER))));
            }
        } catch (IOException | CodingException e) {
            throw new IllegalStateException(e);
        }
        return list.toArray(new Attribute[0]);
    }

}
