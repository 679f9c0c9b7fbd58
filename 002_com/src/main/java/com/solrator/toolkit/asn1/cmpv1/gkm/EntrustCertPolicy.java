package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

/**
 * The user's certificate type policy (its certificate definitions and their settings), a general
 * message response value read by EntrustCertTypeSettings.
 */
public class EntrustCertPolicy {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.13", "entrustCertPolicy");

    private final byte[] policy;

    public EntrustCertPolicy(ASN1Object obj) {
        policy = DerCoder.encode(obj);
    }

    /** The DER encoding of the policy. */
    public byte[] getCertPolicy() {
        return policy;
    }
}
