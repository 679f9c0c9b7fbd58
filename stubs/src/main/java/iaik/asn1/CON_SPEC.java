// Stand-in for the outside iaik library's iaik.asn1.CON_SPEC (context-specific tag); hands on to BouncyCastle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERTaggedObject;

/** A context-specific tagged value: [tag] EXPLICIT, or IMPLICIT. */
public class CON_SPEC extends ASN1Object {

    private final int tag;
    private final ASN1Object value;
    private final boolean implicit;

    public CON_SPEC(int tag, ASN1Object value) {
        this(tag, value, false);
    }

    public CON_SPEC(int tag, ASN1Object value, boolean implicitlyTagged) {
        this.tag = tag;
        this.value = value;
        this.implicit = implicitlyTagged;
    }

    /** A decoded tag: explicit when it holds one whole value; otherwise its contents as OCTET STRING or SEQUENCE. */
    CON_SPEC(ASN1TaggedObject t) {
        tag = t.getTagNo();
        implicit = !t.isExplicit();
        if (!implicit) {
            value = of(t.getExplicitBaseObject());
        } else if (t.getBaseObject().toASN1Primitive() instanceof ASN1Sequence) {
            value = of(ASN1Sequence.getInstance(t, false));
        } else {
            value = of(ASN1OctetString.getInstance(t, false));
        }
    }

    public int getTag() {
        return tag;
    }

    @Override
    public ASN getAsnType() {
        return ASN.CON_SPEC;
    }

    /** The tagged value, as ASN1Object. */
    @Override
    public Object getValue() {
        return value;
    }

    @Override
    ASN1Primitive toPrimitive() {
        return new DERTaggedObject(!implicit, tag, value.toPrimitive());
    }
}
