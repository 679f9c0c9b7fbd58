/*
 * Keeps one request entry as an OID and an undecoded value, built from parts or parsed from a
 * two-element SEQUENCE, and writes it back in the same type-then-value order.
 */
package com.solrator.toolkit.asn1.crmf;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * A registration control or information entry of a certificate request.
 *
 * <pre>
 * AttributeTypeAndValue ::= SEQUENCE {
 *     type   OBJECT IDENTIFIER,
 *     value  ANY DEFINED BY type }
 * </pre>
 */
public class AttributeTypeAndValue {

    private final ObjectID type;
    private final ASN1Object value;

    public AttributeTypeAndValue(ObjectID type, ASN1Object value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Anything but exactly two components with an OID first is rejected; the value is kept as it
     * is, for the caller to interpret by its type.
     */
    public AttributeTypeAndValue(ASN1Object obj) throws CodingException {
        if (obj.countComponents() != 2 || !(obj.getComponentAt(0) instanceof ObjectID)) {
            throw new CodingException("AttributeTypeAndValue: type and value expected");
        }
        type = (ObjectID) obj.getComponentAt(0);
        value = obj.getComponentAt(1);
    }

    public ObjectID getType() {
        return type;
    }

    public ASN1Object getValue() {
        return value;
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(type);
        seq.addComponent(value);
        return seq;
    }
}
