// Stand-in for the outside iaik library's iaik.x509.ocsp.extensions.AcceptableResponses (RFC 6960).
package iaik.x509.ocsp.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;

/** The response types the client accepts. */
public class AcceptableResponses extends V3Extension {

    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.48.1.4", "AcceptableResponses");

    private ObjectID[] types = new ObjectID[0];

    public void setAcceptableResponseTypes(ObjectID[] types) {
        this.types = types;
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object value) {
        types = new ObjectID[value.countComponents()];
        for (int i = 0; i < types.length; i++) types[i] = (ObjectID) value.getComponentAt(i);
    }

    @Override
    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        for (ObjectID t : types) seq.addComponent(t);
        return seq;
    }
}
