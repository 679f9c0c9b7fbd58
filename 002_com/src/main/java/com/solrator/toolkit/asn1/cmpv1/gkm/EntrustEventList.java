package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * The event indicators of a partition, two 4-bit entries per byte (the odd position in the high
 * nibble); the attribute of an event certificate.
 *
 * <pre>
 * EntrustEventList ::= OCTET STRING
 * </pre>
 */
public class EntrustEventList {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.20", "entrustEventList");

    private final byte[] events;

    public EntrustEventList(ASN1Object obj) throws CodingException {
        events = DerUtil.octets(obj);
    }

    public byte[] getEventList() {
        return events;
    }
}
