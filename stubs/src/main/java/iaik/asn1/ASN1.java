// Stand-in for the outside iaik library's iaik.asn1.ASN1: a DER encoding and its decoded value.
package iaik.asn1;

/** Holds a DER encoding and the value it decodes to. */
public class ASN1 {

    private final ASN1Object value;

    public ASN1(byte[] encoding) throws CodingException {
        value = DerCoder.decode(encoding);
    }

    public ASN1Object toASN1Object() {
        return value;
    }

    public byte[] toByteArray() {
        return DerCoder.encode(value);
    }
}
