// Stand-in for the outside iaik library's iaik.asn1.ASN1Object; encoding hands on to BouncyCastle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTF8String;

/** An ASN.1 value. Constructed types (SEQUENCE, SET) hold components. */
public abstract class ASN1Object {

    public abstract ASN getAsnType();

    public abstract Object getValue();

    public boolean isA(ASN type) {
        return getAsnType().equals(type);
    }

    public int countComponents() {
        return 0;
    }

    public ASN1Object getComponentAt(int index) {
        throw new ArrayIndexOutOfBoundsException(index);
    }

    /** The BouncyCastle form of this value. */
    abstract ASN1Primitive toPrimitive();

    /** Builds the value of this package for a BouncyCastle ASN.1 object. */
    static ASN1Object of(ASN1Encodable enc) {
        ASN1Primitive p = enc.toASN1Primitive();
        if (p instanceof ASN1Sequence) {
            SEQUENCE s = new SEQUENCE();
            for (ASN1Encodable e : (ASN1Sequence) p) s.addComponent(of(e));
            return s;
        }
        if (p instanceof ASN1Set) {
            SET s = new SET();
            for (ASN1Encodable e : (ASN1Set) p) s.addComponent(of(e));
            return s;
        }
        if (p instanceof ASN1Integer) return new INTEGER(((ASN1Integer) p).getValue());
        if (p instanceof ASN1ObjectIdentifier) return new ObjectID(((ASN1ObjectIdentifier) p).getId());
        if (p instanceof ASN1OctetString) return new OCTET_STRING(((ASN1OctetString) p).getOctets());
        if (p instanceof ASN1Null) return new NULL();
        if (p instanceof ASN1BitString) {
            ASN1BitString b = (ASN1BitString) p;
            return new BIT_STRING(b.getBytes(), b.getPadBits());
        }
        if (p instanceof ASN1UTF8String) return new UTF8String(((ASN1UTF8String) p).getString());
        if (p instanceof ASN1IA5String) return new IA5String(((ASN1IA5String) p).getString());
        if (p instanceof ASN1TaggedObject) return new CON_SPEC((ASN1TaggedObject) p);
        return new Other(p);
    }

    @Override
    public String toString() {
        return getAsnType().getName() + ": " + getValue();
    }

    /** Any other universal type, kept in its BouncyCastle form. */
    static final class Other extends ASN1Object {
        private final ASN1Primitive p;

        Other(ASN1Primitive p) {
            this.p = p;
        }

        @Override
        public ASN getAsnType() {
            try {
                return new ASN(p.getEncoded()[0] & 0x1f, p.getClass().getSimpleName());
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Object getValue() {
            return p.toString();
        }

        @Override
        ASN1Primitive toPrimitive() {
            return p;
        }
    }
}
