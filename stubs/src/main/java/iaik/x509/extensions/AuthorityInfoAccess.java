// Stand-in for the outside iaik library's iaik.x509.extensions.AuthorityInfoAccess (RFC 5280).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;

/** Authority information access: access methods (e.g. OCSP, caIssuers) and their locations. */
public class AuthorityInfoAccess extends V3Extension {

    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess");

    private ASN1Object value;

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    /** The locations given for an access method, or null if there are none. */
    public GeneralNames getAccessLocations(ObjectID accessMethod) {
        return BcExtension.locations(value, accessMethod);
    }

    @Override
    public void init(ASN1Object value) {
        this.value = value;
    }

    @Override
    public ASN1Object toASN1Object() {
        return value;
    }
}
