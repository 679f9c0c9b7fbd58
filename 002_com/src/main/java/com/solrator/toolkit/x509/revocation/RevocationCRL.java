package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.exceptions.RevocationException;

import iaik.asn1.ObjectID;
import iaik.x509.RevokedCertificate;
import iaik.x509.V3Extension;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.CRLNumber;
import iaik.x509.extensions.DeltaCRLIndicator;
import iaik.x509.extensions.FreshestCRL;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.ReasonCode;

import java.security.cert.Certificate;
import java.security.cert.X509CRLEntry;

/**
 * A CRL as revocation checking uses it: with the certificate of its issuer once that was
 * validated, and with the newest delta CRL found for it.
 */
public class RevocationCRL extends X509CRL {

    /** The reason code by which a delta CRL takes a certificate off hold. */
    private static final int REMOVE_FROM_CRL = 8;

    private X509Certificate issuerCertificate;

    private RevocationCRL deltaCRL;

    public RevocationCRL(X509CRL crl) {
        super(crl);
    }

    /**
     * Checks the certificate against this CRL and its delta CRL.
     *
     * @exception RevocationException when the certificate is revoked.
     */
    public void checkRevocationStatus(X509Certificate cert) throws RevocationException {
        X509CRLEntry entry = findEntry(cert);
        if (entry != null) {
            throw new RevocationException("The certificate with serial number '" + cert.getSerialNumber()
                    + "' was revoked on " + entry.getRevocationDate() + " (" + getDescription() + ")", null, cert,
                    new RevokedCertificate(entry.getSerialNumber(), entry.getRevocationDate()));
        }
    }

    /** Whether the certificate is revoked by this CRL and its delta CRL. */
    public boolean isRevoked(Certificate cert) {
        return cert instanceof X509Certificate ? findEntry((X509Certificate) cert) != null : super.isRevoked(cert);
    }

    // The delta CRL's entry for the certificate wins over the base CRL's.
    private X509CRLEntry findEntry(X509Certificate cert) {
        if (deltaCRL != null) {
            X509CRLEntry d = deltaCRL.getRevokedCertificate(cert.getSerialNumber());
            if (d != null) {
                return reasonOf(d) == REMOVE_FROM_CRL ? null : d;
            }
        }
        return getRevokedCertificate(cert.getSerialNumber());
    }

    private static int reasonOf(X509CRLEntry entry) {
        byte[] value = entry.getExtensionValue(ReasonCode.oid.getID());
        // OCTET STRING { ENUMERATED reason }: the reason is the last byte.
        return value == null || value.length == 0 ? -1 : value[value.length - 1];
    }

    private V3Extension ext(ObjectID oid) {
        try {
            return getExtension(oid);
        } catch (Exception e) {
            return null;
        }
    }

    public AuthorityKeyIdentifier getAuthorityKeyIdentifier() {
        return (AuthorityKeyIdentifier) ext(AuthorityKeyIdentifier.oid);
    }

    /** The CRL number of this (complete) CRL, which its delta CRLs are based on. */
    public CRLNumber getBaseCRLNumber() {
        return getCRLNumberExtension();
    }

    public CRLNumber getCRLNumberExtension() {
        return (CRLNumber) ext(CRLNumber.oid);
    }

    /** @return the indicator if this CRL is a delta CRL, or null. */
    public DeltaCRLIndicator getDeltaCRLIndicator() {
        return (DeltaCRLIndicator) ext(DeltaCRLIndicator.oid);
    }

    public FreshestCRL getFreshestCRL() {
        return (FreshestCRL) ext(FreshestCRL.oid);
    }

    public IssuingDistributionPoint getIssuingDistributionPoint() {
        return (IssuingDistributionPoint) ext(IssuingDistributionPoint.oid);
    }

    public RevocationCRL getDeltaCRL() {
        return deltaCRL;
    }

    public void setDeltaCRL(RevocationCRL deltaCRL) {
        this.deltaCRL = deltaCRL;
    }

    public X509Certificate getIssuerCertificate() {
        return issuerCertificate;
    }

    public void setIssuerCertificate(X509Certificate issuerCertificate) {
        this.issuerCertificate = issuerCertificate;
    }

    /** The issuer, number and dates of the CRL, for traces. */
    public String getDescription() {
        CRLNumber n = getCRLNumberExtension();
        return "issuer '" + getIssuerDN() + "'" + (n == null ? "" : ", number " + n.getCRLNumber())
                + ", thisUpdate " + getThisUpdate() + ", nextUpdate " + getNextUpdate()
                + (getDeltaCRLIndicator() != null ? ", delta CRL" : "");
    }
}
