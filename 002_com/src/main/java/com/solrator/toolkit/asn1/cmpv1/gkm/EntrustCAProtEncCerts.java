package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

/**
 * Further CA protocol encryption certificates (for other key types), a general message response
 * value.
 *
 * <pre>
 * EntrustCAProtEncCerts ::= SEQUENCE OF Certificate
 * </pre>
 */
public class EntrustCAProtEncCerts {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.8", "entrustCAProtEncCerts");

    private final X509Certificate[] certs;

    public EntrustCAProtEncCerts(ASN1Object obj) throws CodingException {
        certs = DerUtil.certificates(obj);
    }

    public X509Certificate[] getCAProtEncCerts() {
        return certs;
    }
}
