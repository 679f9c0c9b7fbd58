// Stand-in for the outside iaik library's iaik.x509.ocsp.extensions.Nonce (RFC 6960 nonce extension).
package iaik.x509.ocsp.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

/** The OCSP nonce: an OCTET STRING binding a response to its request. */
public class Nonce extends V3Extension {

    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.48.1.2", "Nonce");

    private byte[] value;

    public Nonce() {
    }

    public Nonce(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object obj) {
        value = (byte[]) ((OCTET_STRING) obj).getValue();
    }

    @Override
    public ASN1Object toASN1Object() {
        return new OCTET_STRING(value);
    }
}
