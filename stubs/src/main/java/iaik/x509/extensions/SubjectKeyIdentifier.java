// Stand-in for the outside iaik library's iaik.x509.extensions.SubjectKeyIdentifier; hands on to BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.security.PublicKey;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;

/** The subject key identifier: for a key, the SHA-1 hash of its subjectPublicKey bits (RFC 5280 method 1). */
public class SubjectKeyIdentifier extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.14", "SubjectKeyIdentifier");

    private byte[] id;

    public SubjectKeyIdentifier() {
    }

    public SubjectKeyIdentifier(PublicKey key) {
        id = new BcX509ExtensionUtils().createSubjectKeyIdentifier(
            SubjectPublicKeyInfo.getInstance(key.getEncoded())).getKeyIdentifier();
    }

    /** The key identifier. */
    public byte[] get() {
        return id;
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object value) {
        id = (byte[]) ((OCTET_STRING) value).getValue();
    }

    @Override
    public ASN1Object toASN1Object() {
        return new OCTET_STRING(id);
    }
}
