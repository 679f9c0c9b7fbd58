package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

/**
 * Names the client application to the CA, a general information value of the request header.
 *
 * <pre>
 * EntrustApplicationIdentifier ::= SEQUENCE {
 *     applicationId    OCTET STRING,
 *     applicationName  UTF8String OPTIONAL }
 * </pre>
 */
public class EntrustApplicationIdentifier {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.7", "entrustApplicationIdentifier");

    private final byte[] applicationId;
    private String applicationName;

    public EntrustApplicationIdentifier(byte[] applicationId) {
        this.applicationId = applicationId;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new OCTET_STRING(applicationId));
        if (applicationName != null) {
            seq.addComponent(new UTF8String(applicationName));
        }
        return seq;
    }
}
