package com.solrator.toolkit.asn1.crmf;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * A certificate request with its proof of possession.
 *
 * <pre>
 * CertReqMsg ::= SEQUENCE {
 *     certReq  CertRequest,
 *     popo     ProofOfPossession OPTIONAL,
 *     regInfo  SEQUENCE SIZE(1..MAX) OF AttributeTypeAndValue OPTIONAL }
 * </pre>
 */
public class CertReqMsg {

    private final CertRequest certReq;
    private ProofOfPossession pop;

    public CertReqMsg(CertRequest certReq) {
        this.certReq = certReq;
    }

    public CertReqMsg(ASN1Object obj) throws CodingException {
        if (obj.countComponents() < 1) {
            throw new CodingException("CertReqMsg: certReq expected");
        }
        certReq = new CertRequest(obj.getComponentAt(0));
        if (obj.countComponents() > 1 && !(obj.getComponentAt(1) instanceof SEQUENCE)) {
            pop = new ProofOfPossession(obj.getComponentAt(1));
        }
    }

    public CertRequest getCertReq() {
        return certReq;
    }

    /** The proof of possession, or null when there is none. */
    public ProofOfPossession getPOP() {
        return pop;
    }

    public void setPOP(ProofOfPossession pop) {
        this.pop = pop;
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(certReq.toASN1Object());
        if (pop != null) {
            seq.addComponent(pop.toASN1Object());
        }
        return seq;
    }
}
