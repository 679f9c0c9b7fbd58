package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.x509.X509Certificate;

/**
 * The body of a certificate response (ip, cp, kup).
 *
 * <pre>
 * CertRepMessage ::= SEQUENCE {
 *     caPubs    [1] SEQUENCE SIZE (1..MAX) OF Certificate OPTIONAL,
 *     response  SEQUENCE OF CertResponse }
 * </pre>
 */
public class CertRepMessage {

    private X509Certificate[] caPubs;
    private final CertResponse[] response;

    public CertRepMessage(ASN1Object obj) throws CodingException {
        int i = 0;
        if (obj.countComponents() > 0 && DerUtil.tagOf(obj.getComponentAt(0)) == 1) {
            caPubs = DerUtil.certificates(DerUtil.untag(obj.getComponentAt(0)));
            i++;
        }
        if (obj.countComponents() != i + 1) {
            throw new CodingException("CertRepMessage: response expected");
        }
        ASN1Object seq = obj.getComponentAt(i);
        response = new CertResponse[seq.countComponents()];
        for (int j = 0; j < response.length; j++) {
            response[j] = new CertResponse(seq.getComponentAt(j));
        }
    }

    /** The CA certificates, or null when none were sent. */
    public X509Certificate[] getCaPubs() {
        return caPubs;
    }

    public CertResponse[] getResponse() {
        return response;
    }
}
