/*
 * Holds a request status, with optional status text and failure bits. It is decoded from an ASN.1
 * SEQUENCE or built from a status number, and can be encoded back. toMessageString turns the
 * status number and each set failure bit into names where the tables have one.
 */
package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.util.ArrayList;
import java.util.List;

/**
 * The status of a request.
 *
 * <pre>
 * PKIStatusInfo ::= SEQUENCE {
 *     status        PKIStatus,            -- INTEGER: 0 granted ... 6 keyUpdateWarning
 *     statusString  PKIFreeText OPTIONAL,
 *     failInfo      PKIFailureInfo OPTIONAL }  -- BIT STRING
 * </pre>
 */
public class PKIStatusInfo {

    /**
     * Indexed by the PKIStatus value, 0 to 6.
     */
    private static final String[] STATUS_NAMES = {"granted", "grantedWithMods", "rejection", "waiting",
        "revocationWarning", "revocationNotification", "keyUpdateWarning"};

    /**
     * Indexed by bit number, where bit 0 is the most significant bit of the first byte.
     */
    private static final String[] FAILURE_NAMES = {"badAlg", "badMessageCheck", "badRequest", "badTime",
        "badCertId", "badDataFormat", "wrongAuthority", "incorrectData", "missingTimeStamp", "badPOP"};

    private final int status;
    private final List<String> statusString = new ArrayList<String>();
    private byte[] failInfo;

    public PKIStatusInfo(int status) {
        this.status = status;
    }

    public PKIStatusInfo(ASN1Object obj) throws CodingException {
        if (obj.countComponents() < 1) {
            throw new CodingException("PKIStatusInfo: status expected");
        }
        status = DerUtil.integer(obj.getComponentAt(0)).intValue();
        for (int i = 1; i < obj.countComponents(); i++) {
            ASN1Object c = obj.getComponentAt(i);
            // As in the error body, the optional components are told apart by type: a SEQUENCE is
            // the text and anything else is the failure bits.
            if (c instanceof SEQUENCE) {
                statusString.addAll(DerUtil.freeText(c));
            } else {
                failInfo = DerUtil.bits(c);
            }
        }
    }

    public int getStatus() {
        return status;
    }

    /** The status, its text and the failure reasons, for messages. */
    public String toMessageString() {
        StringBuilder sb = new StringBuilder("status = ");
        // A status outside the table is printed as its number, so 9 gives "status = 9".
        sb.append(status >= 0 && status < STATUS_NAMES.length ? STATUS_NAMES[status] : String.valueOf(status));
        if (!statusString.isEmpty()) {
            sb.append(", text = ").append(statusString);
        }
        if (failInfo != null) {
            sb.append(", failure =");
            // Walks every bit from the high bit of each byte downward. For example, failInfo
            // {0x50} is 01010000, so bits 1 and 3 are set and the output is "failure =
            // badMessageCheck badTime". Set bits with no name, such as bit 12, are printed as
            // numbers.
            for (int bit = 0; bit < failInfo.length * 8; bit++) {
                if ((failInfo[bit / 8] & (0x80 >>> (bit % 8))) != 0) {
                    sb.append(' ').append(bit < FAILURE_NAMES.length ? FAILURE_NAMES[bit] : String.valueOf(bit));
                }
            }
        }
        return sb.toString();
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new INTEGER(status));
        if (!statusString.isEmpty()) {
            seq.addComponent(DerUtil.freeText(statusString));
        }
        if (failInfo != null) {
            // Written with zero unused bits, so every bit of the stored bytes, including trailing
            // clear ones, is encoded.
            seq.addComponent(new BIT_STRING(failInfo, 0));
        }
        return seq;
    }
}
