package com.solrator.toolkit.credentials;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * One identity found in MS-CAPI: the certificates (with where their keys are) that share its key
 * containers, the first one found naming it.
 */
public class CapiIdentity
{
    /** How the identity's key containers are named. */
    public enum Format
    {
        /** card-managed keys (CardContainerName) */
        ENTRUST_V1,
        /** keys named by certificate type and definition (EntrustContainerName) */
        ENTRUST_V2,
        /** containers the toolkit did not name */
        NON_ENTRUST
    }

    private final List certificateAndKeyInfo = new ArrayList();

    CapiIdentity(CapiCertificateAndKeyInfo first)
    {
        certificateAndKeyInfo.add(first);
    }

    void addCertificateAndKeyInfo(CapiCertificateAndKeyInfo info)
    {
        certificateAndKeyInfo.add(info);
    }

    public Collection getCertificateAndKeyInfo()
    {
        return certificateAndKeyInfo;
    }

    private CapiCertificateAndKeyInfo first()
    {
        return (CapiCertificateAndKeyInfo) certificateAndKeyInfo.get(0);
    }

    public CapiContainerName getContainerName()
    {
        return first().getContainerName();
    }

    public Name getDistinguishedName()
    {
        return (Name) first().getCertificate().getSubjectDN();
    }

    public Name getDistinguishedIssuerName()
    {
        return (Name) first().getCertificate().getIssuerDN();
    }

    /** The first chain to a root that CAPI built for one of the certificates, or null. */
    public X509Certificate[] getChainToRoot()
    {
        for (Iterator it = certificateAndKeyInfo.iterator(); it.hasNext();) {
            List chain = ((CapiCertificateAndKeyInfo) it.next()).getChainToRoot();
            if (chain != null) {
                return (X509Certificate[]) chain.toArray(new X509Certificate[chain.size()]);
            }
        }
        return null;
    }

    /** True when CAPI could chain none of the certificates to a root. */
    public boolean isUnverifiedIdentity()
    {
        return getChainToRoot() == null;
    }

    public Format getFormat()
    {
        CapiContainerName name = getContainerName();
        return name instanceof EntrustContainerName ? Format.ENTRUST_V2
            : name instanceof CardContainerName ? Format.ENTRUST_V1 : Format.NON_ENTRUST;
    }

    public String toString()
    {
        return getDistinguishedName() + " (" + getFormat() + ", " + certificateAndKeyInfo.size()
            + " certificates)";
    }
}
