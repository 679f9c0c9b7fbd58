// Stand-in for the outside iaik library's iaik.asn1.ASN: the ASN.1 universal types by tag and name.
package iaik.asn1;

/** An ASN.1 type: its tag number and name. */
public final class ASN {

    public static final ASN BOOLEAN = new ASN(1, "BOOLEAN");
    public static final ASN INTEGER = new ASN(2, "INTEGER");
    public static final ASN BIT_STRING = new ASN(3, "BIT STRING");
    public static final ASN OCTET_STRING = new ASN(4, "OCTET STRING");
    public static final ASN NULL = new ASN(5, "NULL");
    public static final ASN ObjectID = new ASN(6, "OBJECT IDENTIFIER");
    public static final ASN UTF8String = new ASN(12, "UTF8String");
    public static final ASN SEQUENCE = new ASN(16, "SEQUENCE");
    public static final ASN SET = new ASN(17, "SET");
    public static final ASN IA5String = new ASN(22, "IA5String");
    public static final ASN CON_SPEC = new ASN(-1, "CONTEXT SPECIFIC");

    private final int tag;
    private final String name;

    ASN(int tag, String name) {
        this.tag = tag;
        this.name = name;
    }

    public int getTag() {
        return tag;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ASN && ((ASN) o).tag == tag;
    }

    @Override
    public int hashCode() {
        return tag;
    }

    @Override
    public String toString() {
        return name;
    }
}
