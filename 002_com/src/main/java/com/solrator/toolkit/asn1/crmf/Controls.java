package com.solrator.toolkit.asn1.crmf;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.ArrayList;
import java.util.List;

/**
 * The registration controls of a certificate request (the regCtrl classes and any
 * AttributeTypeAndValue).
 *
 * <pre>
 * Controls ::= SEQUENCE SIZE (1..MAX) OF AttributeTypeAndValue
 * </pre>
 */
public class Controls {

    private final List<AttributeTypeAndValue> controls = new ArrayList<AttributeTypeAndValue>();

    public Controls(AttributeTypeAndValue control) {
        controls.add(control);
    }

    public Controls(ASN1Object obj) throws CodingException {
        if (obj.countComponents() < 1) {
            throw new CodingException("Controls: at least one control expected");
        }
        for (int i = 0; i < obj.countComponents(); i++) {
            controls.add(new AttributeTypeAndValue(obj.getComponentAt(i)));
        }
    }

    public void addControl(AttributeTypeAndValue control) {
        controls.add(control);
    }

    /** The first control of the given type, or null. */
    public AttributeTypeAndValue getControl(ObjectID type) {
        for (AttributeTypeAndValue control : controls) {
            if (control.getType().equals(type)) {
                return control;
            }
        }
        return null;
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        for (AttributeTypeAndValue control : controls) {
            seq.addComponent(control.toASN1Object());
        }
        return seq;
    }
}
