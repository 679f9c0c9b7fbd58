// Stand-in for the outside iaik library's iaik.x509.extensions.FreshestCRL (RFC 5280).
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

/** Freshest CRL: where the delta CRLs are; the same structure as CRL distribution points. */
public class FreshestCRL extends CRLDistributionPoints {

    public static final ObjectID oid = new ObjectID("2.5.29.46", "FreshestCRL");

    @Override
    public ObjectID getObjectID() {
        return oid;
    }
}
