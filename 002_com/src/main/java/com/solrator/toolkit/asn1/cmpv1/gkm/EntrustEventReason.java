/*
 * Maps the wire integers of EntrustEventReason to a fixed set of nine shared instances, decoding
 * by array index and encoding back through the value each instance carries; toString gives a
 * readable name for messages.
 */
package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

/**
 * Why a certificate is to be updated: the reason of an event and of a key management request.
 *
 * <pre>
 * EntrustEventReason ::= ENUMERATED { other (0), expired (1), nearExpired (2), revoked (3),
 *     forceUpdate (4), dnChange (5), typeChange (6), newCertDefn (7), defnUpdate (8) }
 * </pre>
 */
public final class EntrustEventReason {

    public static final EntrustEventReason other = new EntrustEventReason(0, "other");
    public static final EntrustEventReason expired = new EntrustEventReason(1, "expired");
    public static final EntrustEventReason nearExpired = new EntrustEventReason(2, "near expiry");
    public static final EntrustEventReason revoked = new EntrustEventReason(3, "revoked");
    public static final EntrustEventReason forceUpdate = new EntrustEventReason(4, "forced update");
    public static final EntrustEventReason dnChange = new EntrustEventReason(5, "DN change");
    public static final EntrustEventReason typeChange = new EntrustEventReason(6, "certificate type change");
    public static final EntrustEventReason newCertDefn = new EntrustEventReason(7, "new certificate definition");
    public static final EntrustEventReason defnUpdate = new EntrustEventReason(8, "certificate definition update");

    /**
     * Must stay below the constants, which static initialization fills first, and keep their
     * order, since decode uses the array index as the ENUMERATED value.
     */
    private static final EntrustEventReason[] REASONS =
        {other, expired, nearExpired, revoked, forceUpdate, dnChange, typeChange, newCertDefn, defnUpdate};

    private final int value;
    private final String name;

    /**
     * Private, so the nine constants are the only instances and the results of decode can be
     * compared with ==.
     */
    private EntrustEventReason(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Reads the INTEGER and returns the instance at that index, so 3 yields revoked, while -1 or 9
     * throws.
     */
    public static EntrustEventReason decode(ASN1Object obj) throws CodingException {
        int v = DerUtil.integer(obj).intValue();
        if (v < 0 || v >= REASONS.length) {
            throw new CodingException("Unknown event reason " + v);
        }
        return REASONS[v];
    }

    public ASN1Object toASN1Object() {
        return DerUtil.enumerated(value);
    }

    @Override
    public String toString() {
        return name;
    }
}
