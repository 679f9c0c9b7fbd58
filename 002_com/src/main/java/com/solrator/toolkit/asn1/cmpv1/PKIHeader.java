/*
 * Holds a CMP header, which is either decoded from an ASN.1 SEQUENCE or built from a sender and
 * recipient and then filled in through setters. The decoded field keeps the object the header was
 * read from. While that field is set, toASN1Object returns that object unchanged. Each setter and
 * addGeneralInfo clears it, so the next encoding is rebuilt from the fields. The optional fields
 * use EXPLICIT tags 0 to 8, and the tag numbers in the decode switch match those in toASN1Object
 * one to one.
 */
package com.solrator.toolkit.asn1.cmpv1;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The header of a PKIX-CMP message (version 1, cmp1999).
 *
 * <pre>
 * PKIHeader ::= SEQUENCE {
 *     pvno           INTEGER,
 *     sender         GeneralName,
 *     recipient      GeneralName,
 *     messageTime    [0] GeneralizedTime OPTIONAL,
 *     protectionAlg  [1] AlgorithmIdentifier OPTIONAL,
 *     senderKID      [2] KeyIdentifier OPTIONAL,
 *     recipKID       [3] KeyIdentifier OPTIONAL,
 *     transactionID  [4] OCTET STRING OPTIONAL,
 *     senderNonce    [5] OCTET STRING OPTIONAL,
 *     recipNonce     [6] OCTET STRING OPTIONAL,
 *     freeText       [7] PKIFreeText OPTIONAL,
 *     generalInfo    [8] SEQUENCE OF InfoTypeAndValue OPTIONAL }
 * </pre>
 * The tags are EXPLICIT. A decoded header encodes to the bytes it was read from until one of its
 * fields is set, so a protection computed by the sender can be checked.
 */
public class PKIHeader {

    /**
     * Defaults to 1 for built headers; decoding replaces it with the value that was read.
     */
    private int pvno = 1;
    private final GeneralName sender;
    private final GeneralName recipient;
    private Date messageTime;
    private AlgorithmID protectionAlg;
    private byte[] senderKID;
    private byte[] recipKID;
    private byte[] transactionID;
    private byte[] senderNonce;
    private byte[] recipNonce;
    private String[] freeText;
    /**
     * May hold several entries of the same type; the entries keep their decoded order, followed by
     * any that are added.
     */
    private final List<InfoTypeAndValue> generalInfo = new ArrayList<InfoTypeAndValue>();

    /** The form this header was decoded from; dropped when a field is set. */
    private ASN1Object decoded;

    public PKIHeader(GeneralName sender, GeneralName recipient) {
        this.sender = sender;
        this.recipient = recipient;
    }

    public PKIHeader(ASN1Object obj) throws CodingException {
        // pvno, sender and recipient are required and must come first, in that order.
        if (obj.countComponents() < 3) {
            throw new CodingException("PKIHeader: pvno, sender and recipient expected");
        }
        pvno = DerUtil.integer(obj.getComponentAt(0)).intValue();
        sender = new GeneralName(obj.getComponentAt(1));
        recipient = new GeneralName(obj.getComponentAt(2));
        // Optional fields are identified by their tag, not their position, so any order is
        // accepted. A repeated tag overwrites the earlier value, except tag 8, which appends. Any
        // other tag rejects the whole header.
        for (int i = 3; i < obj.countComponents(); i++) {
            ASN1Object c = obj.getComponentAt(i);
            ASN1Object v = DerUtil.untag(c);
            switch (DerUtil.tagOf(c)) {
                case 0: messageTime = DerUtil.date(v); break;
                case 1: protectionAlg = DerUtil.algorithm(v); break;
                case 2: senderKID = DerUtil.octets(v); break;
                case 3: recipKID = DerUtil.octets(v); break;
                case 4: transactionID = DerUtil.octets(v); break;
                case 5: senderNonce = DerUtil.octets(v); break;
                case 6: recipNonce = DerUtil.octets(v); break;
                case 7: freeText = DerUtil.freeText(v).toArray(new String[0]); break;
                case 8: generalInfo.addAll(Arrays.asList(InfoTypeAndValue.decodeAll(v))); break;
                default: throw new CodingException("PKIHeader: unknown field [" + DerUtil.tagOf(c) + "]");
            }
        }
        // Set only after every field has parsed, so a header that fails to decode throws before
        // any encoding is kept.
        decoded = obj;
    }

    public int getPvno() {
        return pvno;
    }

    public GeneralName getSender() {
        return sender;
    }

    public GeneralName getRecipient() {
        return recipient;
    }

    public Date getMessageTime() {
        return messageTime;
    }

    public void setMessageTime(Date messageTime) {
        this.messageTime = messageTime;
        // Clearing the kept encoding makes the next toASN1Object rebuild from the fields, so the
        // new value appears in the output.
        decoded = null;
    }

    public AlgorithmID getProtectionAlg() {
        return protectionAlg;
    }

    public void setProtectionAlg(AlgorithmID protectionAlg) {
        this.protectionAlg = protectionAlg;
        decoded = null;
    }

    public byte[] getSenderKID() {
        return senderKID;
    }

    public void setSenderKID(byte[] senderKID) {
        this.senderKID = senderKID;
        decoded = null;
    }

    public byte[] getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(byte[] transactionID) {
        this.transactionID = transactionID;
        decoded = null;
    }

    public byte[] getSenderNonce() {
        return senderNonce;
    }

    public void setSenderNonce(byte[] senderNonce) {
        this.senderNonce = senderNonce;
        decoded = null;
    }

    public byte[] getRecipNonce() {
        return recipNonce;
    }

    public void setRecipNonce(byte[] recipNonce) {
        this.recipNonce = recipNonce;
        decoded = null;
    }

    public void setFreeText(String[] freeText) {
        this.freeText = freeText;
        decoded = null;
    }

    public void addGeneralInfo(InfoTypeAndValue info) {
        generalInfo.add(info);
        decoded = null;
    }

    /** The first general information entry of the given type, or null. */
    public InfoTypeAndValue getGeneralInfo(ObjectID type) {
        // A linear search in list order that returns the first entry whose type matches; equal
        // types later in the list are never returned.
        for (InfoTypeAndValue info : generalInfo) {
            if (info.getType().equals(type)) {
                return info;
            }
        }
        return null;
    }

    public ASN1Object toASN1Object() {
        // Returning the exact object that was read reproduces the bytes over which the sender
        // computed its protection. Re-encoding could produce different bytes.
        if (decoded != null) {
            return decoded;
        }
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new INTEGER(pvno));
        seq.addComponent(sender.toASN1Object());
        seq.addComponent(recipient.toASN1Object());
        // Fields are appended in tag order 0 to 8, matching the schema.
        if (messageTime != null) {
            seq.addComponent(DerUtil.tag(0, DerUtil.time(messageTime)));
        }
        if (protectionAlg != null) {
            seq.addComponent(DerUtil.tag(1, protectionAlg.toASN1Object()));
        }
        addOctets(seq, 2, senderKID);
        addOctets(seq, 3, recipKID);
        addOctets(seq, 4, transactionID);
        addOctets(seq, 5, senderNonce);
        addOctets(seq, 6, recipNonce);
        if (freeText != null) {
            seq.addComponent(DerUtil.tag(7, DerUtil.freeText(Arrays.asList(freeText))));
        }
        // An empty list writes no [8] field at all.
        if (!generalInfo.isEmpty()) {
            seq.addComponent(DerUtil.tag(8, InfoTypeAndValue.encodeAll(generalInfo.toArray(new InfoTypeAndValue[0]))));
        }
        return seq;
    }

    /**
     * A null array leaves the field out, while an empty array still writes an empty OCTET STRING
     * under the tag.
     */
    private static void addOctets(SEQUENCE seq, int tag, byte[] value) {
        if (value != null) {
            seq.addComponent(DerUtil.tag(tag, new OCTET_STRING(value)));
        }
    }
}
