// Stand-in for the outside iaik library's iaik.x509.extensions.BasicConstraints; hands on to BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.math.BigInteger;

/** Basic constraints: whether the subject is a CA, and its path length limit (-1: none). */
public class BasicConstraints extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.19", "BasicConstraints");

    private boolean ca;
    private int pathLen = -1;

    public BasicConstraints() {
    }

    public boolean ca() {
        return ca;
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object value) {
        org.bouncycastle.asn1.x509.BasicConstraints bc =
            org.bouncycastle.asn1.x509.BasicConstraints.getInstance(BcExtension.der(value));
        ca = bc.isCA();
        BigInteger len = bc.getPathLenConstraint();
        pathLen = len == null ? -1 : len.intValue();
    }

    @Override
    public ASN1Object toASN1Object() {
        return BcExtension.value(ca && pathLen >= 0 ? new org.bouncycastle.asn1.x509.BasicConstraints(pathLen)
            : new org.bouncycastle.asn1.x509.BasicConstraints(ca));
    }
}
