/*
 * Holds the issuer and serial number that identify one certificate. They are taken either from an
 * X509Certificate or from a decoded two-component SEQUENCE, and are re-encoded in that same order.
 */
package com.solrator.toolkit.asn1.crmf;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * Identifies a certificate by its issuer and serial number.
 *
 * <pre>
 * CertId ::= SEQUENCE {
 *     issuer        GeneralName,
 *     serialNumber  INTEGER }
 * </pre>
 */
public class CertId {

    private final GeneralName issuer;
    private final BigInteger serialNumber;

    public CertId(X509Certificate cert) {
        // The certificate's issuer DN is wrapped as a directoryName GeneralName, so a CertId built
        // from a certificate always uses that kind of name.
        issuer = new GeneralName(GeneralName.directoryName, cert.getIssuerDN());
        serialNumber = cert.getSerialNumber();
    }

    public CertId(ASN1Object obj) throws CodingException {
        // Exactly two components are accepted, so a missing or extra field is rejected before
        // anything is decoded.
        if (obj.countComponents() != 2) {
            throw new CodingException("CertId: issuer and serialNumber expected");
        }
        issuer = new GeneralName(obj.getComponentAt(0));
        serialNumber = DerUtil.integer(obj.getComponentAt(1));
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(issuer.toASN1Object());
        seq.addComponent(new INTEGER(serialNumber));
        return seq;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CertId && serialNumber.equals(((CertId) o).serialNumber) && issuer.equals(((CertId) o).issuer);
    }

    @Override
    public int hashCode() {
        // Only the serial number is hashed. Equal CertIds have equal serials, so this stays
        // consistent with equals.
        return serialNumber.hashCode();
    }
}
