package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * The answer to one certificate request.
 *
 * <pre>
 * CertResponse ::= SEQUENCE {
 *     certReqId         INTEGER,
 *     status            PKIStatusInfo,
 *     certifiedKeyPair  CertifiedKeyPair OPTIONAL,
 *     rspInfo           OCTET STRING OPTIONAL }
 * </pre>
 */
public class CertResponse {

    private final BigInteger certReqId;
    private final PKIStatusInfo status;
    private CertifiedKeyPair certifiedKeyPair;

    public CertResponse(ASN1Object obj) throws CodingException {
        if (obj.countComponents() < 2) {
            throw new CodingException("CertResponse: certReqId and status expected");
        }
        certReqId = DerUtil.integer(obj.getComponentAt(0));
        status = new PKIStatusInfo(obj.getComponentAt(1));
        if (obj.countComponents() > 2 && obj.getComponentAt(2) instanceof SEQUENCE) {
            certifiedKeyPair = new CertifiedKeyPair(obj.getComponentAt(2));
        }
    }

    public BigInteger getCertReqId() {
        return certReqId;
    }

    public PKIStatusInfo getStatus() {
        return status;
    }

    /** The certificate and key, or null when none was issued. */
    public CertifiedKeyPair getCertifiedKeyPair() {
        return certifiedKeyPair;
    }
}
