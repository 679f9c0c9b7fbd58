/*
 * Orders CredentialRecord objects by comparing their certificates with
 * CMPForCardMS.compareCertificateValidity; an argument of any other type causes a
 * ClassCastException.
 */
package com.solrator.toolkit.credentials;

import iaik.x509.X509Certificate;

import java.util.Comparator;

class
CredentialComparator
    implements Comparator
{
    public
    int
    compare(
        Object	o1,
        Object	o2
    )
    {
        X509Certificate	cert1;
        X509Certificate	cert2;
	int			ret;

        cert1 = ((CredentialRecord)o1).getCertificate();
        cert2 = ((CredentialRecord)o2).getCertificate();

	ret = CMPForCardMS.compareCertificateValidity(cert1,cert2);

	return( ret );

    }
}
