// Stand-in for the outside iaik library's iaik.x509.V3Extension: an X.509 v3 extension and its value.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/** An X.509 v3 extension. Subclasses decode and encode the extension value (the contents of extnValue). */
public abstract class V3Extension {

    private boolean critical;

    public abstract ObjectID getObjectID();

    /** Reads the extension value. */
    public abstract void init(ASN1Object value) throws X509ExtensionException;

    /** The extension value. */
    public abstract ASN1Object toASN1Object() throws X509ExtensionException;

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    @Override
    public String toString() {
        return getObjectID() + (critical ? " (critical)" : "");
    }
}
