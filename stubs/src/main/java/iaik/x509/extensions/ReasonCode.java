// Stand-in for the outside iaik library's iaik.x509.extensions.ReasonCode (RFC 5280 CRL reason).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.x509.CRLReason;

/** The reason a certificate was revoked (0 unspecified ... 10 aACompromise). */
public class ReasonCode extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.21", "ReasonCode");

    private static final String[] NAMES = {"unspecified", "keyCompromise", "cACompromise", "affiliationChanged",
        "superseded", "cessationOfOperation", "certificateHold", "unknown", "removeFromCRL", "privilegeWithdrawn",
        "aACompromise"};

    private int reason;

    public ReasonCode() {
    }

    public ReasonCode(int reason) {
        this.reason = reason;
    }

    public int get() {
        return reason;
    }

    public String getReasonCodeName() {
        return reason >= 0 && reason < NAMES.length ? NAMES[reason] : "unknown (" + reason + ")";
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public void init(ASN1Object value) {
        reason = CRLReason.getInstance(BcExtension.der(value)).getValue().intValue();
    }

    @Override
    public ASN1Object toASN1Object() {
        return BcExtension.value(CRLReason.lookup(reason));
    }

    @Override
    public String toString() {
        return getReasonCodeName();
    }
}
