// Stand-in for the outside iaik library's iaik.asn1.IA5String; hands on to BouncyCastle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;

/** ASN.1 IA5String. */
public class IA5String extends ASN1Object {

    private final String value;

    public IA5String(String value) {
        this.value = value;
    }

    @Override
    public ASN getAsnType() {
        return ASN.IA5String;
    }

    /** The string. */
    @Override
    public Object getValue() {
        return value;
    }

    @Override
    ASN1Primitive toPrimitive() {
        return new DERIA5String(value);
    }
}
