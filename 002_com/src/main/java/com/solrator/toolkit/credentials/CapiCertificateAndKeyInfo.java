package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertPropertyId;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.exceptions.CapiException;

import iaik.asn1.DerCoder;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

/**
 * X.509 Certificate information and associated CAPI key and property data.
 */
public class CapiCertificateAndKeyInfo
{
    private X509Certificate certificate;
    private List chainToRoot;
    private CryptKeyProvInfo keyProvInfo;  // Provider to use for key
    private CapiContainerName containerName;
    private String friendlyName; // Friendly name
    private Boolean archived; // Archived status
    /**
     * Each property field stays null if reading its property throws. Reads are independent, so one
     * failure does not stop the others.
     */
    private byte[] policyCert; // Policy certificate
    private Integer pubPending; // Certificate publication pending property
    private byte[] definitionPolicyCert; //Definition policy certificate
    private EntrustEventIdentifier eventIdentifier;                 // Event Identifier
    private Byte eventIndicator;                                    // Event Indicator
    private byte[] userRoleId;                                            // User role ID


    /**
     * Only the certificate is mandatory. A bad encoding, or a key that is neither RSA nor DSA,
     * throws CapiException; every property read below is best effort. keyProvInfo must not be
     * null, since its container name is read first.
     */
    CapiCertificateAndKeyInfo(CertContext certContext, CryptKeyProvInfo keyProvInfo, List chainToRoot)
        throws CapiException
    {
        this.keyProvInfo = keyProvInfo;
        this.containerName = CapiContainerName.getContainerName(this.keyProvInfo.getContainerName());
        this.chainToRoot = chainToRoot;

        try {
            // Build X509Certificate from byte Array returned
            this.certificate = new X509Certificate(certContext.getCertBytes());
            // First check for supported public key type
            if (!(certificate.getPublicKey() instanceof RSAPublicKey || certificate.getPublicKey() instanceof DSAPublicKey)) {
                throw new CapiException("Unsupported key type for MSCAPI; found: '"
                                        + certificate.getPublicKey().getClass().getName() + "', supported: ['"
                                        + RSAPublicKey.class.getName() + "', '"
                                        + DSAPublicKey.class.getName() + "']");
            }
        } catch (CertificateException e) {
            // certificate is still null if parsing itself failed, so the description is added only
            // once the certificate was assigned.
            throw new CapiException("Invalid end user certificate"
                                    + (certificate==null?"":"; "+describeCertificate(certificate)), e);
        }

        try {
            // A property value of an unexpected type throws ClassCastException. It is caught and
            // traced like any other read failure, leaving the field null.
            friendlyName = (String) certContext.getCertificateProperty(CertPropertyId.CERT_FRIENDLY_NAME_PROP_ID);
        } catch (Exception e) {
            CapiCredentialWriter.log.trace("Unable to read the CERT_FRIENDLY_NAME_PROP_ID certificate property for end user certificate; "
                                           +describeCertificate(certificate), e);
        }

        try {
            Object archived = certContext.getCertificateProperty(CertPropertyId.CERT_ARCHIVED_PROP_ID);
            // Compared by reference: only the Boolean.TRUE instance counts as archived. Any other
            // value, null included, is stored as FALSE.
            this.archived = (Boolean.TRUE == archived) ? Boolean.TRUE : Boolean.FALSE;
        } catch (Exception e) {
            CapiCredentialWriter.log.trace("Unable to read the CERT_ARCHIVED_PROP_ID certificate property for end user certificate; "
                                           +describeCertificate(certificate), e);
        }

        try {
            policyCert = (byte[]) certContext.getCertificateProperty(CertPropertyId.EE_CERT_PROP_POLICY_CERT);
        } catch (Exception e) {
            CapiCredentialWriter.log.trace(
                    "Unable to read the EE_CERT_PROP_POLICY_CERT certificate property for end user certificate; "
                    +describeCertificate(certificate), e);
        }

        try {
            pubPending = (Integer) certContext.getCertificateProperty(CertPropertyId.EE_CERT_PROP_CERT_PUB_PENDING);
        } catch (Exception e) {
            CapiCredentialWriter.log.trace("Unable to read the EE_CERT_PROP_CERT_PUB_PENDING certificate property for end user certificate; "
                                           +describeCertificate(certificate), e);
        }

        try {
            definitionPolicyCert = (byte[]) certContext.getCertificateProperty(CertPropertyId.EE_CERT_PROP_CERT_DEFINITION_POLICY_CERT);
        } catch (Exception e) {
            CapiCredentialWriter.log.trace(
                    "Unable to read the EE_CERT_PROP_CERT_DEFINITION_POLICY_CERT certificate property for end user certificate; "
                    +describeCertificate(certificate), e);
        }

        try {
            byte[] eventIdentifierBytes = (byte[]) certContext.getCertificateProperty(CertPropertyId.EE_CERT_PROP_NKEY_EVENT_IDENTIFIER);
            // An absent identifier leaves the field null. One that fails DER decoding is traced
            // and also leaves it null.
            if (eventIdentifierBytes != null) {
                eventIdentifier = new EntrustEventIdentifier(DerCoder.decode(eventIdentifierBytes));
            }
        } catch (Exception e) {
            CapiCredentialWriter.log.trace(
                    "Unable to read the EE_CERT_PROP_NKEY_EVENT_IDENTIFIER certificate property for end user certificate; "
                    +describeCertificate(certificate), e);
        }

        try {
            eventIndicator = (Byte) certContext.getCertificateProperty(CertPropertyId.EE_CERT_PROP_NKEY_EVENT_INDICATOR);
        } catch (Exception e) {
            CapiCredentialWriter.log.trace(
                    "Unable to read the EE_CERT_PROP_NKEY_EVENT_INDICATOR certificate property for end user certificate; "
                    +describeCertificate(certificate), e);
        }

        try {
            userRoleId = (byte[]) certContext.getCertificateProperty(CertPropertyId.EE_CERT_PROP_USER_ROLE_ID);
        } catch (Exception e) {
            CapiCredentialWriter.log.trace(
                    "Unable to read the EE_CERT_PROP_USER_ROLE_ID certificate property for end user certificate; "
                    +describeCertificate(certificate), e);
        }

    }

    /**
     * Return the end user X.509 Certificate being modelled by this object
     * @return the X.509 Certificate
     */
    public X509Certificate getCertificate()
    {
        return certificate;
    }


    /**
     * Return the chain to a root certificate for the end user certificate, if available, or null
     * if no chain is available.
     *
     * @return the List of X.509 certificates in the chain
     */
    public List getChainToRoot()
    {
        return chainToRoot;
    }

    /**
     * Return the CryptKeyProvInfo instance from MSCAPI containing information about where to find
     * the key material for this certificate.
     *
     * @return the CryptKeyProvInfo with Provider Information to use for key
     */
    public CryptKeyProvInfo getKeyProvInfo()
    {
        return keyProvInfo;
    }

    /**
     * Return the container name which contains the key material for this certificate.
     *
     * @return a CapiContainerName instance containing the name of the container
     */
    public CapiContainerName getContainerName()
    {
        return containerName;
    }

    /**
     * Indicates if the end user certificate represented by this object is an archived certificate.
     * @return true if this is an archived certificate or false otherwise
     */
    public boolean isArchived()
    {
        // Returns false both when the certificate is not archived and when the archived property
        // could not be read.
        return getArchived() == Boolean.TRUE;
    }

    /* --- Property accessors --- */

    String getFriendlyName()
    {
        return friendlyName;
    }

    Boolean getArchived()
    {
        return archived;
    }

    byte[] getPolicyCert()
    {
        return policyCert;
    }

    Integer getPubPending()
    {
        return pubPending;
    }

    byte[] getDefinitionPolicyCert()
    {
        return definitionPolicyCert;
    }

    EntrustEventIdentifier getEventIdentifier()
    {
        return eventIdentifier;
    }

    Byte getEventIndicator()
    {
        return eventIndicator;
    }

    byte[] getUserRoleId()
    {
        return userRoleId;
    }

    void setChainToRoot(List chainToRoot)
    {
        this.chainToRoot = chainToRoot;
    }

    /**
     * Used in trace and exception text; cert must not be null.
     */
    static String describeCertificate(X509Certificate cert)
    {
        return "Issuer DN: '"+cert.getIssuerDN()+"', Subject DN: '"+cert.getSubjectDN()+"', Serial Number: '"+cert.getSerialNumber()+"'";
    }
}
