package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * Where the user's events are kept at the event server: the partition and the 1-based position
 * in the partition's event list.
 *
 * <pre>
 * EntrustEventIdentifier ::= SEQUENCE {
 *     eventPartition  INTEGER,
 *     eventPosition   INTEGER OPTIONAL }
 * </pre>
 */
public class EntrustEventIdentifier {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.5", "entrustEventIdentifier");

    private final BigInteger eventPartition;
    private BigInteger eventPosition;

    public EntrustEventIdentifier(BigInteger eventPartition) {
        this.eventPartition = eventPartition;
    }

    public EntrustEventIdentifier(ASN1Object obj) throws CodingException {
        if (obj.countComponents() < 1) {
            throw new CodingException("EntrustEventIdentifier: eventPartition expected");
        }
        eventPartition = DerUtil.integer(obj.getComponentAt(0));
        if (obj.countComponents() > 1) {
            eventPosition = DerUtil.integer(obj.getComponentAt(1));
        }
    }

    public BigInteger getEventPartition() {
        return eventPartition;
    }

    /** The position, or null. */
    public BigInteger getEventPosition() {
        return eventPosition;
    }

    public void setEventPosition(BigInteger eventPosition) {
        this.eventPosition = eventPosition;
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new INTEGER(eventPartition));
        if (eventPosition != null) {
            seq.addComponent(new INTEGER(eventPosition));
        }
        return seq;
    }
}
