// Stand-in for the outside iaik library's iaik.x509.extensions.CRLDistributionPoints (RFC 5280).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.Enumeration;
import java.util.Vector;

/** CRL distribution points. */
public class CRLDistributionPoints extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.31", "CRLDistributionPoints");

    private ASN1Object value;
    private final Vector<DistributionPoint> points = new Vector<>();

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    /** The DistributionPoint objects. */
    public Enumeration<DistributionPoint> getDistributionPoints() {
        return points.elements();
    }

    @Override
    public void init(ASN1Object value) throws X509ExtensionException {
        this.value = value;
        points.clear();
        try {
            for (int i = 0; i < value.countComponents(); i++) points.add(new DistributionPoint(value.getComponentAt(i)));
        } catch (CodingException e) {
            throw new X509ExtensionException(e.getMessage());
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        return value;
    }
}
