package com.solrator.toolkit.capi;

import com.solrator.toolkit.credentials.CapiPrivateKey;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.x509.policies.EntrustAsymKeyType;

import iaik.x509.extensions.KeyUsage;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * A key pair held in a CAPI key container.
 */
public class CryptKey {

	/** CRYPT_EXPORTABLE */
	private static final int CRYPT_EXPORTABLE = 1;
	/** Blob types and version */
	private static final int PUBLICKEYBLOB = 6;
	private static final int PRIVATEKEYBLOB = 7;
	private static final int CUR_BLOB_VERSION = 2;
	/** The usages (keyEncipherment, dataEncipherment, keyAgreement) that need a key-exchange key */
	private static final int ENCIPHERMENT_USAGES = KeyUsage.keyEncipherment
			| KeyUsage.dataEncipherment | KeyUsage.keyAgreement;

	private final CryptProvider provider;
	private long handle;
	private KeySpec keySpec;

	CryptKey(CryptProvider provider, long handle) {
		this.provider = provider;
		this.handle = handle;
	}

	public long getHandle() {
		return handle;
	}

	public CryptProvider getCryptProvider() {
		return provider;
	}

	public KeySpec getKeySpec() {
		return keySpec;
	}

	/** The container's key pair of that kind. */
	public static CryptKey getInstance(CryptProvider provider, KeySpec keySpec)
			throws CapiException {
		CryptKey key = JniCapi.getUserKey(provider, keySpec);
		key.keySpec = keySpec;
		return key;
	}

	/**
	 * Generates a key pair of the given type in the provider's container; flags are the CRYPT_*
	 * protection flags (1 exportable, 2 user protected).
	 */
	public static KeyPair generateKeyPair(CryptProvider provider, EntrustAsymKeyType keyType,
			KeySpec keySpec, int flags) throws CapiException {
		KeyAlgorithms algorithm;
		if (keyType.isRsaKeyType()) {
			algorithm = keySpec == KeySpec.AT_SIGNATURE ? KeyAlgorithms.CALG_RSA_SIGN
					: KeyAlgorithms.CALG_RSA_KEYX;
		} else if ("DSA".equals(keyType.getKeyAlgorithm())) {
			algorithm = KeyAlgorithms.CALG_DSS_SIGN;
		} else {
			throw new CapiException("Unsupported key type for MSCAPI: " + keyType.getName());
		}
		// the key length goes in the upper 16 bits of the flags
		CryptKey key = JniCapi.genKey(provider, algorithm, keyType.getKeySizeBits() << 16 | flags);
		key.keySpec = keySpec;
		return new KeyPair(key.getPublicKey(), CapiPrivateKey.getInstance(key));
	}

	/**
	 * Imports an RSA private key into the provider's container, as a signature key when its
	 * usage allows no encipherment, else as a key-exchange key.
	 */
	public static CapiPrivateKey importPrivateKey(CryptProvider provider, PrivateKey privateKey,
			KeyUsage usage, int flags, boolean exportable) throws CapiException {
		if (!(privateKey instanceof RSAPrivateCrtKey)) {
			throw new CapiException("Unsupported key type for import into MSCAPI: "
					+ privateKey.getAlgorithm());
		}
		RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) privateKey;
		KeySpec keySpec = usage != null && (usage.get() & ENCIPHERMENT_USAGES) == 0
				? KeySpec.AT_SIGNATURE : KeySpec.AT_KEYEXCHANGE;
		KeyAlgorithms algorithm = keySpec == KeySpec.AT_SIGNATURE ? KeyAlgorithms.CALG_RSA_SIGN
				: KeyAlgorithms.CALG_RSA_KEYX;
		int bits = rsa.getModulus().bitLength();
		int len = (bits + 7) / 8;
		int half = (bits + 15) / 16;
		// BLOBHEADER, RSAPUBKEY ("RSA2", bit length, public exponent), then the numbers, each
		// least significant byte first
		byte[] blob = new byte[20 + len * 2 + half * 5];
		blob[0] = PRIVATEKEYBLOB;
		blob[1] = CUR_BLOB_VERSION;
		putInt(blob, 4, algorithm.getValue());
		putInt(blob, 8, 0x32415352);
		putInt(blob, 12, bits);
		putInt(blob, 16, rsa.getPublicExponent().intValue());
		int offset = 20;
		BigInteger[] numbers = { rsa.getModulus(), rsa.getPrimeP(), rsa.getPrimeQ(),
				rsa.getPrimeExponentP(), rsa.getPrimeExponentQ(), rsa.getCrtCoefficient(),
				rsa.getPrivateExponent() };
		int[] lengths = { len, half, half, half, half, half, len };
		for (int i = 0; i < numbers.length; i++) {
			CapiUtils.encodeBigInteger(blob, offset, lengths[i], numbers[i]);
			offset += lengths[i];
		}
		try {
			CryptKey key = JniCapi.importKey(provider, blob, null,
					flags | (exportable ? CRYPT_EXPORTABLE : 0));
			key.keySpec = keySpec;
			return CapiPrivateKey.getInstance(key);
		} finally {
			java.util.Arrays.fill(blob, (byte) 0);
		}
	}

	/** The public half, read from the container as a PUBLICKEYBLOB. */
	public PublicKey getPublicKey() throws CapiException {
		byte[] blob = JniCapi.exportKey(this, PUBLICKEYBLOB, 0);
		int bits = CapiConstants.toInt(blob, 12);
		try {
			if (CapiConstants.toInt(blob, 4) == KeyAlgorithms.CALG_DSS_SIGN.getValue()) {
				// DSSPUBKEY ("DSS1", bit length), then p, q (20 bytes), g and y, each least
				// significant byte first
				int len = (bits + 7) / 8;
				BigInteger p = CapiUtils.decodeBigInteger(blob, 16, len);
				BigInteger q = CapiUtils.decodeBigInteger(blob, 16 + len, 20);
				BigInteger g = CapiUtils.decodeBigInteger(blob, 36 + len, len);
				BigInteger y = CapiUtils.decodeBigInteger(blob, 36 + 2 * len, len);
				return KeyFactory.getInstance("DSA").generatePublic(
						new DSAPublicKeySpec(y, p, q, g));
			}
			BigInteger exponent = BigInteger.valueOf(CapiConstants.toInt(blob, 16) & 0xffffffffL);
			BigInteger modulus = CapiUtils.decodeBigInteger(blob, 20, (bits + 7) / 8);
			return KeyFactory.getInstance("RSA").generatePublic(
					new RSAPublicKeySpec(modulus, exponent));
		} catch (GeneralSecurityException e) {
			throw new CapiException("Unable to decode the public key from MSCAPI", e);
		}
	}

	public void setKeyParam(KeyParam param, byte[] data) throws CapiException {
		JniCapi.setKeyParam(this, param, data, 0);
	}

	/** Signs the data's hash (PKCS#1 v1.5) with this key; the signature in big-endian order. */
	public byte[] sign(HashAlgorithms algorithm, byte[] data) throws CapiException {
		CryptHash hash = JniCapi.createHash(provider, algorithm, null);
		try {
			JniCapi.hashData(hash, data, 0, data.length, 0);
			byte[] signature = JniCapi.signHash(hash, keySpec, 0);
			// CAPI gives the number little-endian
			for (int i = 0, j = signature.length - 1; i < j; i++, j--) {
				byte b = signature[i];
				signature[i] = signature[j];
				signature[j] = b;
			}
			return signature;
		} finally {
			JniCapi.destroyHash(hash);
		}
	}

	/** Releases the key handle once (the key stays in its container). */
	public void close() throws CapiException {
		if (handle != 0) {
			try {
				JniCapi.destroyKey(this);
			} finally {
				handle = 0;
			}
		}
	}

	private static void putInt(byte[] data, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			data[offset + i] = (byte) (value >>> (8 * i));
		}
	}
}
