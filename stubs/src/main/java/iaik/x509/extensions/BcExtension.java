// Part of the stand-in for the outside iaik library's iaik.x509.extensions: moves extension values between the
// iaik.asn1 form and BouncyCastle's.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;

final class BcExtension {

    private BcExtension() {
    }

    /** The access locations of one method in an AuthorityInfoAccess or SubjectInfoAccess value, or null. */
    static GeneralNames locations(ASN1Object value, ObjectID method) {
        GeneralNames names = new GeneralNames();
        for (int i = 0; i < value.countComponents(); i++) {
            ASN1Object description = value.getComponentAt(i);
            if (method.equals(description.getComponentAt(0))) {
                try {
                    names.addName(new GeneralName(description.getComponentAt(1)));
                } catch (CodingException e) {
                    // a location that does not decode is left out
                }
            }
        }
        return names.getNames().hasMoreElements() ? names : null;
    }

    static byte[] der(ASN1Object value) {
        return DerCoder.encode(value);
    }

    static ASN1Object value(ASN1Encodable bc) {
        try {
            return DerCoder.decode(bc.toASN1Primitive().getEncoded(ASN1Encoding.DER));
        } catch (IOException | CodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
