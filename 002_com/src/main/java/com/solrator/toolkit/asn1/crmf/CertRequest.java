/*
 * Carries a request id, a certificate template and optional controls. It decodes them from a
 * SEQUENCE of two or more components and encodes them back in the same order. Controls can also be
 * attached after construction through setControls.
 */
package com.solrator.toolkit.asn1.crmf;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * A certificate request.
 *
 * <pre>
 * CertRequest ::= SEQUENCE {
 *     certReqId     INTEGER,
 *     certTemplate  CertTemplate,
 *     controls      Controls OPTIONAL }
 * </pre>
 */
public class CertRequest {

    private final BigInteger certReqId;
    private final CertTemplate certTemplate;
    private Controls controls;

    public CertRequest(BigInteger certReqId, CertTemplate certTemplate) {
        this.certReqId = certReqId;
        this.certTemplate = certTemplate;
    }

    public CertRequest(ASN1Object obj) throws CodingException {
        // At least two components are required. Only a third one, when present, is read as
        // Controls, and any further components are ignored.
        if (obj.countComponents() < 2) {
            throw new CodingException("CertRequest: certReqId and certTemplate expected");
        }
        certReqId = DerUtil.integer(obj.getComponentAt(0));
        certTemplate = new CertTemplate(obj.getComponentAt(1));
        if (obj.countComponents() > 2) {
            controls = new Controls(obj.getComponentAt(2));
        }
    }

    public BigInteger getCertReqId() {
        return certReqId;
    }

    public CertTemplate getCertTemplate() {
        return certTemplate;
    }

    /** The controls, or null when there are none. */
    public Controls getControls() {
        return controls;
    }

    public void setControls(Controls controls) {
        this.controls = controls;
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new INTEGER(certReqId));
        seq.addComponent(certTemplate.toASN1Object());
        // Controls are written only when set, so a request without them encodes as a two-element
        // SEQUENCE, which the decoding constructor accepts.
        if (controls != null) {
            seq.addComponent(controls.toASN1Object());
        }
        return seq;
    }
}
