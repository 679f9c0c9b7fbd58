// Stand-in for the outside iaik library's iaik.x509.extensions.DeltaCRLIndicator (RFC 5280).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.math.BigInteger;

/** Marks a delta CRL; holds the number of the base CRL. */
public class DeltaCRLIndicator extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.27", "DeltaCRLIndicator");

    private BigInteger baseCRLNumber;

    public BigInteger getBaseCRLNumber() {
        return baseCRLNumber;
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object value) {
        baseCRLNumber = (BigInteger) ((INTEGER) value).getValue();
    }

    @Override
    public ASN1Object toASN1Object() {
        return new INTEGER(baseCRLNumber);
    }
}
