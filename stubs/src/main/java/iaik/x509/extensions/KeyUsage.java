// Stand-in for the outside iaik library's iaik.x509.extensions.KeyUsage (RFC 5280 key usage extension).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/** Key usage as a mask: bit n of the X.509 BIT STRING is 1 &lt;&lt; n (digitalSignature = 1, nonRepudiation = 2, ...). */
public class KeyUsage extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.15", "KeyUsage");

    public static final int digitalSignature = 1;
    public static final int nonRepudiation = 2;
    public static final int keyEncipherment = 4;
    public static final int dataEncipherment = 8;
    public static final int keyAgreement = 16;
    public static final int keyCertSign = 32;
    public static final int cRLSign = 64;
    public static final int encipherOnly = 128;
    public static final int decipherOnly = 256;

    private static final String[] NAMES = {"digitalSignature", "nonRepudiation", "keyEncipherment",
        "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};

    private int usage;

    public KeyUsage() {
    }

    public KeyUsage(int usage) {
        this.usage = usage;
    }

    /** The usage mask. */
    public int get() {
        return usage;
    }

    /** Whether all bits of the given mask are set. */
    public boolean isSet(int mask) {
        return (usage & mask) == mask;
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object value) throws X509ExtensionException {
        if (!(value instanceof BIT_STRING)) throw new X509ExtensionException("KeyUsage must be a BIT STRING");
        byte[] b = (byte[]) value.getValue();
        usage = 0;
        for (int n = 0; n < b.length * 8 && n < 16; n++) {
            if ((b[n / 8] & (0x80 >>> (n % 8))) != 0) usage |= 1 << n;
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        int len = 32 - Integer.numberOfLeadingZeros(usage);
        boolean[] bits = new boolean[len];
        for (int n = 0; n < len; n++) bits[n] = (usage & (1 << n)) != 0;
        return new BIT_STRING(bits);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < NAMES.length; n++) {
            if ((usage & (1 << n)) != 0) sb.append(sb.length() > 0 ? ", " : "").append(NAMES[n]);
        }
        return sb.toString();
    }
}
