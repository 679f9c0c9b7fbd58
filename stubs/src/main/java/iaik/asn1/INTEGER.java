// Stand-in for the outside iaik library's iaik.asn1.INTEGER; hands on to BouncyCastle.
package iaik.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

/** ASN.1 INTEGER. */
public class INTEGER extends ASN1Object {

    private final BigInteger value;

    public INTEGER(int value) {
        this(BigInteger.valueOf(value));
    }

    public INTEGER(BigInteger value) {
        this.value = value;
    }

    @Override
    public ASN getAsnType() {
        return ASN.INTEGER;
    }

    /** The value, as BigInteger. */
    @Override
    public Object getValue() {
        return value;
    }

    @Override
    ASN1Primitive toPrimitive() {
        return new ASN1Integer(value);
    }
}
