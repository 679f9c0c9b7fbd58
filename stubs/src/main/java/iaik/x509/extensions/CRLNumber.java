// Stand-in for the outside iaik library's iaik.x509.extensions.CRLNumber (RFC 5280).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.math.BigInteger;

/** The CRL number. */
public class CRLNumber extends V3Extension implements Comparable<Object> {

    public static final ObjectID oid = new ObjectID("2.5.29.20", "CRLNumber");

    private BigInteger number;

    public CRLNumber() {
    }

    public BigInteger getCRLNumber() {
        return number;
    }

    /** Compares by number with another CRLNumber. */
    @Override
    public int compareTo(Object o) {
        return number.compareTo(((CRLNumber) o).number);
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object value) {
        number = (BigInteger) ((INTEGER) value).getValue();
    }

    @Override
    public ASN1Object toASN1Object() {
        return new INTEGER(number);
    }
}
