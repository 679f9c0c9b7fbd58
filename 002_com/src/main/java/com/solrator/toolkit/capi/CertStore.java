package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;

/**
 * An open CAPI certificate store.
 */
public class CertStore {

	/** X509_ASN_ENCODING | PKCS_7_ASN_ENCODING */
	private static final int ENCODING = 0x10001;

	private long handle;

	CertStore(long handle) {
		this.handle = handle;
	}

	public long getHandle() {
		return handle;
	}

	/** Opens a store by provider type and name; null when it cannot be opened. */
	public static CertStore openStore(CertStoreProvType provType, int encodingType,
			CryptProvider provider, int flags, String name) throws CapiException {
		return JniCapi.openStringStore(provType, encodingType, provider, flags, name);
	}

	/** Opens a system store of the current user ("MY", "CA", "ROOT", ...). */
	public static CertStore openSystemStore(CryptProvider provider, String name)
			throws CapiException {
		return JniCapi.openSystemStore(provider, name);
	}

	/** Closes the store once; later calls do nothing. */
	public void close() throws CapiException {
		if (handle != 0) {
			try {
				JniCapi.closeStore(this, 0);
			} finally {
				handle = 0;
			}
		}
	}

	/**
	 * The certificate after previous (the first when previous is null), or null at the end. The
	 * previous context is given up to the native side.
	 */
	public CertContext enumCertificatesInStore(CertContext previous) throws CapiException {
		return JniCapi.enumCertsInStore(this, previous);
	}

	/** The next certificate after previous that matches, or null when none is left. */
	public CertContext findCertificateInStore(int findFlags, CertFindType findType,
			Object findParameter, CertContext previous) throws CapiException {
		CertContext found = JniCapi.findCertInStore(this, ENCODING, findFlags, findType,
				findParameter, previous);
		if (found != null) {
			found.loadCertBytes();
		}
		return found;
	}

	/** This store's copy of the given certificate, or null when the store does not hold it. */
	public CertContext findCertificateInStore(CertContext certificate) throws CapiException {
		return findCertificateInStore(0, CertFindType.CERT_FIND_EXISTING, certificate, null);
	}

	public void addCertificateContextToStore(CertContext certificate,
			CertStoreAddDisposition disposition) throws CapiException {
		JniCapi.addCertToStore(this, certificate, disposition);
	}
}
