package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.x509.X509Certificate;

/**
 * The body of a key recovery response (krp).
 *
 * <pre>
 * KeyRecRepContent ::= SEQUENCE {
 *     status      PKIStatusInfo,
 *     newSigCert  [0] Certificate OPTIONAL,
 *     caCerts     [1] SEQUENCE SIZE (1..MAX) OF Certificate OPTIONAL,
 *     keyPairHist [2] SEQUENCE SIZE (1..MAX) OF CertifiedKeyPair OPTIONAL }
 * </pre>
 */
public class KeyRecRepContent {

    private final PKIStatusInfo status;
    private X509Certificate newSigCert;
    private X509Certificate[] caCerts;
    private CertifiedKeyPair[] keyPairHist;

    public KeyRecRepContent(ASN1Object obj) throws CodingException {
        if (obj.countComponents() < 1) {
            throw new CodingException("KeyRecRepContent: status expected");
        }
        status = new PKIStatusInfo(obj.getComponentAt(0));
        for (int i = 1; i < obj.countComponents(); i++) {
            ASN1Object c = obj.getComponentAt(i);
            ASN1Object v = DerUtil.untag(c);
            switch (DerUtil.tagOf(c)) {
                case 0:
                    newSigCert = DerUtil.certificate(v);
                    break;
                case 1:
                    caCerts = DerUtil.certificates(v);
                    break;
                case 2:
                    keyPairHist = new CertifiedKeyPair[v.countComponents()];
                    for (int j = 0; j < keyPairHist.length; j++) {
                        keyPairHist[j] = new CertifiedKeyPair(v.getComponentAt(j));
                    }
                    break;
                default:
                    throw new CodingException("KeyRecRepContent: unknown field");
            }
        }
    }

    public PKIStatusInfo getStatus() {
        return status;
    }

    /** The new signing certificate, or null. */
    public X509Certificate getNewSigCert() {
        return newSigCert;
    }

    /** The CA certificates, or null. */
    public X509Certificate[] getCaCerts() {
        return caCerts;
    }

    /** The recovered certificates and keys, or null. */
    public CertifiedKeyPair[] getKeyPairHist() {
        return keyPairHist;
    }
}
