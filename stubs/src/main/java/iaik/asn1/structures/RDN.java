// Stand-in for the outside iaik library's iaik.asn1.structures.RDN; hands on to BouncyCastle.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

/** A relative distinguished name: one or more attribute type and value pairs. */
public class RDN implements ASN1Type {

    org.bouncycastle.asn1.x500.RDN rdn;

    RDN(org.bouncycastle.asn1.x500.RDN rdn) {
        this.rdn = rdn;
    }

    public RDN(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    @Override
    public void decode(ASN1Object obj) throws CodingException {
        try {
            rdn = org.bouncycastle.asn1.x500.RDN.getInstance(DerCoder.encode(obj));
        } catch (RuntimeException e) {
            throw new CodingException("No RDN: " + e);
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        try {
            return DerCoder.decode(rdn.getEncoded(ASN1Encoding.DER));
        } catch (IOException | CodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value of the pair with the given type in this RDN, or null. */
    String getValue(String oid) {
        for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
            if (atv.getType().getId().equals(oid)) return atv.getValue().toString();
        }
        return null;
    }

    @Override
    public String toString() {
        return BCStyle.INSTANCE.toString(new X500Name(new org.bouncycastle.asn1.x500.RDN[] {rdn}));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RDN && ((RDN) o).rdn.equals(rdn);
    }

    @Override
    public int hashCode() {
        return rdn.hashCode();
    }
}
