// Stand-in for the outside iaik library's iaik.asn1.structures.GeneralNames (SEQUENCE OF GeneralName).
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Enumeration;
import java.util.Vector;

/** A list of general names. */
public class GeneralNames implements ASN1Type {

    private final Vector<GeneralName> names = new Vector<>();

    public GeneralNames() {
    }

    public GeneralNames(GeneralName name) {
        names.addElement(name);
    }

    public GeneralNames(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public void addName(GeneralName name) {
        names.addElement(name);
    }

    public Enumeration<GeneralName> getNames() {
        return names.elements();
    }

    /** The first name of the given type, or null. */
    public GeneralName getName(int type) {
        for (GeneralName n : names) {
            if (n.getType() == type) return n;
        }
        return null;
    }

    /** The names as text for a message, comma separated. */
    public String toMessageString() {
        StringBuilder sb = new StringBuilder();
        for (GeneralName n : names) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(n);
        }
        return sb.toString();
    }

    @Override
    public void decode(ASN1Object obj) throws CodingException {
        names.clear();
        for (int i = 0; i < obj.countComponents(); i++) names.addElement(new GeneralName(obj.getComponentAt(i)));
    }

    @Override
    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        for (GeneralName n : names) seq.addComponent(n.toASN1Object());
        return seq;
    }

    @Override
    public String toString() {
        return toMessageString();
    }
}
