package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

/**
 * The client settings the CA sets for its users (the ClientSettings SEQUENCE of main policy and
 * client settings policy), a general message response value.
 */
public class EntrustClientInfo {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.14", "entrustClientInfo");

    private final byte[] clientInfo;

    public EntrustClientInfo(ASN1Object obj) {
        clientInfo = DerCoder.encode(obj);
    }

    /** The DER encoding of the client settings. */
    public byte[] getEntrustClientInfo() {
        return clientInfo;
    }
}
