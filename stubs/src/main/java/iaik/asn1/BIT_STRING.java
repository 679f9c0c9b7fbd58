// Stand-in for the outside iaik library's iaik.asn1.BIT_STRING; hands on to BouncyCastle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;

/** ASN.1 BIT STRING: the bytes, first bit the highest of the first byte, and the unused bits of the last byte. */
public class BIT_STRING extends ASN1Object {

    private final byte[] value;
    private final int unusedBits;

    public BIT_STRING(byte[] value, int unusedBits) {
        this.value = value;
        this.unusedBits = unusedBits;
    }

    /** One bit per entry, the first entry the first bit. */
    public BIT_STRING(boolean[] bits) {
        value = new byte[(bits.length + 7) / 8];
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) value[i / 8] |= (byte) (0x80 >>> (i % 8));
        }
        unusedBits = value.length * 8 - bits.length;
    }

    /** The number of unused bits in the last byte. */
    public int bitsNotValid() {
        return unusedBits;
    }

    @Override
    public ASN getAsnType() {
        return ASN.BIT_STRING;
    }

    /** The bytes, as byte[]. */
    @Override
    public Object getValue() {
        return value;
    }

    @Override
    ASN1Primitive toPrimitive() {
        return new DERBitString(value, unusedBits);
    }
}
