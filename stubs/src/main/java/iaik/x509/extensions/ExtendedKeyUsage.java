// Stand-in for the outside iaik library's iaik.x509.extensions.ExtendedKeyUsage; hands on to BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.x509.KeyPurposeId;

/** Extended key usage: the key purpose OIDs. */
public class ExtendedKeyUsage extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.37", "ExtendedKeyUsage");

    private ObjectID[] purposes = new ObjectID[0];

    public ExtendedKeyUsage() {
    }

    public ObjectID[] getKeyPurposeIDs() {
        return purposes;
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object value) {
        KeyPurposeId[] ids = org.bouncycastle.asn1.x509.ExtendedKeyUsage.getInstance(BcExtension.der(value)).getUsages();
        purposes = new ObjectID[ids.length];
        for (int i = 0; i < ids.length; i++) purposes[i] = new ObjectID(ids[i].getId());
    }

    @Override
    public ASN1Object toASN1Object() {
        KeyPurposeId[] ids = new KeyPurposeId[purposes.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = KeyPurposeId.getInstance(new org.bouncycastle.asn1.ASN1ObjectIdentifier(purposes[i].getID()));
        }
        return BcExtension.value(new org.bouncycastle.asn1.x509.ExtendedKeyUsage(ids));
    }
}
