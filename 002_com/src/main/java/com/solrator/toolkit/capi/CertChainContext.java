package com.solrator.toolkit.capi;

import java.util.ArrayList;
import java.util.List;

/**
 * A certificate chain built by CAPI: the end certificate first, then each issuer up to the root.
 */
public class CertChainContext {

	private long handle;
	private final List<CertContext> certChain = new ArrayList<CertContext>();

	CertChainContext(long handle) {
		this.handle = handle;
	}

	long getHandle() {
		return handle;
	}

	/** Called by the native side for each element, in chain order. */
	private void addElement(long certContext, byte[] certBytes) {
		CertContext element = new CertContext(certContext);
		element.setCertBytes(certBytes);
		certChain.add(element);
	}

	public List<CertContext> getCertChain() {
		return certChain;
	}

	/** Frees the native chain once; later calls do nothing. */
	public void close() {
		if (handle != 0) {
			try {
				JniCapi.freeCertChain(this);
			} finally {
				handle = 0;
			}
		}
	}
}
