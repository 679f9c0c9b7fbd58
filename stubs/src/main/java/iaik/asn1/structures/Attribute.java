// Stand-in for the outside iaik library's iaik.asn1.structures.Attribute (X.501 Attribute: type and SET of values).
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;

/** An attribute: its type and values. */
public class Attribute implements ASN1Type {

    private ObjectID type;
    private ASN1Object[] values;

    public Attribute(ObjectID type, ASN1Object[] values) {
        this.type = type;
        this.values = values;
    }

    public Attribute(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public ObjectID getType() {
        return type;
    }

    public ASN1Object[] getValue() {
        return values;
    }

    @Override
    public void decode(ASN1Object obj) throws CodingException {
        try {
            type = (ObjectID) obj.getComponentAt(0);
            ASN1Object set = obj.getComponentAt(1);
            values = new ASN1Object[set.countComponents()];
            for (int i = 0; i < values.length; i++) values[i] = set.getComponentAt(i);
        } catch (RuntimeException e) {
            throw new CodingException("No Attribute: " + e);
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(type);
        SET set = new SET();
        for (ASN1Object v : values) set.addComponent(v);
        seq.addComponent(set);
        return seq;
    }

    @Override
    public String toString() {
        return type + ": " + values.length + " value(s)";
    }
}
