/*
 * Holds the body of a CMP error message: a status, an optional integer error code and optional
 * free-text lines. The object is either built from a status, with the code and text added later,
 * or decoded from an ASN.1 SEQUENCE. toASN1Object encodes it back and toMessageString summarizes
 * it. Both work only from the fields, so a decoded object is re-encoded from its parsed values
 * rather than returned as it was read.
 */
package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * The body of an error message (type 23).
 *
 * <pre>
 * ErrorMsgContent ::= SEQUENCE {
 *     pKIStatusInfo  PKIStatusInfo,
 *     errorCode      INTEGER OPTIONAL,
 *     errorDetails   PKIFreeText OPTIONAL }
 * </pre>
 */
public class ErrorMsgContent {

    private final PKIStatusInfo statusInfo;
    private BigInteger errorCode;
    private final List<String> errorDetails = new ArrayList<String>();

    public ErrorMsgContent(PKIStatusInfo statusInfo) {
        this.statusInfo = statusInfo;
    }

    /**
     * Only the first component is required. The optional components after it are told apart by
     * type, not position: a SEQUENCE is read as free text and anything else as the error code. A
     * second code replaces the first, and several text sequences are joined into one list.
     */
    public ErrorMsgContent(ASN1Object obj) throws CodingException {
        if (obj.countComponents() < 1) {
            throw new CodingException("ErrorMsgContent: pKIStatusInfo expected");
        }
        statusInfo = new PKIStatusInfo(obj.getComponentAt(0));
        for (int i = 1; i < obj.countComponents(); i++) {
            ASN1Object c = obj.getComponentAt(i);
            if (c instanceof SEQUENCE) {
                errorDetails.addAll(DerUtil.freeText(c));
            } else {
                errorCode = DerUtil.integer(c);
            }
        }
    }

    public void setErrorCode(BigInteger errorCode) {
        this.errorCode = errorCode;
    }

    public void addErrorDetails(String details) {
        errorDetails.add(details);
    }

    /** The status, error code and details, for messages. */
    public String toMessageString() {
        // Builds on the status summary and then adds only the parts that are present. For example,
        // code 5 with the detail "bad" gives "status = rejection, error code = 5, details =
        // [bad]", with the brackets coming from the List's toString.
        StringBuilder sb = new StringBuilder(statusInfo.toMessageString());
        if (errorCode != null) {
            sb.append(", error code = ").append(errorCode);
        }
        if (!errorDetails.isEmpty()) {
            sb.append(", details = ").append(errorDetails);
        }
        return sb.toString();
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(statusInfo.toASN1Object());
        // Absent fields are left out, and the code comes before the details, in the schema's
        // order.
        if (errorCode != null) {
            seq.addComponent(new INTEGER(errorCode));
        }
        if (!errorDetails.isEmpty()) {
            seq.addComponent(DerUtil.freeText(errorDetails));
        }
        return seq;
    }
}
