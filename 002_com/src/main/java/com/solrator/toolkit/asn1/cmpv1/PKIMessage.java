package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

/**
 * A PKIX-CMP message.
 *
 * <pre>
 * PKIMessage ::= SEQUENCE {
 *     header      PKIHeader,
 *     body        PKIBody,
 *     protection  [0] PKIProtection OPTIONAL,          -- BIT STRING
 *     extraCerts  [1] SEQUENCE OF Certificate OPTIONAL }
 * </pre>
 * The protection is computed over the encoding of the message without protection and extra
 * certificates, that is the SEQUENCE of header and body.
 */
public class PKIMessage {

    private final PKIHeader header;
    private final PKIBody body;
    private byte[] protection;
    private X509Certificate[] extraCerts;

    public PKIMessage(PKIHeader header, PKIBody body) {
        this.header = header;
        this.body = body;
    }

    public PKIMessage(ASN1Object obj) throws CodingException {
        if (!(obj instanceof SEQUENCE) || obj.countComponents() < 2) {
            throw new CodingException("PKIMessage: header and body expected");
        }
        header = new PKIHeader(obj.getComponentAt(0));
        body = new PKIBody(obj.getComponentAt(1));
        for (int i = 2; i < obj.countComponents(); i++) {
            ASN1Object c = obj.getComponentAt(i);
            if (DerUtil.tagOf(c) == 0) {
                protection = DerUtil.bits(DerUtil.untag(c));
            } else if (DerUtil.tagOf(c) == 1) {
                extraCerts = DerUtil.certificates(DerUtil.untag(c));
            } else {
                throw new CodingException("PKIMessage: unknown field");
            }
        }
    }

    public PKIHeader getHeader() {
        return header;
    }

    public PKIBody getBody() {
        return body;
    }

    public byte[] getProtection() {
        return protection;
    }

    public void setProtection(byte[] protection) {
        this.protection = protection;
    }

    /** The extra certificates, or null when there are none. */
    public X509Certificate[] getExtraCerts() {
        return extraCerts;
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(header.toASN1Object());
        seq.addComponent(body.toASN1Object());
        if (protection != null) {
            seq.addComponent(DerUtil.tag(0, new BIT_STRING(protection, 0)));
        }
        if (extraCerts != null) {
            seq.addComponent(DerUtil.tag(1, DerUtil.sequenceOf(extraCerts)));
        }
        return seq;
    }
}
