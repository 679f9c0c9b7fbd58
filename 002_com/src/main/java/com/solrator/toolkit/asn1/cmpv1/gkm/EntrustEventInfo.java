package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;

import java.math.BigInteger;
import java.util.Date;

/**
 * What the CA reports about the user's latest event, a general message response value.
 *
 * <pre>
 * EntrustEventInfo ::= SEQUENCE {
 *     state            EntrustState,
 *     eventIndicator   INTEGER,                  -- changes when an event needs the client
 *     eventReason      [0] EntrustEventReason OPTIONAL,
 *     eventTime        [1] GeneralizedTime OPTIONAL,
 *     csSyncNumber     [2] INTEGER OPTIONAL,     -- certificate store synchronization count
 *     rolloverAllowed  [3] BOOLEAN OPTIONAL,
 *     newCAName        [4] SEQUENCE OF GeneralName OPTIONAL }  -- where an exported user went
 * </pre>
 * The tags are EXPLICIT.
 */
public class EntrustEventInfo {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.4", "entrustEventInfo");

    private final EntrustState state;
    private final BigInteger eventIndicator;
    private EntrustEventReason eventReason;
    private Date eventTime;
    private BigInteger csSyncNumber;
    private Boolean rolloverAllowed;
    private GeneralName[] newCAName;

    public EntrustEventInfo(ASN1Object obj) throws CodingException {
        if (obj.countComponents() < 2) {
            throw new CodingException("EntrustEventInfo: state and eventIndicator expected");
        }
        state = EntrustState.valueOf(DerUtil.integer(obj.getComponentAt(0)).intValue());
        eventIndicator = DerUtil.integer(obj.getComponentAt(1));
        for (int i = 2; i < obj.countComponents(); i++) {
            ASN1Object c = obj.getComponentAt(i);
            ASN1Object v = DerUtil.untag(c);
            switch (DerUtil.tagOf(c)) {
                case 0: eventReason = EntrustEventReason.decode(v); break;
                case 1: eventTime = DerUtil.date(v); break;
                case 2: csSyncNumber = DerUtil.integer(v); break;
                case 3: rolloverAllowed = Boolean.valueOf(DerUtil.booleanValue(v)); break;
                case 4:
                    newCAName = new GeneralName[v.countComponents()];
                    for (int j = 0; j < newCAName.length; j++) {
                        newCAName[j] = new GeneralName(v.getComponentAt(j));
                    }
                    break;
                default: throw new CodingException("EntrustEventInfo: unknown field");
            }
        }
    }

    public EntrustState getState() {
        return state;
    }

    public BigInteger getEventIndicator() {
        return eventIndicator;
    }

    /** The reason of the event, or null. */
    public EntrustEventReason getEventReason() {
        return eventReason;
    }

    /** The time of the event, or null. */
    public Date getEventTime() {
        return eventTime;
    }

    /** The certificate store synchronization number, or null. */
    public BigInteger getCsSyncNumber() {
        return csSyncNumber;
    }

    /** Whether key rollover is allowed, or null when the CA does not say. */
    public Boolean getRolloverAllowed() {
        return rolloverAllowed;
    }

    /** The names of the CA an exported user went to, or null. */
    public GeneralName[] getNewCAName() {
        return newCAName;
    }
}
