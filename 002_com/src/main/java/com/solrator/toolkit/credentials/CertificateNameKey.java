/*
 * Wraps an X.509 certificate's issuer and subject distinguished names as a value key, so two
 * certificates with equal names compare and hash alike whatever their other contents.
 */
package com.solrator.toolkit.credentials;

import iaik.x509.X509Certificate;

import java.security.Principal;

class CertificateNameKey {

    private Principal issuerName;

    private Principal subjectName;

    CertificateNameKey(X509Certificate certificate) {


        issuerName = certificate.getIssuerDN();

        subjectName = certificate.getSubjectDN();
    }


    @Override
    public boolean equals(Object obj) {

        if (obj == null)
            return false;
        if (this == obj)
            return true;
        if (!(obj instanceof CertificateNameKey))
            return false;
        CertificateNameKey other = (CertificateNameKey) obj;
        // Nulls are handled per field: two null names match, and a null never matches a non-null
        // one.
        if (issuerName == null) {

            if (other.issuerName != null)
                return false;
        } else if (!issuerName.equals(other.issuerName))
            return false;
        if (subjectName == null) {
            if (other.subjectName != null)
                return false;
        } else if (!subjectName.equals(other.subjectName))
            return false;
        return true;
    }


    @Override
    public int hashCode() {

        // Standard 31-multiplier combination; with both names null the result is 31 * (31 * 7) =
        // 6727.
        int i = 7;
        i = 31 * i + (issuerName != null ? issuerName.hashCode() : 0);
        i = 31 * i + (subjectName == null ? 0 : subjectName.hashCode());
        return i;
    }
}
