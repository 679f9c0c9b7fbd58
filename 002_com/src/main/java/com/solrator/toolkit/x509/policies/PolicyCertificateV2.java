package com.solrator.toolkit.x509.policies;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

/**
 * A policy certificate of the second format, whose signed part starts with its version.
 */
public class PolicyCertificateV2 extends PolicyCertificate {

    /** @exception CodingException when the object is not a policy certificate of this format. */
    public PolicyCertificateV2(ASN1Object obj) throws CodingException {
        super(obj, true);
    }
}
