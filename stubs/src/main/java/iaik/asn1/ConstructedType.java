// Stand-in for the outside iaik library's iaik.asn1.ConstructedType: the components of a SEQUENCE or SET.
package iaik.asn1;

import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;

/** An ASN.1 value made of components. */
public abstract class ConstructedType extends ASN1Object {

    private final Vector<ASN1Object> components = new Vector<>();

    public void addComponent(ASN1Object component) {
        components.addElement(component);
    }

    @Override
    public int countComponents() {
        return components.size();
    }

    /** @throws ArrayIndexOutOfBoundsException when there is no component at that index */
    @Override
    public ASN1Object getComponentAt(int index) {
        return components.elementAt(index);
    }

    /** The components, as ASN1Object[]. */
    @Override
    public Object getValue() {
        return components.toArray(new ASN1Object[0]);
    }

    ASN1EncodableVector vector() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (ASN1Object c : components) v.add(c.toPrimitive());
        return v;
    }
}
