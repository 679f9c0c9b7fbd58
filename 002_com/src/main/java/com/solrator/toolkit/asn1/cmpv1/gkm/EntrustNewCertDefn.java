package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.crmf.CertId;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

/**
 * An entry of the certificate definition list: a returned certificate and the certificate type
 * and definition it was issued under.
 *
 * <pre>
 * EntrustNewCertDefn ::= SEQUENCE {
 *     certId       CertId,
 *     typeAndDefn  EntrustCertTypeAndDefn OPTIONAL }   -- absent when not known
 * </pre>
 */
public class EntrustNewCertDefn {

    private final CertId certId;
    private EntrustCertTypeAndDefn typeAndDefn;

    EntrustNewCertDefn(ASN1Object obj) throws CodingException {
        if (obj.countComponents() < 1) {
            throw new CodingException("EntrustNewCertDefn: certId expected");
        }
        certId = new CertId(obj.getComponentAt(0));
        if (obj.countComponents() > 1) {
            typeAndDefn = new EntrustCertTypeAndDefn(obj.getComponentAt(1));
        }
    }

    CertId getCertId() {
        return certId;
    }

    /** The certificate type and definition, or null when the CA does not know them. */
    public EntrustCertTypeAndDefn getTypeAndDefn() {
        return typeAndDefn;
    }
}
