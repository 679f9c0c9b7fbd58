package com.solrator.toolkit.x509.policies;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

/**
 * A policy certificate of the first format, whose signed part has no version.
 */
public class PolicyCertificateV1 extends PolicyCertificate {

    /** @exception CodingException when the object is not a policy certificate of this format. */
    public PolicyCertificateV1(ASN1Object obj) throws CodingException {
        super(obj, false);
    }
}
