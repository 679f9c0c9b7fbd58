// Stand-in for the outside iaik library's iaik.asn1.NULL; hands on to BouncyCastle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;

/** ASN.1 NULL. */
public class NULL extends ASN1Object {

    @Override
    public ASN getAsnType() {
        return ASN.NULL;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    ASN1Primitive toPrimitive() {
        return DERNull.INSTANCE;
    }
}
