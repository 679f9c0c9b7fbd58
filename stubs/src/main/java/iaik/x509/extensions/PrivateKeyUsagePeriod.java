// Stand-in for the outside iaik library's iaik.x509.extensions.PrivateKeyUsagePeriod; hands on to BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;

/** The period in which the private key may be used; either end may be absent (null). */
public class PrivateKeyUsagePeriod extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.16", "PrivateKeyUsagePeriod");

    private ASN1Object value;
    private Date notBefore;
    private Date notAfter;

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    @Override
    public void init(ASN1Object value) throws X509ExtensionException {
        this.value = value;
        org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod p =
            org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod.getInstance(BcExtension.der(value));
        try {
            notBefore = date(p.getNotBefore());
            notAfter = date(p.getNotAfter());
        } catch (ParseException e) {
            throw new X509ExtensionException(e.getMessage());
        }
    }

    private static Date date(ASN1GeneralizedTime t) throws ParseException {
        return t == null ? null : t.getDate();
    }

    @Override
    public ASN1Object toASN1Object() {
        // Returns the object last given to init, or null before init; iaik's class instead encodes
        // the notBefore and notAfter it holds.
        return value;
    }
}
