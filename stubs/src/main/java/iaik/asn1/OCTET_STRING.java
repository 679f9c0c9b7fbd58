// Stand-in for the outside iaik library's iaik.asn1.OCTET_STRING; hands on to BouncyCastle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

/** ASN.1 OCTET STRING. */
public class OCTET_STRING extends ASN1Object {

    private final byte[] value;

    public OCTET_STRING(byte[] value) {
        this.value = value;
    }

    @Override
    public ASN getAsnType() {
        return ASN.OCTET_STRING;
    }

    /** The octets, as byte[]. */
    @Override
    public Object getValue() {
        return value;
    }

    @Override
    ASN1Primitive toPrimitive() {
        return new DEROctetString(value);
    }
}
