/*
 * Exposes MS-CAPI cryptographic and certificate-store operations to the rest of this package as
 * static wrappers around private native methods: contexts, providers, keys, hashes, encryption,
 * random bytes, certificate stores, contexts and chains. Every package-level wrapper runs the same
 * steps. It checks CapiPermission before its native call and builds a FINEST trace of its
 * arguments when that level is enabled. It then passes the raw handle taken from a Java wrapper
 * (CryptProvider, CryptKey, CryptHash, CertStore, CertContext) to the native call and wraps any
 * handle that comes back in a new wrapper object. Enumerations call the native repeatedly until it
 * reports ERROR_NO_MORE_ITEMS or CRYPT_E_NOT_FOUND. Some certificate calls clear the handle of the
 * context they receive, because the native side takes over that structure.
 */
package com.solrator.toolkit.capi;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.permissions.CapiPermission;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The JniCapi class is package-private. It is not a public class.
 * </p>
 * <p>
 * This class exposes underlying MS-CAPI functionality and is accessible only to
 * internal MS-CAPI classes (i.e., classes in this package).
 * </p>
 * <p>
 * This class is a repository for the native functions.
 * 
 * @exclude
 */

/*
 * Implementation notes --------------------
 * 
 * The name of each of the native methods should have the following format.
 * 
 * Java_com_solrator_toolkit_capi_JniCapi_<function-name>
 * 
 * For example, JNI function end up with mangled names like this:
 * 
 * Java_com_solrator_toolkit_capi_JniCapi_nativeCryptAcquireContext
 * 
 * Javah provides the '-jni' option that helps generate the correct name.
 */

abstract class JniCapi {

	/**
	 * Shared by all wrappers. Each message is built only inside an isFinestTraceEnabled guard, so
	 * the StringBuffer work and the Base64 encoding of data buffers cost nothing when FINEST
	 * tracing is off.
	 */
	final static TraceLog traceLog = TraceLogFactory.getInstance()
			.getTraceLogInstance("com.solrator.toolkit.capi", "MSCAPI");

	/*
	 * Initialize the JNI native DLLs.
	 */
	static {
		//initialize was not called?
		if(!JniInitializer.isCapiInitialized()){			
			// Runs once, when the class is initialized, so the native library is ready before any
			// native method here can be called. It is skipped when another caller has already
			// initialized MS-CAPI.
			JniInitializer.initializeCapi();
		}
	}

	/**
	 * Together with the abstract modifier, this prevents instances; every member is static.
	 */
	private JniCapi() {

	}

	/**
	 * With no SecurityManager installed, this returns without any check. With one installed, a
	 * denied CapiPermission is rethrown as a SecurityException whose cause is the original denial.
	 * SecurityException is unchecked, so the wrappers can call this without declaring it.
	 */
	private static void checkCapiPermission() throws SecurityException {

		SecurityManager securityManager = null;

		try {

			securityManager = System.getSecurityManager();

			if (securityManager != null) {
				securityManager.checkPermission(new CapiPermission());
			}

		} catch (SecurityException securityException) {

			throw new SecurityException("CapiPermission is required",
					securityException);
		}
	}

	/**
	 * Returns null when the native call yields a zero handle. Otherwise it returns a CryptProvider
	 * whose container name, provider info, hardware-RNG flag and implementation type are filled in
	 * by follow-up getProvParam queries. A CapiException from any of those follow-up queries is
	 * swallowed, so the context is still returned, with that field left as the wrapper's default.
	 * dwProviderType must be non-null: the trace accepts null, but the native call dereferences
	 * it.
	 */
	static CryptProvider acquireContext(String pszContainer,
			String pszProviderName, ProviderType dwProviderType,
			int dwFlags) throws CapiException {

		long returnedCryptProvider = 0;

		checkCapiPermission();

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCryptAcquireContext: ");

			message
					.append("[Container="
							+ (pszContainer == null ? "null" : pszContainer)
							+ "]");

			message
					.append("[Provider="
							+ (pszProviderName == null ? "null"
									: pszProviderName) + "]");

			message
					.append("[ProviderType="
							+ (dwProviderType == null ? "null"
									: dwProviderType.getValue()) + "]");

			message.append("[Flags=" + dwFlags + "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		// A failure inside the native call surfaces as CapiException and is not caught here. No
		// CryptProvider is created in that case.
		returnedCryptProvider = nativeCryptAcquireContext(pszContainer,
				pszProviderName, dwProviderType.getValue(), dwFlags);

		// Zero is the only value treated as "no context"; any other value is taken as a valid
		// native provider handle.
		if (returnedCryptProvider != 0) {
			CryptProvider cryptProvider = new CryptProvider(returnedCryptProvider);

			// set the provider type of the requested provider
			ProviderInfo providerInfo = new ProviderInfo();
			// The type is recorded as requested by the caller, not read back from the provider.
			providerInfo.setProviderType(dwProviderType);

			// get the container name for the provider info object
			if (pszContainer != null && pszContainer.length() != 0) {
				// container name supplied by caller
				cryptProvider.setContainerName(pszContainer);
			} else {
				// This runs when the caller gave a null or empty container, so the native side
				// picked one. Its name is read back from PP_CONTAINER, and if that query fails the
				// container name stays unset.
				try {
					byte[] data = getProvParam(cryptProvider,
							ProviderParam.PP_CONTAINER, 0);

					// An empty PP_CONTAINER reply yields an empty name instead of a negative
					// length in the String constructor.
					String containerName = "";

					// Strip off the terminating Null character
					if (data.length > 0) {
						// The last byte is dropped. Example: a 6-byte reply "key01" plus NUL
						// becomes new String(data, 0, 5), which is "key01", decoded with the
						// platform default charset.
						containerName = new String(data, 0, data.length - 1);
					}

					cryptProvider.setContainerName(containerName);
				} catch (CapiException capiException) {

				}
			}

			// get the provider name for the provider info object.
			if (pszProviderName != null && pszProviderName.length() != 0) {
				// A caller-supplied name is stored verbatim, with no query to the provider.
				providerInfo.setProviderName(pszProviderName);
			} else {
				try {
					byte[] data = getProvParam(cryptProvider,
							ProviderParam.PP_NAME, 0);

					// The provider name is taken from the PP_NAME array without its terminating
					// NUL. If the query fails, the name is left unset.
					providerInfo.setProviderName(new String(data, 0,
							data.length > 0 ? data.length - 1 : 0));
				} catch (CapiException capiException) {

				}
			}

			// set the provider info in the crypt provider
			cryptProvider.setProviderInfo(providerInfo);

			// test if the crypt provider is using a hardware random number generator
			try {
				// The reply is read as an int starting at byte 0. A provider that rejects this
				// parameter throws CapiException, which leaves the flag untouched.
				int implType = CapiConstants.toInt(getProvParam(
						cryptProvider, ProviderParam.PP_USE_HARDWARE_RNG, 0), 0);

				if (implType != 0) {
					// The flag is only ever raised here, never cleared, so a zero reply leaves the
					// wrapper's default in place.
					cryptProvider.setHardwareRng(true);
				}
			} catch (CapiException capiException) {
			}

			// get the crypt provider's implementation type
			try {
				// The numeric type from PP_IMPTYPE is mapped to an enum constant by
				// CryptImplType.fromValue. A query failure leaves the impl type unset.
				int implType = CapiConstants.toInt(getProvParam(
						cryptProvider, ProviderParam.PP_IMPTYPE, 0), 0);

				cryptProvider.setImplType(CryptImplType.fromValue(implType));
			} catch (CapiException capiException) {

			}

			// The returned provider owns the native handle, which releaseContext gives back.
			return cryptProvider;
		} else {
			return null;
		}
	}

	/**
	 * Returns the native provider handle, or 0, which acquireContext turns into a null result.
	 */
	private static native long nativeCryptAcquireContext(String pszContainer,
			String pszProvider, int dwProvType, int dwFlags)
			throws CapiException;

	/**
	 * Passes the wrapper's handle to the native release. The CryptProvider object itself is not
	 * changed, so it still carries the released handle afterwards.
	 */
	static void releaseContext(CryptProvider cryptProvider)
			throws CapiException {

		checkCapiPermission();

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCryptReleaseContext: ");
			message
					.append("[CryptProvider="
							+ providerName(cryptProvider) + "]");
			traceLog.trace(message, TraceLevel.FINEST);
		}

		nativeCryptReleaseContext(cryptProvider.getHandle());
	}

	private static native void nativeCryptReleaseContext(long hProv)
			throws CapiException;

	/**
	 * The one-element array is an out parameter. The native returns the name as its result and
	 * writes the type's numeric value into slot 0, which is then mapped to a ProviderType. Callers
	 * pick the entry by dwIndex.
	 */
	static ProviderInfo enumProviderTypes(int dwIndex) throws CapiException {

		checkCapiPermission();

		ProviderInfo providerInfo = new ProviderInfo();
		String providerName = null;
		// Slot 0 stays 0 if the native writes nothing, and 0 is then what intToProviderType
		// receives.
		int[] dwTypeArray = new int[1];

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();

			message.append("nativeCryptEnumProviderTypes: ");
			message.append("[DwIndex=" + dwIndex + "]");
			traceLog.trace(message, TraceLevel.FINEST);
		}

		providerName = nativeCryptEnumProviderTypes(dwIndex, dwTypeArray);

		providerInfo.setProviderName(providerName);

		providerInfo.setProviderType(ProviderType.intToProviderType(dwTypeArray[0]));

		return providerInfo;
	}

	private static native String nativeCryptEnumProviderTypes(int dwIndex,
			int[] pdwReserved) throws CapiException;

	/**
	 * Same out-parameter pattern as enumProviderTypes, but it walks the installed providers
	 * instead of the provider types. Any failure for an index arrives as CapiException from the
	 * native.
	 */
	static ProviderInfo enumProviders(int dwIndex)
			throws CapiException {

		checkCapiPermission();

		ProviderInfo providerInfo = new ProviderInfo();
		String providerName = null;
		int[] dwTypeArray = new int[1];

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();

			message.append("nativeCryptEnumProviders: ");
			message.append("[Index=" + dwIndex + "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		providerName = nativeCryptEnumProviders(dwIndex,
				dwTypeArray);

		providerInfo.setProviderName(providerName);

		providerInfo.setProviderType(ProviderType.intToProviderType(dwTypeArray[0]));

		return providerInfo;
	}

	private static native String nativeCryptEnumProviders(int dwIndex,
			int[] pdwReserved) throws CapiException;

	/**
	 * Only the name comes from the native call. The type in the result is the caller's argument,
	 * which therefore must be non-null for the native call.
	 */
	static ProviderInfo getDefaultProvider(ProviderType dwProvType,
			int dwFlags) throws CapiException {

		checkCapiPermission();

		ProviderInfo providerInfo = new ProviderInfo();
		String providerName = null;

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCryptGetDefaultProvider: ");
			message
					.append("[ProviderType="
							+ (dwProvType == null ? "null" : dwProvType.getValue())
							+ "]");
			message.append("[Flags=" + dwFlags + "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		// Throws NullPointerException for a null dwProvType, even though the trace above accepted
		// null.
		providerName = nativeCryptGetDefaultProvider(dwProvType.getValue(),
				dwFlags);

		providerInfo.setProviderName(providerName);

		providerInfo.setProviderType(dwProvType);

		return providerInfo;
	}

	private static native String nativeCryptGetDefaultProvider(
			int dwProvType, int dwFlags) throws CapiException;
	
	/**
	 * Returns the raw parameter bytes exactly as the allocating native overload produced them.
	 * String parameters still carry their terminating NUL, which is why acquireContext strips the
	 * last byte.
	 */
	static byte[] getProvParam(CryptProvider cryptProvider,
			ProviderParam dwParam, int dwFlags) throws CapiException {

		checkCapiPermission();

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCryptGetProvParam: ");
			message
					.append("[CryptProvider="
							+ providerName(cryptProvider) + "]");
			message
					.append("[ProviderParam="
							+ (dwParam == null ? "null" : dwParam.getValue())
							+ "]");
			message.append("[Flags=" + dwFlags + "]");
			traceLog.trace(message, TraceLevel.FINEST);
		}

		return nativeCryptGetProvParam(cryptProvider.getHandle(),
				dwParam.getValue(), dwFlags);
	}

	/**
	 * This allocating overload returns a fresh array sized by the native side. The buffer-filling
	 * overload below reuses a caller array instead.
	 */
	private static native byte[] nativeCryptGetProvParam(long hProv,
			int dwParam, int dwFlags) throws CapiException;

	// Fills the supplied buffer and returns the number of bytes written.
	private static native int nativeCryptGetProvParam(long hProv,
			int dwParam, byte[] pbData, int dwFlags) throws CapiException;

	/**
	 * Returns only the buffer size needed for the parameter. enumContainers uses it to allocate
	 * its single reusable buffer.
	 */
	private static native int nativeCryptGetProvParamSize(long hProv,
			int dwParam, int dwFlags) throws CapiException;

	// As part of enum algorithm, the native DLL returns multiple
	// blobs.
	// First blob is gotten using PP_ENUMALGS_EX and flags=1.
	// For any subsequent blobs, native method is called again
	// but with flags=0.
	static List enumAlgorithms(CryptProvider cryptProvider)
			throws CapiException {

		// The permission is checked once for the whole enumeration, not for each native call in
		// the loop.
		checkCapiPermission();

		ProviderParam dwParam = ProviderParam.PP_ENUMALGS_EX;
		int dwFlags = 1;
		byte[] pbData = null;

		List providerAlgorithmInfoList = new LinkedList();

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCryptGetProvParam: ");
			message
					.append("[CryptProvider="
							+ providerName(cryptProvider) + "]");
			message.append("[ProviderParam=" + dwParam.getValue() + "]");
			message.append("[Flags=" + dwFlags + "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		// The first entry comes from the allocating overload. Its array length then fixes the
		// buffer size that every later fill call writes into.
		pbData = nativeCryptGetProvParam(cryptProvider.getHandle(),
				dwParam.getValue(), dwFlags);

		// Each pass wraps the current buffer contents and then asks for the next entry, so the
		// entry fetched first is always added. Example with three algorithms A, B, C: A is added,
		// the fill call loads B and it is added, then C is loaded and added, the next fill throws
		// ERROR_NO_MORE_ITEMS, and [A, B, C] is returned.
		while (true) {
			ProviderAlgorithmInfo providerAlgorithmInfo = new ProviderAlgorithmInfo(
					pbData);
			providerAlgorithmInfoList.add(providerAlgorithmInfo);

			// Every call after the first one continues the enumeration rather than restarting it.
			dwFlags = 0;

			if (traceLog.isFinestTraceEnabled()) {
				StringBuffer message = new StringBuffer();
				message.append("nativeCryptGetProvParam: ");
				message
						.append("[CryptProvider="
								+ (cryptProvider == null ? "null"
										: cryptProvider.getProviderInfo()
												.getProviderName()) + "]");

				message.append("[ProviderParam=" + dwParam.getValue() + "]");

				message
						.append("[Data="
								+ (pbData == null ? "null" : Util
										.toASCIIString(Util.Base64Encode(pbData)))
								+ "]");

				message.append("[Flags=" + dwFlags + "]");

				traceLog.trace(message, TraceLevel.FINEST);
			}

			// The fill overload's returned byte count is not used; the next ProviderAlgorithmInfo
			// is built from the same pbData array.
			try {
				nativeCryptGetProvParam(cryptProvider.getHandle(),
						dwParam.getValue(), pbData, dwFlags);
			} catch (CapiException capiException) {
				// The end of the enumeration is signalled only through this error code. Any other
				// CapiException propagates, and the entries collected so far are discarded with
				// it.
				if (capiException.getSystemError() == Error.ERROR_NO_MORE_ITEMS) {
					return providerAlgorithmInfoList;
				} else {
					throw capiException;
				}
			}
		}
	}

	// Lists the key container names of a crypt provider.
	// nativeCryptGetProvParamSize() gives the buffer size, then
	// each call to nativeCryptGetProvParam() returns the length
	// of the next container name in the buffer (flags=1 on the
	// first call, 0 afterwards).
	static List enumContainers(CryptProvider cryptProvider)
			throws CapiException {

		// The permission check covers both the size query and every fill call in the loop.
		checkCapiPermission();

		ProviderParam dwParam = ProviderParam.PP_ENUMCONTAINERS;
		int dwFlags = 1;
		byte[] pbData = null;
		int dataLen = 0;

		List containerNameList = new LinkedList();

		// A provider with no containers reports ERROR_NO_MORE_ITEMS already on the size query.
		// That case returns an empty list instead of an error.
		try {
			if (traceLog.isFinestTraceEnabled()) {
				StringBuffer message = new StringBuffer();
				message.append("nativeCryptGetProvParamSize: ");
				message
						.append("[CryptProvider="
								+ providerName(cryptProvider) + "]");
				message.append("[ProviderParam=" + dwParam.getValue() + "]");
				message.append("[Flags=" + dwFlags + "]");

				traceLog.trace(message, TraceLevel.FINEST);
			}

			dataLen = nativeCryptGetProvParamSize(
					cryptProvider.getHandle(), dwParam.getValue(), dwFlags);
		} catch (CapiException capiException) {
			if (capiException.getSystemError() == Error.ERROR_NO_MORE_ITEMS) {
				return containerNameList;
			} else {
				throw capiException;
			}
		}

		// The buffer is allocated once at the size reported for the parameter and reused for each
		// name. Each name is read only up to the length returned by the fill call.
		pbData = new byte[dataLen];

		while (true) {
			try {

				// The traced Data field shows the buffer before it is filled. On the first pass
				// that is all zero bytes; later it holds the previous name.
				if (traceLog.isFinestTraceEnabled()) {
					StringBuffer message = new StringBuffer();
					message.append("nativeCryptGetProvParam: ");
					message
							.append("[CryptProvider="
									+ (cryptProvider == null ? "null"
											: cryptProvider.getProviderInfo()
													.getProviderName()) + "]");

					message.append("[ProviderParam=" + dwParam.getValue()
							+ "]");

					message
							.append("[Data="
									+ (pbData == null ? "null"
											: Util
													.toASCIIString(Util
															.Base64Encode(pbData)))
									+ "]");

					message.append("[Flags=" + dwFlags + "]");

					traceLog.trace(message, TraceLevel.FINEST);
				}

				// The returned count is the number of bytes of the current name. Example: with a
				// 32-byte buffer and a returned count of 7, only bytes 0 to 6 are decoded.
				dataLen = nativeCryptGetProvParam(cryptProvider
						.getHandle(), dwParam.getValue(), pbData, dwFlags);
			} catch (CapiException capiException) {

				// ERROR_NO_MORE_ITEMS is the normal exit and returns the names gathered so far.
				// Any other error propagates and the partial list is lost.
				if (capiException.getSystemError() == Error.ERROR_NO_MORE_ITEMS) {
					return containerNameList;
				} else {
					throw capiException;
				}
			}
			// The name is decoded with the platform default charset from the leading dataLen
			// bytes. Bytes left from a longer earlier name beyond that point are ignored.
			containerNameList.add(new String(pbData, 0, dataLen));
			// Every call after the first continues the enumeration instead of restarting it.
			dwFlags = 0;
		}
	}

	/**
	 * Hands pbData to the native call unchanged; how the bytes are interpreted depends on the
	 * ProviderParam. The trace includes the full data Base64-encoded.
	 */
	static void setProvParam(CryptProvider cryptProvider,
			ProviderParam dwParam, byte[] pbData, int dwFlags)
			throws CapiException {

		checkCapiPermission();

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCryptSetProvParam: ");
			message
					.append("[CryptProvider="
							+ providerName(cryptProvider) + "]");
			message.append("[ProviderParam="
					+ (dwParam == null ? "null" : dwParam.getValue()) + "]");
			message
					.append("[Data="
							+ (pbData == null ? "null" : Util
									.toASCIIString(Util.Base64Encode(pbData)))
							+ "]");
			message.append("[Flags=" + dwFlags + "]");
			traceLog.trace(message, TraceLevel.FINEST);
		}

		nativeCryptSetProvParam(cryptProvider.getHandle(), dwParam
				.getValue(), pbData, dwFlags);
	}

	private static native void nativeCryptSetProvParam(long hProv,
			int dwParam, byte[] pbData, int dwFlags) throws CapiException;

	/**
	 * Returns null when the native call yields a zero handle. Otherwise the returned CryptKey is
	 * tied to the provider that generated it.
	 */
	static CryptKey genKey(CryptProvider cryptProvider,
			KeyAlgorithms algidKeyAlgorithm, int dwFlags)
			throws CapiException {

		checkCapiPermission();
		long hKey = 0;

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCryptGenKey: ");
			message
					.append("[CryptProvider="
							+ providerName(cryptProvider) + "]");
			// Unlike the other trace fields, the algorithm is not null-guarded, so a null
			// algidKeyAlgorithm fails here whenever FINEST tracing is on.
			message.append("[KeyAlgorithms=" + algidKeyAlgorithm.getValue()
					+ "]");
			message.append("[Flags=" + dwFlags + "]");
			traceLog.trace(message, TraceLevel.FINEST);
		}

		hKey = nativeCryptGenKey(cryptProvider.getHandle(),
				algidKeyAlgorithm.getValue(), dwFlags);

		if (hKey == 0) {
			return null;
		} else {
			return new CryptKey(cryptProvider, hKey);
		}
	}

	private static native long nativeCryptGenKey(long hProv, int algID,
			int dwFlags) throws CapiException;

	/**
	 * Unlike genKey, this has no zero-handle check: the handle is wrapped whatever value the
	 * native call returns.
	 */
	static CryptKey getUserKey(CryptProvider cryptProvider,
			KeySpec dwKeySpec) throws CapiException {

		checkCapiPermission();
		long hKey = 0;

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCryptGetUserKey: ");
			message
					.append("[CryptProvider="
							+ providerName(cryptProvider) + "]");
			message.append("[KeySpec="
					+ (dwKeySpec == null ? "null" : dwKeySpec.getValue()) + "]");
			traceLog.trace(message, TraceLevel.FINEST);
		}

		hKey = nativeCryptGetUserKey(cryptProvider.getHandle(),
				dwKeySpec.getValue());

		return new CryptKey(cryptProvider, hKey);
	}

	/**
	 * This native declares no CapiException, unlike its neighbours.
	 */
	private static native long nativeCryptGetUserKey(long hProv, int dwKeySpec);

	/**
	 * The CryptKey wrapper keeps its handle after the native destroy; this method does not clear
	 * it.
	 */
	static void destroyKey(CryptKey cryptKey) throws CapiException {

		checkCapiPermission();

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCryptDestroyKey: ");
			message
					.append("[Crypt Key="
							+ (cryptKey == null ? "null" : new Long(cryptKey
									.getHandle())) + "]");
			traceLog.trace(message, TraceLevel.FINEST);
		}

		nativeCryptDestroyKey(cryptKey.getHandle());
	}

	private static native void nativeCryptDestroyKey(long hKey)
			throws CapiException;

	/**
	 * Returns the parameter bytes from the allocating native call. The native is always given a
	 * fixed parameter set of hKey and dwParam, with no flags argument.
	 */
	static byte[] getKeyParam(CryptKey cryptKey, KeyParam dwParam)
			throws CapiException {

		checkCapiPermission();

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCryptGetKeyParam: ");
			message
					.append("[CryptKey="
							+ (cryptKey == null ? "null" : new Long(cryptKey
									.getHandle())) + "]");
			message
					.append("[KeyParam="
							+ (dwParam == null ? "null" : dwParam.getValue())
							+ "]");
			traceLog.trace(message, TraceLevel.FINEST);
		}

		return nativeCryptGetKeyParam(cryptKey.getHandle(), dwParam
				.getValue());
	}

	private static native byte[] nativeCryptGetKeyParam(long hKey,
			int dwParam) throws CapiException;

	/**
	 * The data, including key material if any is set, is Base64-encoded in full into the FINEST
	 * trace.
	 */
	static void setKeyParam(CryptKey cryptKey, KeyParam dwParam,
			byte[] pbData, int dwFlags) throws CapiException {

		checkCapiPermission();

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCryptSetKeyParam: ");
			message
					.append("[CryptKey="
							+ (cryptKey == null ? "null" : new Long(cryptKey
									.getHandle())) + "]");
			message
					.append("[KeyParam="
							+ (dwParam == null ? "null" : dwParam.getValue())
							+ "]");
			message
					.append("[Data="
							+ (pbData == null ? "null" : Util
									.toASCIIString(Util.Base64Encode(pbData)))
							+ "]");
			message.append("[Flags=" + dwFlags + "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		nativeCryptSetKeyParam(cryptKey.getHandle(), dwParam.getValue(),
				pbData, dwFlags);
	}

	private static native void nativeCryptSetKeyParam(long hKey,
			int dwParam, byte[] pbData, int dwFlags) throws CapiException;

	/**
	 * Wraps the handle returned by the native import in a CryptKey bound to cryptProvider, without
	 * a zero check. cryptKeyImportKey is optional.
	 */
	static CryptKey importKey(CryptProvider cryptProvider, byte[] pbKeyData,
			CryptKey cryptKeyImportKey, int dwFlags) throws CapiException {

		checkCapiPermission();

		// This refusal comes before the handle lookup, the trace and any native call. In FIPS mode
		// no key blob is ever passed through this method.
		if (SecurityEngine.isInFIPSMode()) {
			throw new SecurityException(
					"When in OPERATIONAL_FIPS mode, private keys cannot be transferred to MS-CAPI in plaintext format");
		}

		long keyImportHandle = 0;

		// the import key is optional; without one the handle stays 0
		if (cryptKeyImportKey != null) {
			keyImportHandle = cryptKeyImportKey.getHandle();
		}

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCryptImportKey: ");

			message
					.append("[CryptProvider="
							+ providerName(cryptProvider) + "]");

			message
					.append("[DataLength="
							+ (pbKeyData == null ? "null" : String
									.valueOf(pbKeyData.length)) + " bytes]");

			message
					.append("[CryptKey="
							+ (cryptKeyImportKey == null ? "null" : new Long(
									cryptKeyImportKey.getHandle())) + "]");
			// Only the blob length is traced here, never the key bytes themselves.
			message.append("[Flags" + dwFlags + "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		long keyHandle = nativeCryptImportKey(cryptProvider
				.getHandle(), pbKeyData, keyImportHandle, dwFlags);

		return new CryptKey(cryptProvider, keyHandle);
	}

	private native static long nativeCryptImportKey(long hProv,
			byte[] blobData, long hPubKey, int dwFlags) throws CapiException;

	/**
	 * The export-key handle passed to the native call is always 0, so blobs produced here are
	 * never wrapped with another key on this path.
	 */
	static byte[] exportKey(CryptKey cryptKey, int dwBlobType, int dwFlags)
			throws CapiException {

		checkCapiPermission();

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCryptExportKey: ");
			message
					.append("[CryptKey="
							+ (cryptKey == null ? "null" : new Long(cryptKey
									.getHandle())) + "]");
			message.append("[Blob Type=" + (dwBlobType) + "]");
			message.append("[Flags=" + (dwFlags) + "]");
			traceLog.trace(message, TraceLevel.FINEST);
		}

		return nativeCryptExportKey(cryptKey.getHandle(), 0, dwBlobType,
				dwFlags);
	}

	private native static byte[] nativeCryptExportKey(long hKey, long hExpKey,
			int dwBlobType, int dwFlags) throws CapiException;

	/**
	 * Returns the native result array as the output. The hash is optional and becomes handle 0
	 * when absent. offset and len are handed to the native call as given. The trace logs the whole
	 * input array, not just the slice.
	 */
	static byte[] encrypt(CryptKey cryptKey, CryptHash cryptHash,
			boolean finalFlag, int dwFlags, byte[] input, int offset, int len)
			throws CapiException {

		checkCapiPermission();

		long hHash = 0;
		if (null != cryptHash) {
			hHash = cryptHash.getHandle();
		}

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCryptEncrypt: ");

			message
					.append("[CryptKey="
							+ (cryptKey == null ? "null" : new Long(cryptKey
									.getHandle())) + "]");

			message.append("[CryptHash=" + hHash + "]");

			message.append("[Is Final=" + (finalFlag ? "true" : "false")
					+ "]");

			message.append("[Flags=" + dwFlags + "]");

			message
					.append("[Data="
							+ (input == null ? "null" : Util
									.toASCIIString(Util.Base64Encode(input)))
							+ "]");

			message.append("[Offset=" + (offset) + "]");

			message.append("[Length=" + (len) + "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		return nativeCryptEncrypt(cryptKey.getHandle(), hHash, finalFlag,
				dwFlags, input, offset, len);
	}

	private native static byte[] nativeCryptEncrypt(long hKey, long hHash,
			boolean finalFlag, int dwFlags, byte[] input, int offset, int len)
			throws CapiException;

	/**
	 * Mirrors encrypt: an optional hash becomes handle 0, the native call returns the output
	 * array, and the traced Data is the entire input array regardless of offset and length.
	 */
	static byte[] decrypt(CryptKey cryptKey, CryptHash cryptHash,
			boolean finalFlag, int dwFlags, byte[] input, int offset,
			int length) throws CapiException {

		checkCapiPermission();

		long hHash = 0;
		if (null != cryptHash) {
			hHash = cryptHash.getHandle();
		}

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCryptDecrypt: ");

			message
					.append("[CryptKey="
							+ (cryptKey == null ? "null" : new Long(cryptKey
									.getHandle())) + "]");

			message.append("[Hash Handle=" + hHash + "]");

			message.append("[Is Final=" + (finalFlag ? "true" : "false")
					+ "]");

			message.append("[Flags=" + dwFlags + "]");

			message
					.append("[Data="
							+ (input == null ? "null" : Util
									.toASCIIString(Util.Base64Encode(input)))
							+ "]");

			message.append("[Offset=" + (offset) + "]");
			message.append("[Length=" + (length) + "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		return nativeCryptDecrypt(cryptKey.getHandle(), hHash, finalFlag,
				dwFlags, input, offset, length);
	}

	private native static byte[] nativeCryptDecrypt(long hKey, long hHash,
			boolean finalFlag, int dwFlags, byte[] input, int offset,
			int length) throws CapiException;

	/**
	 * Fills pbBuffer in place from offset for dwLen bytes. The range check runs before anything
	 * else but after the permission check.
	 */
	static void genRandom(CryptProvider cryptProvider, byte[] pbBuffer,
			int offset, int dwLen) throws CapiException {

		checkCapiPermission();

		// Example: a 16-byte buffer with offset 10 and dwLen 8 gives 18 > 16, so
		// ArrayIndexOutOfBoundsException is thrown before any native call.
		if (offset < 0 || dwLen < 0 || offset + dwLen > pbBuffer.length) {
			throw new ArrayIndexOutOfBoundsException();
		}

		// A zero-length request returns without calling the native side, though the permission
		// check has already run.
		if (dwLen == 0) {
			return;
		}

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCryptGenRandom: ");

			message
					.append("[CryptProvider="
							+ providerName(cryptProvider) + "]");

			// The buffer is traced before it is filled, so the log shows its previous contents
			// rather than the random bytes.
			message
					.append("[Buffer="
							+ (pbBuffer == null ? "null" : Util
									.toASCIIString(Util.Base64Encode(pbBuffer)))
							+ "]");

			message.append("[Offset=" + (offset) + "]");
			message.append("[Length=" + (dwLen) + "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		nativeCryptGenRandom(cryptProvider.getHandle(), pbBuffer,
				offset, dwLen);
	}

	private native static void nativeCryptGenRandom(long hProv,
			byte[] pbBuffer, int offset, int dwLen) throws CapiException;

	/**
	 * Creates the native hash, optionally keyed, and then reads HP_HASHSIZE so the returned
	 * CryptHash knows its digest length. Example: a 20-byte reply yields hashLength 20 via toInt
	 * at offset 0.
	 */
	static CryptHash createHash(CryptProvider cryptProvider,
			HashAlgorithms hashAlgorithm, CryptKey cryptKey)
			throws CapiException {

		checkCapiPermission();

		// An absent key becomes handle 0 for the native create call.
		long keyHandle = 0;
		if (null != cryptKey) {
			keyHandle = cryptKey.getHandle();
		}

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCryptCreateHash: ");

			message
					.append("[CryptProvider="
							+ providerName(cryptProvider) + "]");

			message
					.append("[HashAlgorithms="
							+ (hashAlgorithm == null ? "null" : hashAlgorithm
									.getValue()) + "]");

			message
					.append("[CryptKey="
							+ (cryptKey == null ? "null" : new Long(cryptKey
									.getHandle())) + "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		long hHash = nativeCryptCreateHash(cryptProvider.getHandle(),
				hashAlgorithm.getValue(), keyHandle);

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCryptGetHashParam: ");
			message.append("[Hash Handle=" + hHash + "]");
			message.append("[Hash Parameter=" + HashParam.HP_HASHSIZE.getValue()
					+ "]");
			message.append("[Flags=0]");
			traceLog.trace(message, TraceLevel.FINEST);
		}

		// This second native call runs on the new handle right away. If it throws, the hash handle
		// just created is not wrapped in a CryptHash.
		byte[] data = nativeCryptGetHashParam(hHash,
				HashParam.HP_HASHSIZE.getValue(), 0);

		int hashLength = CapiConstants.toInt(data, 0);

		return new CryptHash(hHash, cryptProvider,
				hashAlgorithm, hashLength);
	}

	private native static long nativeCryptCreateHash(long hProv, int algId,
			long hKey) throws CapiException;

	/**
	 * The native hash handle is destroyed, but the CryptHash wrapper keeps its handle value.
	 */
	static void destroyHash(CryptHash cryptHash) throws CapiException {

		checkCapiPermission();

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCryptDestroyHash: ");
			message
					.append("[CryptHash="
							+ (cryptHash == null ? "null" : new Long(cryptHash
									.getHandle())) + "]");
			traceLog.trace(message, TraceLevel.FINEST);
		}

		nativeCryptDestroyHash(cryptHash.getHandle());
	}

	private native static void nativeCryptDestroyHash(long hHash)
			throws CapiException;

	/**
	 * Adds pbData[offset, offset+len) to the running hash. Bounds are checked up front, and a zero
	 * length returns after the permission check with no native call.
	 */
	static void hashData(CryptHash cryptHash, byte[] pbData, int offset,
			int len, int dwFlags) throws CapiException {

		checkCapiPermission();

		// Example: a 10-byte array with offset 4 and len 6 passes (10 <= 10); with len 7 it throws
		// before tracing.
		if (offset < 0 || len < 0 || offset + len > pbData.length) {
			throw new ArrayIndexOutOfBoundsException();
		}

		if (len == 0) {
			return;
		}

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCryptHashData: ");
			message
					.append("[CryptHash="
							+ (cryptHash == null ? "null" : new Long(cryptHash
									.getHandle())) + "]");
			message
					.append("[Data="
							+ (pbData == null ? "null" : Util
									.toASCIIString(Util.Base64Encode(pbData)))
							+ "]");
			message.append("[Offset=" + offset + "]");
			message.append("[Length=" + len + "]");
			message.append("[Flags" + dwFlags + "]");
			traceLog.trace(message, TraceLevel.FINEST);
		}

		nativeCryptHashData(cryptHash.getHandle(), pbData, offset,
				len, dwFlags);
	}

	private native static void nativeCryptHashData(long hHash, byte[] pbData,
			int offset, int len, int dwFlags) throws CapiException;

	/**
	 * The native call always receives flags 0; callers cannot pass flags through this wrapper.
	 */
	static byte[] getHashParam(CryptHash cryptHash, HashParam dwParam)
			throws CapiException {

		checkCapiPermission();

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCryptGetHashParam: ");

			message
					.append("[CryptHash="
							+ (cryptHash == null ? "null" : new Long(cryptHash
									.getHandle())) + "]");

			message
					.append("[HashParam="
							+ (dwParam == null ? "null" : dwParam.getValue())
							+ "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		return nativeCryptGetHashParam(cryptHash.getHandle(),
				dwParam.getValue(), 0);
	}

	private native static byte[] nativeCryptGetHashParam(long hHash,
			int dwParam, int dwFlags) throws CapiException;

	/**
	 * The native set call takes no flags argument. pbData is logged in full under FINEST tracing.
	 */
	static void setHashParam(CryptHash cryptHash, HashParam dwParam,
			byte[] pbData) throws CapiException {

		checkCapiPermission();

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCryptSetHashParam: ");

			message
					.append("[CryptHash="
							+ (cryptHash == null ? "null" : new Long(cryptHash
									.getHandle())) + "]");

			message
					.append("[HashParam="
							+ (dwParam == null ? "null" : dwParam.getValue())
							+ "]");

			message
					.append("[Data="
							+ (pbData == null ? "null" : Util
									.toASCIIString(Util.Base64Encode(pbData)))
							+ "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		nativeCryptSetHashParam(cryptHash.getHandle(), dwParam.getValue(),
				pbData);
	}

	private native static void nativeCryptSetHashParam(long hHash,
			int dwParam, byte[] pbData) throws CapiException;

	/**
	 * The signing key is selected by KeySpec inside the provider that owns the hash, not passed as
	 * a key handle. The signature bytes come back as the native result.
	 */
	static byte[] signHash(CryptHash cryptHash, KeySpec dwKeySpec,
			int dwFlags) throws CapiException {

		checkCapiPermission();

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCryptSignHash: ");
			message
					.append("[CryptHash="
							+ (cryptHash == null ? "null" : new Long(cryptHash
									.getHandle())) + "]");
			message
					.append("[KeySpec="
							+ (dwKeySpec == null ? "null" : dwKeySpec.getValue())
							+ "]");
			message.append("[Flags=" + dwFlags + "]");
			traceLog.trace(message, TraceLevel.FINEST);
		}

		return nativeCryptSignHash(cryptHash.getHandle(), dwKeySpec.getValue(),
				dwFlags);
	}

	private native static byte[] nativeCryptSignHash(long hHash,
			int dwKeySpec, int dwFlags) throws CapiException;

	/**
	 * Opens a store with a byte-array parameter. An absent provider becomes handle 0. The returned
	 * handle is wrapped without a zero check, unlike openStringStore.
	 */
	static CertStore openStore(CertStoreProvType dwStoreProvType,
			int dwMsgAndCertEncodingType, CryptProvider cryptProvider,
			int dwFlags, byte[] pvPara) throws CapiException {

		checkCapiPermission();

		long hCryptProvider = 0;
		if (null != cryptProvider) {
			hCryptProvider = cryptProvider.getHandle();
		}

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();

			message.append("nativeCertOpenStore: ");
			message
					.append("[CertStoreProvType="
							+ (dwStoreProvType == null ? "null"
									: dwStoreProvType.getValue()) + "]");

			message
					.append("[encodingType="
							+ (dwMsgAndCertEncodingType) + "]");

			message
					.append("[Cryptprovider="
							+ (cryptProvider == null ? "null" : cryptProvider
									.getContainerName()) + "]");

			message.append("[Flags=" + (dwFlags) + "]");

			message
					.append("[Parameter="
							+ (pvPara == null ? "null" : Util
									.toASCIIString(Util.Base64Encode(pvPara))) + "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		long hCryptStore = nativeCertOpenStore(dwStoreProvType.getValue(),
				dwMsgAndCertEncodingType, hCryptProvider, dwFlags, pvPara);

		return new CertStore(hCryptStore);
	}

	private native static long nativeCertOpenStore(int dwStoreProvType,
			int dwMsgAndCertEncodingType, long hCryptProv, int dwFlags,
			byte[] pvPara) throws CapiException;

	/**
	 * Same as openStore, but the store parameter is a String. A zero native handle yields null
	 * here instead of a wrapper.
	 */
	static CertStore openStringStore(CertStoreProvType dwStoreProvType,
			int dwMsgAndCertEncodingType, CryptProvider cryptProvider,
			int dwFlags, String pvPara) throws CapiException {

		checkCapiPermission();

		long hCryptProvider = 0;
		if (null != cryptProvider) {
			hCryptProvider = cryptProvider.getHandle();
		}

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();

			message.append("nativeCertOpenStoreStringParameter: ");

			message
					.append("[CertStoreProvType="
							+ (dwStoreProvType == null ? "null"
									: dwStoreProvType.getValue()) + "]");

			message
					.append("[encodingType="
							+ (dwMsgAndCertEncodingType) + "]");

			message
					.append("[Cryptprovider="
							+ (cryptProvider == null ? "null" : cryptProvider
									.getContainerName()) + "]");

			message.append("[Flags=" + (dwFlags) + "]");

			message.append("[Parameter="
					+ (pvPara == null ? "null" : pvPara) + "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		long hCryptStore = nativeCertOpenStoreStringParameter(dwStoreProvType
				.getValue(), dwMsgAndCertEncodingType, hCryptProvider, dwFlags,
				pvPara);

		if (hCryptStore == 0) {
			return null;
		}

		return new CertStore(hCryptStore);
	}

	private native static long nativeCertOpenStoreStringParameter(
			int dwStoreProvType, int dwMsgAndCertEncodingType,
			long hCryptProv, int dwFlags, String pvPara) throws CapiException;

	/**
	 * An absent provider becomes handle 0. The store handle is wrapped whatever its value, without
	 * the null-on-zero rule of openStringStore.
	 */
	static CertStore openSystemStore(CryptProvider cryptProvider, String storeName)
			throws CapiException {

		checkCapiPermission();

		long hCryptProvider = 0;
		if (null != cryptProvider) {
			hCryptProvider = cryptProvider.getHandle();
		}

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();

			message.append("nativeCertOpenSystemStore: ");

			message
					.append("[CryptProvider="
							+ (cryptProvider == null ? "null" : cryptProvider
									.getContainerName()) + "]");

			message.append("[Store Name=" + (storeName == null ? "null" : storeName)
					+ "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		long hCryptStore = nativeCertOpenSystemStore(hCryptProvider,
				storeName);

		return new CertStore(hCryptStore);
	}

	private native static long nativeCertOpenSystemStore(long hCryptProv,
			String storeName) throws CapiException;

	/**
	 * Returns the native int unchanged. The CertStore wrapper keeps its handle afterwards.
	 */
	static int closeStore(CertStore certStore, int dwFlags)
			throws CapiException {

		checkCapiPermission();

		int hrRetval = 0;

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();

			message.append("nativeCertCloseStore: ");

			message
					.append("[CertStore="
							+ (certStore == null ? "null" : new Long(
									certStore.getHandle())) + "]");

			message.append("[flags=" + dwFlags + "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		hrRetval = nativeCertCloseStore(certStore.getHandle(), dwFlags);

		return hrRetval;
	}

	private native static int nativeCertCloseStore(long hCertStore,
			int dwFlags) throws CapiException;

	/**
	 * Returns the property id that follows propId on the context. A null propId becomes 0, which
	 * starts the enumeration at the first property, and each result can be passed back in to get
	 * the next. This method declares no CapiException.
	 */
	static CertPropertyId enumCertContextProperties(CertContext pCertContext,
			CertPropertyId propId) {

		checkCapiPermission();

		int propID = 0;
		if (propId != null) {
			propID = propId.getValue();
		}

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("nativeCertEnumCertificateContextProperties: ");
			message
					.append("[CertContext="
							+ (subjectName(pCertContext)));
			message.append("[CertPropertyId="
					+ (propId == null ? "null" : propId.getValue()));
			traceLog.trace(message, TraceLevel.FINEST);
		}
		return CertPropertyId.fromValue(nativeCertEnumCertificateContextProperties(
				pCertContext.getHandle(), propID));
	}

	private native static int nativeCertEnumCertificateContextProperties(
			long hCertContext, int dwPropId);

	/**
	 * The new CertContext calls loadCertBytes before it is returned, so its encoded certificate is
	 * available to subjectName and other readers.
	 */
	static CertContext createCertContext(int dwCertEncodingType,
			byte[] pbCertEncoded) throws CapiException {

		checkCapiPermission();

		long nativeCertContext = 0;

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();

			message.append("nativeCertCreateCertificateContext: ");

			message.append("[certEncodingType="
					+ (dwCertEncodingType) + "]");

			message.append("[encodedCertificate=");
			message
					.append(pbCertEncoded == null ? "null" : Util
							.toASCIIString(Util.Base64Encode(pbCertEncoded)) + "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		// The returned handle is wrapped without a zero check.
		nativeCertContext = nativeCertCreateCertificateContext(
				dwCertEncodingType, pbCertEncoded);

		CertContext certContext = new CertContext(nativeCertContext);

		certContext.loadCertBytes();

		return certContext;

	}

	private native static long nativeCertCreateCertificateContext(
			int dwCertEncodingType, byte[] pbCertEncoded) throws CapiException;

	/**
	 * Returns the next certificate after pPrevCertContext, or the first one when it is null. It
	 * returns null at the end of the store. Pass each result back as the previous context to walk
	 * the whole store.
	 */
	static CertContext enumCertsInStore(CertStore pCertStore,
			CertContext pPrevCertContext) throws CapiException {

		checkCapiPermission();

		long nativeCertContext = 0;
		String pCertName = null;
		long prevCert = 0;

		if (traceLog.isFinestTraceEnabled()) {
			// The subject name is taken before the previous context's handle is cleared below.
			pCertName = subjectName(pPrevCertContext);
		}

		// The previous context's handle is handed to the native call and then cleared on the
		// wrapper. This happens before the call, so the wrapper no longer holds it even if the
		// native call throws.
		if (null != pPrevCertContext) {
			prevCert = pPrevCertContext.getHandle();
			/*
			 * clear the handle since the native call frees up the structure for
			 * the previous cert context
			 */
			pPrevCertContext.clearHandle();
		}

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();

			message.append("nativeCertEnumCertificatesInStore: ");

			message
					.append("[CertStore="
							+ (pCertStore == null ? "null" : new Long(
									pCertStore.getHandle())) + "]");

			message.append("[CertContext=" + pCertName + "]");

			traceLog.trace(message.toString(), TraceLevel.FINEST);
		}

		nativeCertContext = nativeCertEnumCertificatesInStore(pCertStore
				.getHandle(), prevCert);

		// Zero marks the end of the enumeration.
		if (0 != nativeCertContext) {
			CertContext certContext = new CertContext(nativeCertContext);
			// Each returned context gets its encoded bytes through getCertBytes, which checks the
			// permission again.
			byte[] certBytes = getCertBytes(certContext);
			certContext.setCertBytes(certBytes);
			return certContext;
		} else {
			return null;
		}
	}

	private native static long nativeCertEnumCertificatesInStore(
			long hCertStore, long pPrevCertContext) throws CapiException;

	/**
	 * Returns the encoded certificate bytes for the context's native handle. enumCertsInStore uses
	 * this to fill the bytes of each context it returns.
	 */
	static byte[] getCertBytes(CertContext certContext) throws CapiException {

		checkCapiPermission();

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();

			message.append("nativeGetCertBytes: ");

			message
					.append("[CertContext="
							+ (subjectName(certContext)) + "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		return nativeGetCertBytes(certContext.getHandle());
	}

	private native static byte[] nativeGetCertBytes(long certContext)
			throws CapiException;

	/**
	 * Wraps the duplicated handle in a new CertContext. Unlike createCertContext and
	 * enumCertsInStore, no certificate bytes are loaded into the new wrapper.
	 */
	static CertContext duplicateCertContext(CertContext pCertContext)
			throws CapiException {

		checkCapiPermission();

		long nativeCertContext = 0;

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();

			message.append("nativeCertDuplicateCertificateContext: ");

			message
					.append("[CertContext="
							+ (subjectName(pCertContext)));

			traceLog.trace(message, TraceLevel.FINEST);
		}

		nativeCertContext = nativeCertDuplicateCertificateContext(pCertContext
				.getHandle());

		return new CertContext(nativeCertContext);
	}

	private native static long nativeCertDuplicateCertificateContext(
			long certContext) throws CapiException;

	/**
	 * Frees the native context, but unlike deleteCertFromStore it does not clear the wrapper's
	 * handle.
	 */
	static void freeCertContext(CertContext pCertContext)
			throws CapiException {

		checkCapiPermission();

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();

			message.append("nativeCertFreeCertificateContext: ");

			message
					.append("[CertContext="
							+ (subjectName(pCertContext)) + "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		nativeCertFreeCertificateContext(pCertContext.getHandle());
	}

	private native static void nativeCertFreeCertificateContext(
			long certContext) throws CapiException;

	/**
	 * The result type depends on the property and is decided by the native call. A null dwPropId
	 * is only tolerated by the trace.
	 */
	static Object getCertContextProperty(CertContext pCertContext,
			CertPropertyId dwPropId) throws CapiException {

		checkCapiPermission();

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();

			message.append("nativeCertGetCertificateContextProperty: ");

			message
					.append("[CertContext="
							+ (subjectName(pCertContext)) + "]");

			message.append("[CertPropertyId=" + (dwPropId) + "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		return nativeCertGetCertificateContextProperty(pCertContext
				.getHandle(), dwPropId.getValue());
	}

	private native static Object nativeCertGetCertificateContextProperty(
			long pCertContext, int dwPropId) throws CapiException;

	/**
	 * The object's toString is what appears in the trace, so a large property value is logged in
	 * full.
	 */
	static void setCertContextProperty(CertContext pCertContext,
			CertPropertyId dwPropId, Object object) throws CapiException {

		checkCapiPermission();

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();

			message.append("nativeCertSetCertificateContextProperty: ");

			message
					.append("[CertContext="
							+ (subjectName(pCertContext)) + "]");

			message
					.append("[CertPropertyId="
							+ (dwPropId == null ? "null" : dwPropId.getValue()) + "]");

			message
					.append("[Object Property="
							+ (object == null ? "null" : object.toString())
							+ "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		nativeCertSetCertificateContextProperty(pCertContext.getHandle(),
				dwPropId.getValue(), object);
	}

	private native static void nativeCertSetCertificateContextProperty(
			long pCertContext, int dwPropId, Object object)
			throws CapiException;

	/**
	 * pCertStore, pCertContext and dwAddDisposition must all be non-null for the native call, even
	 * though the trace tolerates nulls.
	 */
	static void addCertToStore(CertStore pCertStore,
			CertContext pCertContext, CertStoreAddDisposition dwAddDisposition)
			throws CapiException {

		checkCapiPermission();

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();
			message.append("CertAddCertificateContextToStore: ");
			message
					.append("[CertStore="
							+ (pCertStore == null ? "null" : new Long(
									pCertStore.getHandle())) + "]");
			message
					.append("[CertContext="
							+ (subjectName(pCertContext))
							+ "]");
			message
					.append("[CertStoreAddDisposition="
							+ (dwAddDisposition == null ? "null"
									: dwAddDisposition.getValue()) + "]");
			traceLog.trace(message.toString(), TraceLevel.FINEST);
		}

		nativeCertAddCertificateContextToStore(pCertStore.getHandle(),
				pCertContext.getHandle(), dwAddDisposition.getValue());

	}

	private native static void nativeCertAddCertificateContextToStore(
			long hCertStore, long pCertContext, int dwAddDisposition)
			throws CapiException;

	/**
	 * The handle is cleared in finally, so after this call the CertContext wrapper no longer holds
	 * its handle, whether the native delete succeeded or threw.
	 */
	static void deleteCertFromStore(CertContext pCertName)
			throws CapiException {

		checkCapiPermission();

		try {
			if (traceLog.isFinestTraceEnabled()) {
				StringBuffer message = new StringBuffer();

				message.append("nativeCertDeleteCertificateFromStore: ");

				message
						.append("[CertContext="
								+ (subjectName(pCertName)));

				traceLog.trace(message, TraceLevel.FINEST);
			}

			nativeCertDeleteCertificateFromStore(pCertName.getHandle());
		} finally {
			pCertName.clearHandle();
		}
	}

	private native static void nativeCertDeleteCertificateFromStore(
			long pCertName) throws CapiException;

	/**
	 * Returns the next matching certificate after pPrevCertContext, or null once CRYPT_E_NOT_FOUND
	 * is reported. Unlike the other wrappers, tracing runs before the permission check, though no
	 * native call happens before it.
	 */
	static CertContext findCertInStore(CertStore pCertStore,
			int dwCertEncodingType, int dwFindFlags,
			CertFindType dwFindType, Object pvFindPara,
			CertContext pPrevCertContext) throws CapiException {

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();

			message.append("nativeCertFindCertificateInStore: ");

			message
					.append("[CertStore="
							+ (pCertStore == null ? "null" : new Long(
									pCertStore.getHandle())) + "]");

			message.append("[certEncodingType="
					+ (dwCertEncodingType) + "]");

			message.append("[findFlags=" + (dwFindFlags) + "]");

			message
					.append("[CertFindType="
							+ (dwFindType == null ? "null" : dwFindType.getValue())
							+ "]");

			message
					.append("[findParameters="
							+ (pvFindPara == null ? "null" : pvFindPara
									.toString()) + "]");

			message
					.append("[CertContext="
							+ (subjectName(pPrevCertContext))
							+ "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		checkCapiPermission();

		long pPrevCert = 0;
		// A null previous context becomes 0, which starts the search at the beginning of the
		// store.
		if (pPrevCertContext != null) {
			pPrevCert = pPrevCertContext.getHandle();
		}

		try {
			long certContext = nativeCertFindCertificateInStore(pCertStore.getHandle(),
					dwCertEncodingType, dwFindFlags, dwFindType.getValue(),
					pvFindPara, pPrevCert);

			// A found certificate is wrapped without loading its bytes, unlike the contexts from
			// enumCertsInStore.
			return new CertContext(certContext);
		} catch (CapiException capiException) {

			if (capiException.getSystemError() == Error.CRYPT_E_NOT_FOUND) {

				/*
				 * CRYPT_E_NOT_FOUND means that no (further) matching
				 * certificate is in the store.
				 */
				return null;
			}

			// Errors other than CRYPT_E_NOT_FOUND propagate to the caller.
			throw capiException;
		} finally {
			// This runs for every outcome (found, not found or error), so the previous context's
			// handle is always cleared once it has been passed to the native call.
			if (pPrevCertContext != null) {
				/*
				 * clear the handle since the previous cert context has been
				 * handed to the native call
				 */
				pPrevCertContext.clearHandle();
			}
		}
	}

	private native static long nativeCertFindCertificateInStore(
			long hCryptStore, int dwCertEncodingType, int dwFindFlags,
			int dwFindType, Object pvFindPara, long pPrevCertContext)
			throws CapiException;

	// The chain is built by nativeCertGetCertificateChain; its elements are
	// then filled into the CertChainContext by nativeProcessCertChainContext.
	static CertChainContext getCertChain(CertContext pCertContext,
			Date pTime, CertStore pHistoryStore, int flags)
			throws CapiException {

		checkCapiPermission();

		// 0 selects the default chain engine
		long cchainEngine = 0;
		// pCertContext must be non-null; its handle is read before any tracing.
		long hCertContext = pCertContext.getHandle();
		long timePTR = 0;
		long hCertStore = 0;

		if (null != pTime) {
			// Date milliseconds become whole seconds, with integer division truncating. Example:
			// 1500 ms gives 1. With no date, 0 is passed.
			timePTR = pTime.getTime() / 1000;
		}

		// An absent history store becomes handle 0.
		if (null != pHistoryStore) {
			hCertStore = pHistoryStore.getHandle();
		}

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();

			message.append("nativeCertGetCertificateChain: ");

			message.append("[ChainEngine=" + cchainEngine + "]");

			message
					.append("[CertContext="
							+ (subjectName(pCertContext)) + "]");

			message.append("[DateTime=" + (timePTR) + "]");

			message.append("[CertStore=" + (hCertStore) + "]");

			message.append("[Flags =" + (flags) + "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		long certChainContext = nativeCertGetCertificateChain(cchainEngine,
				hCertContext, timePTR, hCertStore, flags);

		// The wrapper is created from the chain handle first, so the second native call can write
		// the chain's elements into it.
		CertChainContext certChainContextElement = new CertChainContext(
				certChainContext);

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();

			message.append("nativeProcessCertChainContext: ");

			message
					.append("[CertContext="
							+ (subjectName(pCertContext)) + "]");

			message.append("[DateTime="
					+ (pTime == null ? "null" : pTime) + "]");

			message
					.append("[CertStore="
							+ (pHistoryStore == null ? "null" : new Long(
									pHistoryStore.getHandle())) + "]");

			message.append("[Flags=" + (flags) + "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		// The int result of the processing call is not used. The filled wrapper is returned.
		nativeProcessCertChainContext(certChainContextElement.getHandle(),
				certChainContextElement);

		return certChainContextElement;
	}

	private native static long nativeCertGetCertificateChain(long cchainEngine,
			long hCertContext, long timePTR, long hCertStore, int flags)
			throws CapiException;

	private native static int nativeProcessCertChainContext(long certContext,
			CertChainContext certChainContext) throws CapiException;

	/**
	 * The handle passed to the native free comes from the chain wrapper. This method declares no
	 * CapiException, and the wrapper keeps its handle afterwards.
	 */
	static void freeCertChain(CertChainContext pPrevChainCntxt) {
		checkCapiPermission();

		if (traceLog.isFinestTraceEnabled()) {
			StringBuffer message = new StringBuffer();

			message.append("nativeCertFreeCertificateChain: ");

			message
					.append("[CertChainContext="
							+ (chainToString(pPrevChainCntxt)) + "]");

			traceLog.trace(message, TraceLevel.FINEST);
		}

		nativeCertFreeCertificateChain(pPrevChainCntxt.getHandle());
	}

	private native static void nativeCertFreeCertificateChain(long certChainContext);

	/**
	 * Used only for traces. It decodes the cached certificate bytes and returns the subject DN, or
	 * the text "null" when the context is null or the bytes do not parse.
	 */
	private static String subjectName(CertContext certContext) {
		if (certContext != null) {
			try {
				X509Certificate certToCheck = new X509Certificate(certContext
						.getCertBytes());
				return certToCheck.getSubjectDN().getName();
			} catch (CertificateException ce) {
				// only used for tracing, so an unreadable certificate
				// is reported as "null"
			}
		}
		return "null";
	}

	/**
	 * Returns the text "null" when either the provider or its ProviderInfo is absent. Otherwise it
	 * returns whatever name ProviderInfo holds.
	 */
	private static String providerName(CryptProvider cryptProvider) {
		if (cryptProvider != null) {
			ProviderInfo pInfo = cryptProvider.getProviderInfo();
			if (pInfo != null) {
				return pInfo.getProviderName();
			} 
		}
		return "null";
	}

	/**
	 * Builds a trace string of subject DNs in list order. Example: a two-certificate chain gives
	 * "{[CN=leaf]-->[CN=root]}". A certificate that fails to parse is written as bare "null", and
	 * a null chain gives "{null}".
	 */
	private static String chainToString(CertChainContext pPrevChainCntxt) {
		if (pPrevChainCntxt != null) {
			List certChain = pPrevChainCntxt.getCertChain();
			StringBuffer s = new StringBuffer();
			Iterator itr = certChain.iterator();

			s.append("{");
			while (itr.hasNext()) {
				CertContext certCntxt = (CertContext) itr.next();
				try {
					X509Certificate cert = new X509Certificate(certCntxt.getCertBytes());
					s.append("[" + cert.getSubjectDN().toString() + "]");
					
				} catch (Exception cx) {
					s.append("null");
				}
				if (itr.hasNext()) {
					s.append("-->");
				}
			}
			s.append("}");
			return s.toString();
		}
		return "{null}";
	}
}
