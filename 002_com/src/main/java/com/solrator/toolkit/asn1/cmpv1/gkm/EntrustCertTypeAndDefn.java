package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * The certificate type and certificate definition a certificate belongs to; a request control and
 * an entry of the certificate definition list.
 *
 * <pre>
 * EntrustCertTypeAndDefn ::= SEQUENCE {
 *     certType  [0] EntrustCertInfoId OPTIONAL,
 *     certDefn  EntrustCertInfoId }
 * </pre>
 */
public class EntrustCertTypeAndDefn {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.1", "entrustCertTypeAndDefn");

    private EntrustCertInfoId certTypeId;
    private final EntrustCertInfoId certDefnId;

    public EntrustCertTypeAndDefn(EntrustCertInfoId certDefnId) {
        this.certDefnId = certDefnId;
    }

    public EntrustCertTypeAndDefn(ASN1Object obj) throws CodingException {
        int i = 0;
        if (obj.countComponents() == 2) {
            certTypeId = new EntrustCertInfoId(DerUtil.untag(obj.getComponentAt(i++)));
        }
        if (obj.countComponents() != i + 1) {
            throw new CodingException("EntrustCertTypeAndDefn: certDefn expected");
        }
        certDefnId = new EntrustCertInfoId(obj.getComponentAt(i));
    }

    /** The certificate type, or null. */
    public EntrustCertInfoId getCertTypeId() {
        return certTypeId;
    }

    public void setCertTypeId(EntrustCertInfoId certTypeId) {
        this.certTypeId = certTypeId;
    }

    public EntrustCertInfoId getCertDefnId() {
        return certDefnId;
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        if (certTypeId != null) {
            seq.addComponent(DerUtil.tag(0, certTypeId.toASN1Object()));
        }
        seq.addComponent(certDefnId.toASN1Object());
        return seq;
    }
}
