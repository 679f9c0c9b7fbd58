// Stand-in for the outside iaik library's iaik.x509.extensions.AuthorityKeyIdentifier; hands on to BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

/** The authority key identifier (only its keyIdentifier field is read). */
public class AuthorityKeyIdentifier extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.35", "AuthorityKeyIdentifier");

    private org.bouncycastle.asn1.x509.AuthorityKeyIdentifier aki;

    public AuthorityKeyIdentifier() {
    }

    /** The key identifier, or null if absent. */
    public byte[] getKeyIdentifier() {
        return aki.getKeyIdentifierOctets();
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object value) {
        aki = org.bouncycastle.asn1.x509.AuthorityKeyIdentifier.getInstance(BcExtension.der(value));
    }

    @Override
    public ASN1Object toASN1Object() {
        return BcExtension.value(aki);
    }
}
