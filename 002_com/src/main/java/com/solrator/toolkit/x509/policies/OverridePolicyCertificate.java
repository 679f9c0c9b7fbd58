package com.solrator.toolkit.x509.policies;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;

import java.util.Iterator;
import java.util.List;

/**
 * Settings the application sets itself (ClientSettings' setters) over a policy certificate, or
 * over none: an attribute set here replaces the one of the certificate. The signature and the
 * names remain the certificate's.
 */
public class OverridePolicyCertificate extends PolicyCertificate {

    private final PolicyCertificate base;

    /** Settings over no certificate: every setting has its default until one is added. */
    public OverridePolicyCertificate() {
        this(null);
    }

    public OverridePolicyCertificate(PolicyCertificate base) {
        this.base = base;
    }

    /** Adds a setting, replacing one of the same type. */
    public void addAttribute(Attribute attribute) {
        List own = getAttributes();
        for (Iterator it = own.iterator(); it.hasNext();) {
            if (((Attribute) it.next()).getType().equals(attribute.getType())) {
                it.remove();
            }
        }
        own.add(attribute);
    }

    public Attribute getAttribute(ObjectID type) {
        Attribute a = super.getAttribute(type);
        return a != null || base == null ? a : base.getAttribute(type);
    }

    public iaik.asn1.structures.Name getOwnerName() {
        return base == null ? null : base.getOwnerName();
    }

    public iaik.asn1.structures.Name getIssuerName() {
        return base == null ? null : base.getIssuerName();
    }

    public java.util.Date getNotBefore() {
        return base == null ? null : base.getNotBefore();
    }

    public java.util.Date getNotAfter() {
        return base == null ? null : base.getNotAfter();
    }

    public iaik.x509.extensions.AuthorityKeyIdentifier getAuthorityKeyIdentifier() {
        return base == null ? null : base.getAuthorityKeyIdentifier();
    }

    public iaik.asn1.structures.AlgorithmID getSignatureAlgorithm() {
        return base == null ? null : base.getSignatureAlgorithm();
    }

    public byte[] getToBeSigned() {
        return base == null ? null : base.getToBeSigned();
    }

    public byte[] getSignature() {
        return base == null ? null : base.getSignature();
    }

    public byte[] getEncoded() {
        return base == null ? null : base.getEncoded();
    }
}
