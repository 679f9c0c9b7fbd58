// Stand-in for the outside iaik library's iaik.asn1.DerCoder; DER encoding and decoding hand on to BouncyCastle.
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

/** DER encoding and decoding of ASN1Objects. */
public final class DerCoder {

    private DerCoder() {
    }

    public static byte[] encode(ASN1Object obj) {
        try {
            return obj.toPrimitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot DER encode " + obj.getAsnType().getName(), e);
        }
    }

    public static ASN1Object decode(byte[] encoding) throws CodingException {
        if (encoding == null) {
            throw new CodingException("No encoding to decode.");
        }
        try {
            return ASN1Object.of(ASN1Primitive.fromByteArray(encoding));
        } catch (IOException | RuntimeException e) {
            throw new CodingException("Invalid DER encoding: " + e.getMessage(), e);
        }
    }

    /** Decodes the next value of the stream. */
    public static ASN1Object decode(DerInputStream in) throws CodingException {
        try {
            return decode(in.readEncoding());
        } catch (IOException e) {
            throw new CodingException("Cannot read the next value: " + e.getMessage(), e);
        }
    }
}
