// Part of the stand-in for the outside iaik library: an RFC 5280 AlgorithmIdentifier as read from a certificate,
// for the stand-in members that hand one out (the toolkit's AlgorithmID is built from its OID and parameter).
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/** An algorithm OID and its optional parameter. */
public class AlgorithmIdentifier implements ASN1Type {

    private ObjectID algorithm;
    private ASN1Object parameter;

    public AlgorithmIdentifier(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public ObjectID getAlgorithm() {
        return algorithm;
    }

    /** The parameter, or null if absent. */
    public ASN1Object getParameter() {
        return parameter;
    }

    @Override
    public void decode(ASN1Object obj) throws CodingException {
        try {
            algorithm = (ObjectID) obj.getComponentAt(0);
            parameter = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
        } catch (RuntimeException e) {
            throw new CodingException("No AlgorithmIdentifier: " + e);
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(algorithm);
        if (parameter != null) seq.addComponent(parameter);
        return seq;
    }

    @Override
    public String toString() {
        return String.valueOf(algorithm);
    }
}
