package com.solrator.toolkit.asn1.crmf.regCtrl;

import com.solrator.toolkit.asn1.crmf.AttributeTypeAndValue;
import com.solrator.toolkit.asn1.crmf.CertId;

import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

/**
 * The control naming the certificate a request replaces (id-regCtrl-oldCertID); its value is a
 * CertId.
 */
public class OldCertId extends AttributeTypeAndValue {

    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.5.1.5", "oldCertID");

    public OldCertId(X509Certificate oldCert) {
        super(oid, new CertId(oldCert).toASN1Object());
    }
}
