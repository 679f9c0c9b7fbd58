package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/** The request control giving the reason of a key management request; its value is an EntrustEventReason. */
public class EntrustReqReason {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.3", "entrustReqReason");

    private final EntrustEventReason reason;

    public EntrustReqReason(EntrustEventReason reason) {
        this.reason = reason;
    }

    public ASN1Object toASN1Object() {
        return reason.toASN1Object();
    }
}
