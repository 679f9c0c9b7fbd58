// Stand-in for the outside iaik library's iaik.asn1.structures.PolicyInformation (RFC 5280).
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/** A certificate policy: its OID and, kept as they are, its qualifiers. */
public class PolicyInformation implements ASN1Type {

    private ObjectID policyIdentifier;
    private ASN1Object qualifiers;

    public PolicyInformation(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public ObjectID getPolicyIdentifier() {
        return policyIdentifier;
    }

    @Override
    public void decode(ASN1Object obj) throws CodingException {
        try {
            policyIdentifier = (ObjectID) obj.getComponentAt(0);
            qualifiers = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
        } catch (RuntimeException e) {
            throw new CodingException("No PolicyInformation: " + e);
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(policyIdentifier);
        if (qualifiers != null) seq.addComponent(qualifiers);
        return seq;
    }

    @Override
    public String toString() {
        return String.valueOf(policyIdentifier);
    }
}
