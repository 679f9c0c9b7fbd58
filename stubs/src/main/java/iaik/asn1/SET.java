// Stand-in for the outside iaik library's iaik.asn1.SET; hands on to BouncyCastle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;

/** ASN.1 SET (DER sorts the components when encoding). */
public class SET extends ConstructedType {

    @Override
    public ASN getAsnType() {
        return ASN.SET;
    }

    @Override
    ASN1Primitive toPrimitive() {
        return new DERSet(vector());
    }
}
