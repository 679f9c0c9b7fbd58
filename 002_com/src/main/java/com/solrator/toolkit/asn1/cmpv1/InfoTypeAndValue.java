package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * One entry of general information in a PKIHeader or a general message body.
 *
 * <pre>
 * InfoTypeAndValue ::= SEQUENCE {
 *     infoType   OBJECT IDENTIFIER,
 *     infoValue  ANY DEFINED BY infoType OPTIONAL }
 * </pre>
 */
public class InfoTypeAndValue {

    private final ObjectID type;
    private final ASN1Object value;

    /** An entry without a value: a request for the information of that type. */
    public InfoTypeAndValue(ObjectID type) {
        this(type, null);
    }

    public InfoTypeAndValue(ObjectID type, ASN1Object value) {
        this.type = type;
        this.value = value;
    }

    public InfoTypeAndValue(ASN1Object obj) throws CodingException {
        if (obj.countComponents() < 1 || !(obj.getComponentAt(0) instanceof ObjectID)) {
            throw new CodingException("InfoTypeAndValue: infoType expected");
        }
        type = (ObjectID) obj.getComponentAt(0);
        value = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
    }

    public ObjectID getType() {
        return type;
    }

    /** The value, or null when absent. */
    public ASN1Object getValue() {
        return value;
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(type);
        if (value != null) {
            seq.addComponent(value);
        }
        return seq;
    }

    static InfoTypeAndValue[] decodeAll(ASN1Object seq) throws CodingException {
        InfoTypeAndValue[] infos = new InfoTypeAndValue[seq.countComponents()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = new InfoTypeAndValue(seq.getComponentAt(i));
        }
        return infos;
    }

    static SEQUENCE encodeAll(InfoTypeAndValue[] infos) {
        SEQUENCE seq = new SEQUENCE();
        for (InfoTypeAndValue info : infos) {
            seq.addComponent(info.toASN1Object());
        }
        return seq;
    }
}
