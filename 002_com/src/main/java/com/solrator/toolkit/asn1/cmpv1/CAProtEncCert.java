package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

/**
 * The CA's protocol encryption certificate, a general information value (id-it-caProtEncCert):
 * the certificate the client encrypts keys for the CA with.
 */
public class CAProtEncCert {

    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.4.1", "caProtEncCert");

    private final X509Certificate cert;

    public CAProtEncCert(ASN1Object obj) throws CodingException {
        cert = DerUtil.certificate(obj);
    }

    public X509Certificate getCAProtEncCert() {
        return cert;
    }
}
