// Stand-in for the outside iaik library's iaik.x509.extensions.SubjectInfoAccess (RFC 5280).
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

/** Subject information access (e.g. caRepository); the same structure as authority information access. */
public class SubjectInfoAccess extends AuthorityInfoAccess {

    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.11", "SubjectInfoAccess");

    @Override
    public ObjectID getObjectID() {
        return oid;
    }
}
