// Stand-in for the outside iaik library's iaik.asn1.structures.GeneralName (RFC 5280); hands on to BouncyCastle.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.security.Principal;


import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * A general name: its type (0 otherName ... 8 registeredID) and its value: a Name for directoryName, a String for
 * rfc822Name, dNSName and uniformResourceIdentifier, an ObjectID for registeredID, byte[] for iPAddress, the ASN1Object
 * otherwise.
 */
public class GeneralName implements ASN1Type {

    public static final int otherName = 0;
    public static final int rfc822Name = 1;
    public static final int dNSName = 2;
    public static final int x400Address = 3;
    public static final int directoryName = 4;
    public static final int ediPartyName = 5;
    public static final int uniformResourceIdentifier = 6;
    public static final int iPAddress = 7;
    public static final int registeredID = 8;

    private int type;
    private Object name;

    /** A general name; a directory name may be given as Name or as any Principal with an X.500 name. */
    public GeneralName(int type, Object name) {
        this.type = type;
        if (type == directoryName && name instanceof Principal && !(name instanceof Name)) {
            name = new Name(((Principal) name).getName());
        }
        this.name = name;
    }

    public GeneralName(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public int getType() {
        return type;
    }

    public Object getName() {
        return name;
    }

    @Override
    public void decode(ASN1Object obj) throws CodingException {
        try {
            org.bouncycastle.asn1.x509.GeneralName gn =
                org.bouncycastle.asn1.x509.GeneralName.getInstance(DerCoder.encode(obj));
            type = gn.getTagNo();
            switch (type) {
                case directoryName:
                    name = new Name(X500Name.getInstance(gn.getName()).getEncoded(ASN1Encoding.DER));
                    break;
                case rfc822Name:
                case dNSName:
                case uniformResourceIdentifier:
                    name = ((ASN1String) gn.getName()).getString();
                    break;
                case registeredID:
                    name = new ObjectID(((ASN1ObjectIdentifier) gn.getName()).getId());
                    break;
                case iPAddress:
                    name = ((ASN1OctetString) gn.getName()).getOctets();
                    break;
                default:
                    name = DerCoder.decode(gn.getName().toASN1Primitive().getEncoded(ASN1Encoding.DER));
            }
        } catch (IOException | RuntimeException e) {
            throw new CodingException("No GeneralName: " + e);
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        try {
            org.bouncycastle.asn1.x509.GeneralName gn;
            switch (type) {
                case directoryName:
                    gn = new org.bouncycastle.asn1.x509.GeneralName(X500Name.getInstance(((Name) name).getEncoded()));
                    break;
                case rfc822Name:
                case dNSName:
                case uniformResourceIdentifier:
                    gn = new org.bouncycastle.asn1.x509.GeneralName(type, name.toString());
                    break;
                case registeredID:
                    gn = new org.bouncycastle.asn1.x509.GeneralName(type, ((ObjectID) name).getID());
                    break;
                case iPAddress:
                    gn = new org.bouncycastle.asn1.x509.GeneralName(type,
                        new org.bouncycastle.asn1.DEROctetString((byte[]) name));
                    break;
                default:
                    gn = new org.bouncycastle.asn1.x509.GeneralName(type,
                        org.bouncycastle.asn1.ASN1Primitive.fromByteArray(DerCoder.encode((ASN1Object) name)));
            }
            return DerCoder.decode(gn.getEncoded(ASN1Encoding.DER));
        } catch (IOException | CodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GeneralName && ((GeneralName) o).type == type
            && java.util.Objects.deepEquals(((GeneralName) o).name, name);
    }

    @Override
    public int hashCode() {
        return type;
    }

    @Override
    public String toString() {
        return name instanceof byte[] ? org.bouncycastle.util.encoders.Hex.toHexString((byte[]) name) : String.valueOf(name);
    }
}
