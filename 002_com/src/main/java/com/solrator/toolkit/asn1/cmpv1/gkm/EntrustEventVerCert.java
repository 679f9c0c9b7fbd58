package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

/**
 * The event verification certificate (the key that signs event certificates), an event status
 * response value.
 */
public class EntrustEventVerCert {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.18", "entrustEventVerCert");

    private final X509Certificate cert;

    public EntrustEventVerCert(ASN1Object obj) throws CodingException {
        cert = DerUtil.certificate(obj);
    }

    public X509Certificate getEventVerCert() {
        return cert;
    }
}
