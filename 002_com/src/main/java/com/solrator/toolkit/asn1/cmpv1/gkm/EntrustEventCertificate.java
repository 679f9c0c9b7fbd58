package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.attr.AttributeCertificate;

/**
 * The event certificate of a partition: an attribute certificate whose EntrustEventList attribute
 * holds the event indicators; an event status response value.
 */
public class EntrustEventCertificate {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.19", "entrustEventCertificate");

    private final AttributeCertificate cert;

    public EntrustEventCertificate(ASN1Object obj) throws CodingException {
        cert = new AttributeCertificate(obj);
    }

    public AttributeCertificate getEventCertificate() {
        return cert;
    }
}
