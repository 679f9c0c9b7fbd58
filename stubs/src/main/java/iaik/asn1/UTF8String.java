// Stand-in for the outside iaik library's iaik.asn1.UTF8String; hands on to BouncyCastle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERUTF8String;

/** ASN.1 UTF8String. */
public class UTF8String extends ASN1Object {

    private final String value;

    public UTF8String(String value) {
        this.value = value;
    }

    @Override
    public ASN getAsnType() {
        return ASN.UTF8String;
    }

    /** The string. */
    @Override
    public Object getValue() {
        return value;
    }

    @Override
    ASN1Primitive toPrimitive() {
        return new DERUTF8String(value);
    }
}
