// Stand-in for the outside iaik library's iaik.asn1.SEQUENCE; hands on to BouncyCastle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

/** ASN.1 SEQUENCE. */
public class SEQUENCE extends ConstructedType {

    @Override
    public ASN getAsnType() {
        return ASN.SEQUENCE;
    }

    @Override
    ASN1Primitive toPrimitive() {
        return new DERSequence(vector());
    }
}
