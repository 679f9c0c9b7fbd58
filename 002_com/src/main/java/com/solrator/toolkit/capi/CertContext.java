package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;

import iaik.x509.X509Certificate;

import java.security.cert.CertificateEncodingException;
import java.util.Date;

/**
 * A certificate context: one certificate with its properties, either in a store or on its own.
 */
public class CertContext {

	/** X509_ASN_ENCODING */
	private static final int X509_ASN_ENCODING = 1;

	private long handle;
	private byte[] certBytes;

	CertContext(long handle) {
		this.handle = handle;
	}

	public long getHandle() {
		return handle;
	}

	/** Detaches this object from its native context without freeing it. */
	void clearHandle() {
		handle = 0;
	}

	/** Frees the native context once; later calls do nothing. */
	public void close() throws CapiException {
		if (handle != 0) {
			try {
				JniCapi.freeCertContext(this);
			} finally {
				handle = 0;
			}
		}
	}

	public static CertContext createCertificateContext(X509Certificate certificate)
			throws CapiException {
		return createCertificateContext(X509_ASN_ENCODING, certificate);
	}

	public static CertContext createCertificateContext(int encodingType,
			X509Certificate certificate) throws CapiException {
		try {
			return JniCapi.createCertContext(encodingType, certificate.getEncoded());
		} catch (CertificateEncodingException e) {
			throw new CapiException("Unable to encode the certificate", e);
		}
	}

	public byte[] getCertBytes() {
		return certBytes;
	}

	void setCertBytes(byte[] certBytes) {
		this.certBytes = certBytes;
	}

	/** Reads the encoded certificate from the native context. */
	void loadCertBytes() throws CapiException {
		certBytes = JniCapi.getCertBytes(this);
	}

	public CertContext duplicate() throws CapiException {
		CertContext copy = JniCapi.duplicateCertContext(this);
		copy.setCertBytes(certBytes);
		return copy;
	}

	/** Removes the certificate from its store; the context is freed with it. */
	public void deleteCertificateFromStore() throws CapiException {
		JniCapi.deleteCertFromStore(this);
	}

	/** The property's value, or null when the certificate does not hold it. */
	public Object getCertificateProperty(CertPropertyId propId) throws CapiException {
		try {
			return JniCapi.getCertContextProperty(this, propId);
		} catch (CapiException e) {
			if (e.getSystemError() == Error.CRYPT_E_NOT_FOUND) {
				return null;
			}
			throw e;
		}
	}

	public void setCertificateProperty(CertPropertyId propId, Object value) throws CapiException {
		JniCapi.setCertContextProperty(this, propId, value);
	}

	public void deleteCertificateProperty(CertPropertyId propId) throws CapiException {
		JniCapi.setCertContextProperty(this, propId, null);
	}

	/**
	 * The chain from this certificate towards a trusted root, as valid at time (now when null),
	 * also searching the extra store when one is given.
	 */
	public CertChainContext getCertificateChain(Date time, CertStore extraStore, int flags)
			throws CapiException {
		return JniCapi.getCertChain(this, time, extraStore, flags);
	}
}
