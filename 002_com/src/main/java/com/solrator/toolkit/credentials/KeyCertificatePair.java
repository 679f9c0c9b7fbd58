/*
 * Plain holder of a private key and its certificate, whose fields callers set directly; it can
 * only be built through the constructor taking an AccessConstructorTag.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.security.provider.EntrustPrivateKey;

import iaik.x509.X509Certificate;

/**
 *
 * An EntrustPrivateKey and it's corresponding X509Certificate
 *
**/
final class KeyCertificatePair
{

    EntrustPrivateKey    privateKey;
    X509Certificate	certificate;

    private KeyCertificatePair()
    {
	super();

    }

    KeyCertificatePair( AccessConstructorTag act )
    {
	this();

    }

}
