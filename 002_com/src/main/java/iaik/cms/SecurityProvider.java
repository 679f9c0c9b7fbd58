package iaik.cms;

import com.solrator.toolkit.security.crypto.ec.EcParameterFactory;
import com.solrator.toolkit.security.crypto.key.X9_63KeyDeriver;
import com.solrator.toolkit.security.provider.KeyWithLength;
import com.solrator.toolkit.util.SecureUtils;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.dh.ESDHKEKParameterSpec;
import iaik.utils.CryptoUtils;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is the delegate for the security provider implementation. An applications can provider
 * it's own security provider implementation by subclassing this class. For this a custom security
 * provider must be registered using</br>
 * <code>SecurityProvider.setSecurityProvider(new MySecurityProvider());
 * </code>
 * </br></br>
 * If the class <code>iaik.cms.IaikProvider</code> is available, it is used as the default implementation.
 */
public class SecurityProvider {

    /** Debug mode setting. */
    static private boolean debugMode = false;

    static {
        debugMode = DebugCMS.getDebugMode() && debugMode;
    }

    /** Constant debug output flag. */
    private static final boolean enabled = true;

    /** Saved implementation of the security provider. */
    private static SecurityProvider instance = null;

    /** Security provider name. */
    protected String providerName;

    /** Preferred provider list. */
	protected String[] providerNames;

	/** Default random generator. */
    protected SecureRandom random;

	/** Constant for no signature operation. */
	public static final int SIGNATURE_NONE = 0;
	/** Constant for signature creation. */
	public static final int SIGNATURE_SIGN = 1;
	/** Constant for signature verification. */
	public static final int SIGNATURE_VERIFY = 2;


	/** Constant for no cipher operation. */
	public static final int CIPHER_NONE = 0;

	/** Constant for encryption. */
	public static final int CIPHER_ENCRYPT = 1;
	/** Constant for decryption. */
	public static final int CIPHER_DECRYPT = 2;
	/** Constant for key wrapping. */
	public static final int CIPHER_WRAP = 3;
	/** Constant for key unwrapping. */
	public static final int CIPHER_UNWRAP = 4;


	// implementation names
	/** Constant for DSA implementation. */
	static public final String IMPLEMENTATION_NAME_DSA = "DSA";
	/** Constant for ECDSA implementation. */
	static public final String IMPLEMENTATION_NAME_ECDSA = "ECDSA";
	/** Constant for RSA implementation. */
	static public final String IMPLEMENTATION_NAME_RSA = "RSA";

	// some String constants
	/** Constant for MD5 digest. */
	public static final String ALG_DIGEST_MD5 = com.solrator.toolkit.asn1.structures.AlgorithmID.MessageDigestAlgs.md5.getJCAAlgName();
	/** Constant for SHA digest. */
	public static final String ALG_DIGEST_SHA = com.solrator.toolkit.asn1.structures.AlgorithmID.MessageDigestAlgs.id_sha1.getJCAAlgName();


	/** Constant for HmacMD5 hash algorithm. */
	public final static String ALG_HMAC_MD5 = "HmacMD5";
	/** Constant for HmacSHA1 hash algorithm. */
	public final static String ALG_HMAC_SHA = "HmacSHA1";


    /** Constant for SHA1 with DSA signature algorithm. */
    public final static String ALG_SIGNATURE_SHADSA = "SHA1withDSA";
    /** Constant for DSA signature algorithm. */
    public final static String ALG_SIGNATURE_RAWDSA = "RawDSA";
    /** Constant for RSA signature algorithm. */
    public final static String ALG_SIGNATURE_RAWRSA = "NONEwithRSA";
    /** Constant for EC-DSA signature algorithm. */
    public final static String ALG_SIGNATURE_RAWECDSA = "RawECDSA";
    /** Constant for RSASSA-PSS signature algorithm. */
    public final static String ALG_SIGNATURE_RAWRSAPSS = "RawRSA-PSS";

	/** Constant for MD5 with RSA signature algorithm. */
	public final static String ALG_SIGNATURE_MD5RSA = "MD5withRSA";





    //key agreement

    /** Constant for DH key agreement algorithm. */
    public final static String ALG_KEYEX_DH = "DH";
    /** Constant for ESDH key agreement algorithm. */
    public final static String ALG_KEYEX_ESDH = "ESDH";
	/** Constant for EC key agreement algorithm. */
	public final static String ALG_KEY_EC = "EC";
	/** Constant for EC-DSA signature algorithm. */
	public final static String ALG_KEY_ECDSA = "ECDSA";


    /** Constant for ECDH key derivation algorithm. */
    public final static String ALG_KEYEX_STD_ECDH = "stdECDH";
	/** Constant for ECDH with cofactor key derivation algorithm. */
	public final static String ALG_KEYEX_COFACTOR_ECDH = "cofactorECDH";

	// RSA cipher algorithm
	/** Constant for RSA cipher algorithm. */
	public final static String ALG_CIPHER_RSA = "RSA/ECB/PKCS1Padding";

    /** Constant for RSA cipher algorithm using context information. */
    public final static String ALG_CIPHER_RSA_SIGN = "RSA/ECB/PKCS1Padding/Sign";
    /** Constant for RSA cipher algorithm using context information. */
    public final static String ALG_CIPHER_RSA_VERIFY = "RSA/ECB/PKCS1Padding/Verify";
    /** Constant for RSA cipher algorithm using context information. */
    public final static String ALG_CIPHER_RSA_ENCRYPT = "RSA/ECB/PKCS1Padding/Encrypt";
    /** Constant for RSA cipher algorithm using context information. */
    public final static String ALG_CIPHER_RSA_DECRYPT = "RSA/ECB/PKCS1Padding/Decrypt";


    /**
     * Get the security provider implementation.
     *
     * @return the registered <code>SecurityProvider</code> instance
     */
    public static SecurityProvider getSecurityProvider() {

        // On first use, the optional subclass is loaded by name. Any Throwable (class absent, not
        // a SecurityProvider, constructor failure) is swallowed and the base class is used. The
        // chosen instance is reused until setSecurityProvider replaces it.
        if (instance == null) {

			try {
            	Class<?> cl = Class.forName("iaik.cms.IaikProvider");
            	instance = (SecurityProvider) cl.newInstance();
			} catch (Throwable ignore) {}

			if (instance == null) {
				instance = new SecurityProvider();
			}
        }

        return instance;
    }

    /**
     * Set the security provider delegate.
     *
     * @param provider the <code>SecurityProvider</code> instance to be registered
     */
    public static void setSecurityProvider(SecurityProvider provider) {
        // Passing null makes the next getSecurityProvider call rebuild the default.
        instance = provider;
    }

	/**
	 * Public constructor: sets an arbitrary preferene for the JCE security provider.
	 */
	public SecurityProvider() {
        // With no provider name, every engine comes from the default JCA lookup unless
        // providerNames is set later by a subclass.
        this((String)null);
    }

	/**
	 * Public constructor: uses the specified JCE security provider where needed.
	 * @param providerName the name of a JCE provider
	 */
	public SecurityProvider(String providerName) {
		this.providerName = providerName;
    }

	/**
	 * Construct a SecurityProvider for the given set of JCE providers.
	 * @param providerNames a list of supported JCE providers
	 */
	public SecurityProvider(String[] providerNames) {
		// providerName stays null, so lookups try this list in order and then the default lookup.
		this.providerNames = providerNames;
	}

	/**
	 * Returns a message digest (hash) engine.
	 * @param   algID   the message digest algorithm's object identifier
	 * @return  the message digest engine of the named algorithm
	 * @throws  NoSuchAlgorithmException if the algorithm is not supported
	 */
	public MessageDigest getMessageDigest(AlgorithmID algID)
		throws NoSuchAlgorithmException
	{
		// Lookup order: each providerNames entry in turn, then providerName, then the default JCA
		// lookup. Failures in the first two are swallowed, so only the last lookup's exception
		// reaches the caller. An empty array behaves like null.
		if (providerNames != null) {
			for (int i = 0; i < providerNames.length; i++) {
				try {
					return algID.getMessageDigestInstance(providerNames[i]);
				} catch (GeneralSecurityException ignore) {}
			}
		}
		if (providerName != null) {
			try {
				return algID.getMessageDigestInstance(providerName);
			} catch (GeneralSecurityException ignore) {}
		}

		return algID.getMessageDigestInstance();
	}


	/**
	 * Returns a Message Authentication Code (Mac) engine.
	 * @param   algorithm   the Mac algorithm (like "HmacMD5" or "HmacSHA1")
	 * @param   key         the key for initialization (can be <code>null</code>)
	 * @return  the Mac engine of the named algorithm
	 * @throws  NoSuchAlgorithmException if the algorithm is not supported
	 */
	protected Mac getMac(String algorithm, Key key)
		throws Exception
	{
		Mac mac = null;
		if (providerNames != null) {
			for (int i = 0; i < providerNames.length; i++) {
				try {
					mac = Mac.getInstance(algorithm, providerNames[i]);
					break;
				} catch (GeneralSecurityException ignore) {}
			}
		}
		if (mac == null && providerName != null) {
			try {
				mac = Mac.getInstance(algorithm, providerName);
			} catch (GeneralSecurityException ignore) {}
		}
		if (mac == null) {
			mac = Mac.getInstance(algorithm);
		}

		// With a null key, the Mac is returned uninitialised and the caller must init it.
		if (key != null) {
			mac.init(key);
		}

		return mac;
	}
    /**
     * Returns a signing / verification engine.
     * @param   algorithm   the signing / verification algorithm
     * @param   mode        <code>SIGNATURE_SIGN</code> or <code>SIGNATURE_VERIFY</code>
     * @param   key         the private / public key for inizialization (can be <code>null</code> if <code>mode==SIGNATURE_NONE</code>)
     * @return  the Signature engine of the named algorithm
     * @throws  NoSuchAlgorithmException if the algorithm is not supported
     */
    protected Signature getSignature(String algorithm, int mode, Key key)
		throws Exception
    {
		Signature sig = null;
		if (providerNames != null) {
			for (int i = 0; i < providerNames.length; i++) {
				try {
					sig = Signature.getInstance(algorithm, providerNames[i]);
					break;
				} catch (GeneralSecurityException ignore) {}
			}
		}
		if (sig == null && providerName != null) {
			try {
				sig = Signature.getInstance(algorithm, providerName);
			} catch (GeneralSecurityException ignore) {}
		}
		if (sig == null) {
			sig = Signature.getInstance(algorithm);
		}

		// SIGNATURE_NONE or any other mode returns the engine uninitialised. A key of the wrong
		// type for the mode fails the cast with ClassCastException.
		switch (mode) {
			case SIGNATURE_SIGN:
	  			sig.initSign((PrivateKey)key);
	   			break;
			case SIGNATURE_VERIFY:
	  			sig.initVerify((PublicKey)key);
	   			break;
		}

		return sig;
    }


    /**
   	 * Returns a signing / verification engine.
	 * @param   algID       the signing / verification algorithm's ID
	 * @param   mode        <code>SIGNATURE_SIGN</code> or <code>SIGNATURE_VERIFY</code>
	 * @param   key         the private / public key for inizialization (can be <code>null</code> if <code>mode==SIGNATURE_NONE</code>)
	 * @return  the Signature engine of the named algorithm
	 *
	 * @throws  NoSuchAlgorithmException if the algorithm is not supported
	 */
	protected Signature getSignature(AlgorithmID algID, int mode, Key key)
		throws Exception
    {
		Signature sig = null;
		if (providerNames != null) {
			for (int i = 0; i < providerNames.length; i++) {
				try {
					sig = algID.getSignatureInstance(providerNames[i]);
					break;
				} catch (GeneralSecurityException ignore) {}
			}
		}
		if (sig == null && providerName != null) {
			try {
				sig = algID.getSignatureInstance(providerName);
			} catch (GeneralSecurityException ignore) {}
		}
		if (sig == null) {
			sig = algID.getSignatureInstance();
		}

		switch (mode) {
			case SIGNATURE_SIGN:
	  			sig.initSign((PrivateKey)key);
	   			break;
			case SIGNATURE_VERIFY:
	  			sig.initVerify((PublicKey)key);
	   			break;
		}

		return sig;
	}

	/**
	 * Returns a key agreement engine.
	 * @param   algID       the key agreement algorithm's ID
	 * @param   key         the key for inizialization
   * @param   spec        parameters for inizialization (can be <code>null</code>)
	 * @return  the initialized KeyAgreement engine of the named algorithm
	 *
	 * @throws  NoSuchAlgorithmException if the algorithm is not supported
	 */
	protected KeyAgreement getKeyAgreement(AlgorithmID algID, Key key, AlgorithmParameterSpec spec)
		throws Exception
	{
		KeyAgreement ka = null;
		if (providerNames != null) {
			for (int i = 0; i < providerNames.length; i++) {
				try {
					ka = algID.getKeyAgreementInstance(providerNames[i]);
					break;
				} catch (GeneralSecurityException ignore) {}
			}
		}
		if (ka == null && providerName != null) {
			try {
				ka = algID.getKeyAgreementInstance(providerName);
			} catch (GeneralSecurityException ignore) {}
		}
		if (ka == null) {
			ka = algID.getKeyAgreementInstance();
		}

		// init always receives the spec, which may be null, and this provider's SecureRandom.
		ka.init(key, spec, getSecureRandom());

		return ka;
	}

   	/**
   	 * Perform the signature operation over the DER encoded signed attributes.
   	 * This implementation just creates an appropriate Signature instance and feeds in the data to be signed.
   	 *
   	 * @param   sigAlg     the signature algorithm to use
   	 * @param   digAlg     the digest algorithm to use
   	 * @param   priv       the private key to use for signing
   	 * @param   data       the data to be signed
   	 * @return  the signature value
   	 *
   	 * @throws  Exception  if any problem occurs during signing
   	 */
   	protected byte[] calculateSignatureFromSignedAttributes(AlgorithmID sigAlg, AlgorithmID digAlg, PrivateKey priv, byte[] data)
   		throws Exception
   	{
		Signature sig  = null;

		// For RSA, the engine name is built from the digest's implementation name plus "WithRSA".
		// sigAlg only decides RSA or not, and any digest implied by sigAlg is ignored.
		if (IMPLEMENTATION_NAME_RSA.equals(sigAlg.getImplementationName()))
		{
			String digAlgName = digAlg.getImplementationName();
			sig = getSignature(digAlgName + "WithRSA", SIGNATURE_SIGN, priv);
		}
		else
		{
			sig = getSignature(sigAlg, SIGNATURE_SIGN, priv);
		}

		sig.update(data);
		return sig.sign();
	}

	/**
	 * Perform the signature operation over the precalculated message digest (hash) of the DER encoded signed attributes.
	 * This implementation tries to create an appropriate Signature instance and feeds in the data to be signed
 	 * (if this makes sense for the signature algorithm).
 	 *
 	 * @param   signatureAlgID     the signature algorithm to use
 	 * @param   digestAlgID        the digest algorithm to use
 	 * @param   priv               the private key to use for signing
 	 * @param   digestValue        the data to be signed
 	 * @return  the signature value
 	 *
 	 * @throws  Exception  if any problem occurs during signing
	 */
	protected byte[] calculateSignatureFromHash(AlgorithmID signatureAlgID, AlgorithmID digestAlgID, PrivateKey priv, byte[] digestValue)
		throws Exception
	{
		Signature sig  = null;
        byte[] ret = null;

        String implementationName = null;
        try
        {
        	implementationName = signatureAlgID.getImplementationName();
        }
        catch (NoSuchAlgorithmException e)
        {
            // ignored; the algorithm is then selected by its identifier
        }

		// Reference comparison on the implementation name. If getImplementationName threw,
		// implementationName is null and only the OID checks decide the branch.
		if ((IMPLEMENTATION_NAME_RSA == implementationName) ||
			AlgorithmID.rsaEncryption.equals(signatureAlgID) ||
			AlgorithmID.sha1WithRSAEncryption.equals(signatureAlgID) ||
			AlgorithmID.sha224WithRSAEncryption.equals(signatureAlgID) ||
			AlgorithmID.sha256WithRSAEncryption.equals(signatureAlgID) ||
			AlgorithmID.sha384WithRSAEncryption.equals(signatureAlgID) ||
			AlgorithmID.sha512WithRSAEncryption.equals(signatureAlgID) ||
			AlgorithmID.md5WithRSAEncryption.equals(signatureAlgID)) {
			// Raw RSA does not hash, so a DER DigestInfo naming digestAlgID is built around the
			// precomputed digest. The engine is already initialised for signing by getSignature,
			// and initSign below repeats that.
			sig = getSignature(ALG_SIGNATURE_RAWRSA, SIGNATURE_SIGN, priv);

            byte[] digestInfo = digestValue;
            // Keys whose class matches this name are signed over the bare digest, without the
            // DigestInfo wrapper.
            if (!priv.getClass().getName().equals("com.solrator.toolkit.credentials.CapiRsaPrivateKey"))
			{
			    digestInfo = new DigestInfo(digestAlgID, digestValue).toByteArray();
			}

  			sig.initSign(priv);
            sig.update(digestInfo);
            ret = sig.sign();
		}
        else if (implementationName == IMPLEMENTATION_NAME_DSA)
	    {
            // RawDSA signs exactly the supplied bytes, so digestValue must already be the hash.
            sig = getSignature(ALG_SIGNATURE_RAWDSA, SIGNATURE_SIGN, priv);
            sig.update(digestValue);
            ret = sig.sign();
    	}

        else if (AlgorithmID.ecdsaWithSHA1.equals(signatureAlgID) ||
				 AlgorithmID.ecdsa_with_Specified.equals(signatureAlgID) ||
				 AlgorithmID.ecdsa_with_Recommended.equals(signatureAlgID) ||
                 AlgorithmID.ecdsa_with_Sha224.equals(signatureAlgID) ||
                 AlgorithmID.ecdsa_with_Sha256.equals(signatureAlgID) ||
                 AlgorithmID.ecdsa_with_Sha384.equals(signatureAlgID) ||
                 AlgorithmID.ecdsa_with_Sha512.equals(signatureAlgID))
        {
            sig = getSignature(ALG_SIGNATURE_RAWECDSA, SIGNATURE_SIGN, priv);
            sig.update(digestValue);
            ret = sig.sign();

        }
	    else if (ObjectID.Algorithms.id_rsassa_pss.equals(signatureAlgID.getAlgorithm()))	{
	    	// the PSS parameters are applied by the algorithm identifier
	    	sig = getSignature(ALG_SIGNATURE_RAWRSAPSS, SIGNATURE_NONE, null);

            signatureAlgID.initSignatureSign(sig, priv);
            sig.update(digestValue);
            ret = sig.sign();
        }
        else {
        	// Anything not matched above fails here, including DSA identifiers whose
        	// implementation name could not be resolved.
        	throw new NoSuchAlgorithmException("Algorithm "+signatureAlgID.getAlgorithm().getName()+" not supported!");
        }

        return ret;
    }

	/**
	 * Verify the signature over the DER encoded signed attributes.
	 * This implementation just creates an appropriate Signature instance and feeds in the data to be verified.
	 *
	 * @param   sigAlg     the signature algorithm to use
	 * @param   digAlg     the digest algorithm to use
	 * @param   pKey       the public key to use for verification
	 * @param   data       the data to be verified
	 * @param   sigVal     the signature value to verify
	 * @return  true if the signature is verified, false otherwise
	 *
	 * @throws  Exception  if any problem occurs during signature verification
	 */
	protected boolean verifySignatureFromSignedAttributes(AlgorithmID sigAlg,
		AlgorithmID digAlg, PublicKey pKey, byte[] data, byte[] sigVal)
		throws Exception
	{
		Signature sig  = null;

		// The same rule as signing applies: for RSA, the engine is chosen by digAlg's name, not by
		// sigAlg.
		if (IMPLEMENTATION_NAME_RSA.equals(sigAlg.getImplementationName()))
		{
			String digAlgName = digAlg.getImplementationName();
			sig = getSignature(digAlgName + "WithRSA", SIGNATURE_VERIFY, pKey);
		}
		else
		{
			sig = getSignature(sigAlg, SIGNATURE_VERIFY, pKey);
		}

		sig.update(data);
		return sig.verify(sigVal);
	}

	/**
	 * Verify the signature operation over the precalculated message digest (hash) of the DER encoded signed attributes.
	 * This implementation tries to create an appropriate Signature instance and feeds in the data to be verified
 	 * (if this makes sense for the signature algorithm).
 	 *
 	 * @param   signatureAlgID     the signature algorithm to use
 	 * @param   digestAlgID        the digest algorithm to use
     * @param   pk                 the public key to use for verify
     * @param   data               the data to be signed
 	 * @param   signatureValue     the signature value to verify
     * @return  the signature verify result
 	 *
 	 * @throws  Exception  if any problem occurs during verification
	 */
	protected boolean verifySignatureFromHash(AlgorithmID signatureAlgID, AlgorithmID digestAlgID,
                                              PublicKey pk, byte[] data, byte[] signatureValue)
		throws Exception
	{
		Signature sig  = null;
        boolean ret = false;

        String implementationName = null;
        try
        {
        	implementationName = signatureAlgID.getImplementationName();
        }
        catch (NoSuchAlgorithmException e)
        {
            // ignored; the algorithm is then selected by its identifier
        }

		if ((IMPLEMENTATION_NAME_RSA == implementationName) ||
			AlgorithmID.rsaEncryption.equals(signatureAlgID) ||
			AlgorithmID.sha1WithRSAEncryption.equals(signatureAlgID) ||
			AlgorithmID.sha224WithRSAEncryption.equals(signatureAlgID) ||
			AlgorithmID.sha256WithRSAEncryption.equals(signatureAlgID) ||
			AlgorithmID.sha384WithRSAEncryption.equals(signatureAlgID) ||
			AlgorithmID.sha512WithRSAEncryption.equals(signatureAlgID) ||
			AlgorithmID.md5WithRSAEncryption.equals(signatureAlgID))
		{
			sig = getSignature(ALG_SIGNATURE_RAWRSA, SIGNATURE_VERIFY, pk);
			// Verification always wraps data in a DigestInfo, so data must be the digest value.
			// There is no key-class exception on this side.
			byte[] digestInfo = new DigestInfo(digestAlgID, data).toByteArray();
			sig.initVerify(pk);
		    sig.update(digestInfo);
            ret = sig.verify(signatureValue);
		}
		else if (implementationName == IMPLEMENTATION_NAME_DSA)
		{
            sig = getSignature(ALG_SIGNATURE_RAWDSA, SIGNATURE_VERIFY, pk);
			sig.update(data);
            ret = sig.verify(signatureValue);
		}
		else if (AlgorithmID.ecdsaWithSHA1.equals(signatureAlgID) ||
				 AlgorithmID.ecdsa_with_Specified.equals(signatureAlgID) ||
				 AlgorithmID.ecdsa_with_Recommended.equals(signatureAlgID) ||
                 AlgorithmID.ecdsa_with_Sha224.equals(signatureAlgID) ||
                 AlgorithmID.ecdsa_with_Sha256.equals(signatureAlgID) ||
                 AlgorithmID.ecdsa_with_Sha384.equals(signatureAlgID) ||
                 AlgorithmID.ecdsa_with_Sha512.equals(signatureAlgID))
        {
            sig = getSignature(ALG_SIGNATURE_RAWECDSA, SIGNATURE_VERIFY, pk);
            sig.update(data);
            ret = sig.verify(signatureValue);
        }

	    else if (ObjectID.Algorithms.id_rsassa_pss.equals(signatureAlgID.getAlgorithm()))	{
	    	// the PSS parameters are applied by the algorithm identifier
	    	sig = getSignature(ALG_SIGNATURE_RAWRSAPSS, SIGNATURE_NONE, null);

            signatureAlgID.initSignatureVerify(sig, pk);
            sig.update(data);
            ret = sig.verify(signatureValue);
        }
		else
        {
            throw new NoSuchAlgorithmException("Algorithm "+signatureAlgID.getAlgorithm().getName()+" not supported!");
        }

        return ret;
    }

	/**
	 * Encrypt a key with the given key tranport algoritghm.
   	 *
   	 * @param   key         the key to encrypt
   	 * @param   keyEncAlg   the key encryption algorithm to use for encrypting the key
   	 * @param   pubKey     the public key to use for encryption
   	 * @return  the encrypted key
   	 *
   	 * @throws  Exception  if any problem occurs during encryption
	 */
	public byte[] encryptKey(SecretKey key, AlgorithmID keyEncAlg, PublicKey pubKey)
		throws Exception
	{
		Cipher cipher = null;

		if (IMPLEMENTATION_NAME_RSA.equals(keyEncAlg.getImplementationName()))
		{
	     	// Only RSA key transport is supported here. The "/Encrypt" suffix is stripped to the
	     	// plain RSA transformation in getCipher.
	     	cipher = getCipher(ALG_CIPHER_RSA_ENCRYPT, CIPHER_ENCRYPT, pubKey, null);
		}
		else
		{
          	throw new NoSuchAlgorithmException("Unsupported Key Transport algorithm: " +
          		keyEncAlg.getAlgorithm().getName());
		}

		// The raw encoded bytes of the content key are what gets encrypted.
		return cipher.doFinal(key.getEncoded());
	}

	/**
	 * Decrypt a key with the given key encryption algoritghm.
   	 *
   	 * @param   encryptedKey  the encrypted key
   	 * @param   keyEncAlg     the key encryption algorithm used for encrypting the key
   	 * @param   privKey       the key to use for decryption
   	 * @return  the key
   	 *
   	 * @throws  Exception  if any problem occurs
	 */
	public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID keyEncAlg, PrivateKey privKey)
		throws Exception
	{
		Cipher cipher = null;
        byte[] clear = null;

		if (IMPLEMENTATION_NAME_RSA.equals(keyEncAlg.getImplementationName()))
		{
	     	cipher = getCipher(ALG_CIPHER_RSA_DECRYPT, CIPHER_DECRYPT, privKey, null);
		}
		else
		{
		 	// A non-RSA algorithm goes through the identifier-based cipher. Null params reach the
		 	// spec overload, which takes the IV from the identifier.
		 	cipher = getCipher(keyEncAlg, CIPHER_DECRYPT, privKey, (AlgorithmParameters) null);
		}

        clear = cipher.doFinal(encryptedKey);
        // The recovered bytes are labelled "RAW" whatever their algorithm, so callers needing a
        // typed key must rebuild it.
        return new SecretKeySpec(clear, "RAW");
	}

   	/**
   	 * Returns a encryption / decryption cipher.
   	 * @param   algorithm   the cipher algorithm
   	 * @param   mode        <code>CIPHER_NONE</code> for ciphers without padding shemes
   	 *                      (e.g. RC4), <code>CIPHER_ENCRYPT</code> for encryption
   	 *                      ciphers, or <code>CIPHER_DECRYPT</code> for decryption
   	 *                      ciphers
   	 * @param   key         the secret key for inizialization (can be <code>null</code>
   	 *                      if <code>mode==CIPHER_NONE</code>)
   	 * @return  the cipher engine
   	 * @throws  NoSuchAlgorithmException if the algorithm is not supported
   	 */
   	protected Cipher getCipher(String algorithm, int mode, Key key, AlgorithmParameters params)
   		throws Exception
    {
		// Every context suffix (Sign, Verify, Encrypt, Decrypt) is stripped to the plain
		// transformation. The match uses startsWith, so any suffix maps the same way.
		if (algorithm.startsWith(ALG_CIPHER_RSA))
		{
			algorithm = ALG_CIPHER_RSA;
		}

		Cipher cipher = null;
		if (providerNames != null) {
			for (int i = 0; i < providerNames.length; i++) {
				try {
					cipher = Cipher.getInstance(algorithm, providerNames[i]);
					break;
				} catch (GeneralSecurityException ignore) {}
			}
		}
		if (cipher == null && providerName != null) {
			try {
				cipher = Cipher.getInstance(algorithm, providerName);
			} catch (GeneralSecurityException ignore) {}
		}
		if (cipher == null) {
			cipher = Cipher.getInstance(algorithm);
		}

   		// CIPHER_NONE returns the cipher uninitialised. Any mode other than the four known ones
   		// maps to -1, which is not a valid Cipher mode.
   		if (mode != CIPHER_NONE)
   		{
   			cipher.init(convertCipherMode(mode), key, params, getSecureRandom());
   		}

   		return cipher;
    }

   	/**
   	 * Returns a encryption / decryption cipher.
	 * @param   cipherAlgID the cipher algorithm's ID
	 * @param   mode        <code>CIPHER_NONE</code> for ciphers without padding schemes
	 *                      (e.g. RC4), <code>CIPHER_ENCRYPT</code> for encryption
	 *                      ciphers, or <code>CIPHER_DECRYPT</code> for decryption
	 *                      ciphers
	 * @param   key         the secret key for inizialization (can be <code>null</code>
	 *                      if <code>mode==CIPHER_NONE</code>)
	 * @return  the cipher engine
	 * @throws  NoSuchAlgorithmException if the algorithm is not supported
	 */
	protected Cipher getCipher(AlgorithmID cipherAlgID, int mode, Key key, AlgorithmParameters params)
		throws InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{
		// A null AlgorithmParameters is routed to the spec overload so the IV can be recovered
		// from the identifier.
		if (params == null)
			return getCipher(cipherAlgID, mode, key, (AlgorithmParameterSpec) null);

		Cipher cipher = createCipher(cipherAlgID);

   		if (mode != CIPHER_NONE)
   		{
			cipher.init(convertCipherMode(mode), key, params, getSecureRandom());

			// After encrypt or wrap, the identifier is updated with the parameters the cipher
			// actually used, such as a generated IV, so the encoded AlgorithmID matches the
			// ciphertext. AES key-wrap identifiers are left untouched. If the provider reports no
			// parameters, the caller's params are written instead.
			if ((mode == CIPHER_ENCRYPT || mode == CIPHER_WRAP) &&
				!cipherAlgID.equals(AlgorithmID.aes_128_wrap) &&
				!cipherAlgID.equals(AlgorithmID.aes_192_wrap) &&
				!cipherAlgID.equals(AlgorithmID.aes_256_wrap))
   			{
	    		// make sure that we update the AlgorithmID if possible
	    		AlgorithmParameters algParams = cipher.getParameters();
	    		if (algParams == null)
	    		{
	    			algParams = params;
                }
			    cipherAlgID.setAlgorithmParameters(algParams);
			}
		}

		return cipher;
	}

   	/**
   	 * Returns a encryption / decryption cipher.
	 * @param   cipherAlgID the cipher algorithm's ID
	 * @param   mode        <code>CIPHER_NONE</code> for ciphers without padding schemes
	 *                      (e.g. RC4), <code>CIPHER_ENCRYPT</code> for encryption
	 *                      ciphers, or <code>CIPHER_DECRYPT</code> for decryption
	 *                      ciphers
	 * @param   key         the secret key for inizialization (can be <code>null</code>
	 *                      if <code>mode==CIPHER_NONE</code>)
	 * @return  the cipher engine
	 * @throws  NoSuchAlgorithmException if the algorithm is not supported
	 */
	protected Cipher getCipher(AlgorithmID cipherAlgID, int mode, Key key, AlgorithmParameterSpec params)
		throws InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{
    	Cipher cipher = createCipher(cipherAlgID);

		if (mode != CIPHER_NONE)
		{
			// For decrypt or unwrap without a spec, the IV is read from the identifier. An OCTET
			// STRING becomes an IvParameterSpec, and NULL or absent means no parameters. Any other
			// ASN.1 type is rejected, and the message names that type.
			if ((mode == CIPHER_DECRYPT || mode == CIPHER_UNWRAP) && params == null)
			{
        		// try with IV parameters
        		ASN1Object algIDParams = cipherAlgID.getParameter();
        		if (algIDParams != null)
				{
            		if (algIDParams.isA(ASN.OCTET_STRING))
					{
            			params = new IvParameterSpec((byte[])algIDParams.getValue());
            		}
					else if (!algIDParams.isA(ASN.NULL))
					{
        				throw new InvalidAlgorithmParameterException("Unsupported parameters found in " +
        					"the algorithm identifier '" + cipherAlgID.getName() + "'; parameters are " +
        					"of ASN.1 type " + algIDParams.getAsnType().getName());
                    }
                }
			}

      		cipher.init(convertCipherMode(mode), key, params, getSecureRandom());

			if ((mode == CIPHER_ENCRYPT || mode == CIPHER_WRAP) &&
				!cipherAlgID.equals(AlgorithmID.aes_128_wrap) &&
				!cipherAlgID.equals(AlgorithmID.aes_192_wrap) &&
				!cipherAlgID.equals(AlgorithmID.aes_256_wrap))
			{
	    		// make sure that we update the AlgorithmID
	    		AlgorithmParameters algParams = cipher.getParameters();
	    		// Parameters reported by the provider take priority. Otherwise the IV is stored as
	    		// an OCTET STRING only when the identifier has no parameters yet, so existing
	    		// parameters are never overwritten here.
	    		if (algParams != null)
				{
			    	cipherAlgID.setAlgorithmParameters(algParams);
	    		}
				else if (cipherAlgID.getParameter() == null)
				{
		    		byte[] iv = cipher.getIV();
		    		if (iv != null)
					{
		    			cipherAlgID.setParameter(new OCTET_STRING(iv));
		        	}
				}
			}
		}
		return cipher;
	}

	/**
	 * Same lookup order as the other engines. Only the final default lookup can throw.
	 */
	private Cipher createCipher(AlgorithmID algID)
		throws NoSuchAlgorithmException
	{
		if (providerNames != null) {
			for (int i = 0; i < providerNames.length; i++) {
				try {
					return algID.getCipherInstance(providerNames[i]);
				} catch (GeneralSecurityException ignore) {}
			}
		}
		if (providerName != null) {
			try {
				return algID.getCipherInstance(providerName);
			} catch (GeneralSecurityException ignore) {}
		}

		return algID.getCipherInstance();
	}

	/**
	 * Returns a KeyPairGenerator for the given algorithm.
	 *
	 * @param   algID       the algorithm identifier
	 * @return  the KeyPairGenerator
	 * @throws  NoSuchAlgorithmException if algorithm is not available
	 */
	protected KeyPairGenerator getKeyPairGenerator(AlgorithmID algID)
		throws NoSuchAlgorithmException
	{
		if (providerNames != null) {
			for (int i = 0; i < providerNames.length; i++) {
				try {
					return algID.getKeyPairGeneratorInstance(providerNames[i]);
				} catch (GeneralSecurityException ignore) {}
			}
		}
		if (providerName != null) {
			try {
				return algID.getKeyPairGeneratorInstance(providerName);
			} catch (GeneralSecurityException ignore) {}
		}

		return algID.getKeyPairGeneratorInstance();
	}

	/**
	 * Returns a KeyGenerator for the given algorithm.
	 *
	 * @param   algID       the algorithm identifier
	 * @param   keySize     the key size, or -1 to derive it from the AES algorithm identifier
	 * @return  the KeyGenerator
	 * @throws  NoSuchAlgorithmException if algorithm is not available
	 */
	public KeyGenerator getKeyGenerator(AlgorithmID algID, int keySize)
		throws NoSuchAlgorithmException
	{
		KeyGenerator keyGenerator = null;
		if (providerNames != null) {
			for (int i = 0; i < providerNames.length; i++) {
				try {
					keyGenerator = algID.getKeyGeneratorInstance(providerNames[i]);
					break;
				} catch (GeneralSecurityException ignore) {}
			}
		}
		if (keyGenerator == null && providerName != null) {
			try {
				keyGenerator = algID.getKeyGeneratorInstance(providerName);
			} catch (GeneralSecurityException ignore) {}
		}
		if (keyGenerator == null) {
			keyGenerator = algID.getKeyGeneratorInstance();
		}

		// -1 is replaced only for the AES CBC, ECB and wrap identifiers (128, 192 or 256 bits).
		// For any other algorithm, -1 is passed on unchanged.
		if (keySize == -1) {
			// check if we can determine key size from assoicated algorithm ID
			if (AlgorithmID.aes_128_CBC.equals(algID) ||
				AlgorithmID.aes_128_ECB.equals(algID) ||
				AlgorithmID.aes_128_wrap.equals(algID)) {
				keySize = 128;
			} else if (AlgorithmID.aes_192_CBC.equals(algID) ||
				AlgorithmID.aes_192_ECB.equals(algID) ||
				AlgorithmID.aes_192_wrap.equals(algID)) {
				keySize = 192;
			} else if (AlgorithmID.aes_256_CBC.equals(algID) ||
				AlgorithmID.aes_256_ECB.equals(algID) ||
				AlgorithmID.aes_256_wrap.equals(algID)) {
				keySize = 256;
			}
		}

		keyGenerator.init(keySize, getSecureRandom());

		return keyGenerator;
	}

	/**
	 * Returns a SecretKeyFactory for the given algorithm.
	 * This is used to derive keys from their specification.
	 *
	 * @param   algID       the algorithm identifier
	 * @return  the SecretKeyFactory
	 * @throws  NoSuchAlgorithmException if algorithm is not available
	 */
	public SecretKeyFactory getSecretKeyFactory(AlgorithmID algID)
		throws NoSuchAlgorithmException
	{
		if (providerNames != null) {
			for (int i = 0; i < providerNames.length; i++) {
				try {
					return algID.getSecretKeyFactoryInstance(providerNames[i]);
				} catch (GeneralSecurityException ignore) {}
			}
		}
		if (providerName != null) {
			try {
				return algID.getSecretKeyFactoryInstance(providerName);
			} catch (GeneralSecurityException ignore) {}
		}

		return algID.getSecretKeyFactoryInstance();
	}

	/**
	 * Returns a KeyFactory for the given algorithm.
	 * This is used to convert keys (opaque cryptographic keys of type <code>Key</code>) into key specifications
	 * (transparent representations of the underlying key material).
	 *
	 * @param   algID       the algorithm identifier
	 * @return  the KeyFactory
	 * @throws  NoSuchAlgorithmException if algorithm is not available
	 */
	public KeyFactory getKeyFactory(AlgorithmID algID)
		throws NoSuchAlgorithmException
	{
		if (providerNames != null) {
			for (int i = 0; i < providerNames.length; i++) {
				try {
					return algID.getKeyFactoryInstance(providerNames[i]);
				} catch (GeneralSecurityException ignore) {}
			}
		}
		if (providerName != null) {
			try {
				return algID.getKeyFactoryInstance(providerName);
			} catch (GeneralSecurityException ignore) {}
		}

		return algID.getKeyFactoryInstance();
	}

	/**
	 * Key wrapping.
	 *
	 * @param   key         the key to wrap
	 * @param   keyAlgID    the keyEncryptionAlgorithm / keyAgreementType
	 * @param   params      the AlgorithmParamters of the keyEncryptionAlgorithm
	 * @param   keyEncKey   the key encryption key
	 * @return  the wrapped key
	 * @throws  Exception
	 */
	protected byte[] wrapKey(SecretKey key, AlgorithmID keyAlgID,
		SecretKey keyEncKey, AlgorithmParameters params)
		throws Exception
	{
    	// make sure that we do not attempt to use weaker keys to encrypt stronger keys
        int keyStrength = getKeyStrength(key);
		// Strength is checked only when both lengths are known, so -1 on either side skips it. For
		// example, a DESede KEK (112) wrapping a 16-byte AES CEK (128) is rejected. An AES-256 KEK
		// wrapping DESede passes.
		int keyEncKeyStrength = getKeyStrength(keyEncKey);
        if (keyStrength != -1 && keyEncKeyStrength != -1 && keyEncKeyStrength < keyStrength) {
              throw new InvalidKeyException("The strength of the key encryption key is weaker than " +
                    		"the strength of the content encryption key; this is not permitted; KEK " +
                    		"strength: " + keyEncKeyStrength + "-bits (" + keyEncKey.getAlgorithm() + "), " +
                    		"CEK strength: " + keyStrength + "-bits (" + key.getAlgorithm() + ")");
        }

        // The KEK strength check above must stay before this call, because wrapping happens
        // immediately.
        Cipher cipher = getCipher(keyAlgID, CIPHER_WRAP, keyEncKey, params);
        return cipher.wrap(key);
  	}

    /**
     * Get the length in bits of the specified secret key.
     *
     * @param key the secret key for which to  get the length.
     * @return the length, in bits, of the specified secret key, or -1 if the key cannot be resolved to
     *         a known a length value.
     */
	private int getKeyStrength(SecretKey key) {

    	int length = -1;

    	// DESede is fixed at 112 bits, not its 24 encoded bytes (192). An AES key that does not
    	// implement KeyWithLength falls through to the RAW byte count.
    	if ("DESede".equals(key.getAlgorithm())) {
    		// Triple-DES is counted with an effective strength of 112 bits
    		length = 112;
    	}
    	else if ("AES".equals(key.getAlgorithm()) && (key instanceof KeyWithLength)) {
    		// We can only determine the actual length of the key if the JCE provider
    		// implements the 'KeyWithLength' interface
    		length = ((KeyWithLength) key).getKeyLength();
    	}
    	else if (key.getFormat().equals("RAW")) {
    		// Bytes to bits: a 16-byte RAW key gives 128 and a 32-byte key gives 256. A key in any
    		// other format returns -1.
    		length = key.getEncoded().length << 3;
    	}
    	// Other keys are currently just skipped

    	return length;
    }

	/**
	 * Key unwrapping.
	 *
	 * @param   key         the key to unwrap
	 * @param   keyAlgID    the keyEncryptionAlgorithm / keyWrapAlgorithm
	 * @param   params      the AlgorithmParameters of the keyEncryptionAlgorithm
	 * @param   keyEncKey   the key encryption key
	 * @param   wrappedKeyAlgorithm the algorithm of the wrapped key to reconstruct
	 * @return  the unwrapped key
	 * @throws  Exception
	 */
	protected SecretKey unwrapKey(byte[] key, AlgorithmID keyAlgID,
		SecretKey keyEncKey, AlgorithmParameters params, String wrappedKeyAlgorithm)
			throws Exception {

        // The unwrapped key is requested as Cipher.SECRET_KEY with the caller's algorithm name,
        // and the result is cast to SecretKey.
        Cipher cipher = getCipher(keyAlgID, CIPHER_UNWRAP, keyEncKey, params);
    	return (SecretKey) cipher.unwrap(key, wrappedKeyAlgorithm, Cipher.SECRET_KEY);
  	}

	/**
	 * Perform the key agreement operation to create a shared symmetric wrapping key.
   	 *
   	 * @param   ktAlgorithmID   the keyEncryptionAlgorithm / keyAgreementType (ESDH or
   	 *                          one of the single pass ECDH schemes)
   	 * @param   recipientKey    the private key of the recipient
   	 * @param   origPublicKey   the public key of the originator
	 * @param   oPKParams       the key encryption algorithm id
	 * @param   cekKeyLength    the length of the key to create
   	 * @param   ukm             the user keying material (optional)
   	 * @param   cekAlgorithm    the algorithm for which to create the shared secret key
   	 * @return  the shared symmetric key encryption key
	 *
	 * @throws  Exception  if any problem occurs
	 */
	protected SecretKey createSharedKeyEncryptionKey(AlgorithmID ktAlgorithmID, PrivateKey recipientKey, PublicKey origPublicKey,
			AlgorithmID oPKParams, int cekKeyLength, byte[] ukm, String cekAlgorithm)
		throws Exception
	{
		SecretKey sharedSecret = null;

		// ESDH: the KEK parameters come from oPKParams' OID and cekKeyLength, with ukm (possibly
		// null) as partyAInfo. The secret is generated for cekAlgorithm.
		if (ktAlgorithmID.equals(AlgorithmID.esdhKeyAgreement))
		{
			//buiuld ESDH key agreement parameter
			ESDHKEKParameterSpec keyAgreementParams =
					new ESDHKEKParameterSpec(oPKParams.getAlgorithm(),cekKeyLength);
			keyAgreementParams.setPartyAInfo(ukm);

			//create and finally init key agreement
			KeyAgreement agreement = getKeyAgreement(ktAlgorithmID, recipientKey, keyAgreementParams);

			//execute key agreement
			agreement.doPhase(origPublicKey, true);
			sharedSecret = agreement.generateSecret(cekAlgorithm);
		}
		else if (ktAlgorithmID.equals(AlgorithmID.dhSinglePass_stdDH_sha1kdf_scheme) ||
				 ktAlgorithmID.equals(AlgorithmID.dhSinglePass_cofactorDH_sha1kdf_scheme))
		{
			// The single-pass ECDH schemes go to the X9.63 derivation below. Any other method
			// throws.
			sharedSecret = deriveSharedSecretKey(ktAlgorithmID, recipientKey, origPublicKey, oPKParams, cekKeyLength, ukm, cekAlgorithm);
		}
		else
		{
			throw new Exception("Key Agreement method " + ktAlgorithmID.getAlgorithm().getName() + " not supported!");
		}

		return sharedSecret;
	}

	/**
	 * Derive a secret key using the EC-based Diffie-Hellman key agreement algorithm (<code>stdEDCH or cofactorEDCH</code>) and
	 * SHA1 and ANSI X9.63 key derivation function.
	 *
	 * @param agreementAlgorithmId the algorithm used to create the shared secret, either stdEDCH or cofactorEDCH.
	 * @param recipientKey the recipient's private key component.
	 * @param senderKey the originator's public key component.
	 * @param digestAlgorithmId algorithm ID of the key being derived; used to populate the algorithm OID of the KDF info.
	 * @param keySize the length, in bits, of the key to be derived from the shared secret parameters using the KDF. This length is
	 *                also used as the 'Supplemental public information' value of the KDF info.
	 * @param sharedInfo optional key-derivation function 'shared info'
	 * @param wrapAlgorithmID the algorithm name of the derived secret key.
	 * @return SecretKey generated key
	 * @throws CMSException (wrapped) in the case of error.
	 */
	private SecretKey deriveSharedSecretKey(AlgorithmID agreementAlgorithmId,
											PrivateKey recipientKey,
											PublicKey senderKey,
											AlgorithmID digestAlgorithmId,
											int keySize,
											byte[] sharedInfo,
											String wrapAlgorithmID) throws CMSException {
		byte[] sharedKey = null;
		String stdAlgorithm;

		try {
			// Only the standard and cofactor single-pass identifiers map to an agreement name.
			// Anything else, including null, is rejected.
			if (AlgorithmID.dhSinglePass_stdDH_sha1kdf_scheme.equals(agreementAlgorithmId)) {
				stdAlgorithm = ALG_KEYEX_STD_ECDH;
			}
			else if (AlgorithmID.dhSinglePass_cofactorDH_sha1kdf_scheme.equals(agreementAlgorithmId)) {
				stdAlgorithm = ALG_KEYEX_COFACTOR_ECDH;
			}
			else {
				throw new CMSException("Key Agreement method not supported; Found: " +
										"'" + ((agreementAlgorithmId == null) ? agreementAlgorithmId : agreementAlgorithmId.getAlgorithm().getName()) + "' " +
										"Supported: " +
										"[" + AlgorithmID.dhSinglePass_stdDH_sha1kdf_scheme.getAlgorithm().getName() + ", " +
										AlgorithmID.dhSinglePass_cofactorDH_sha1kdf_scheme.getAlgorithm().getName() + "']");
			}

			KeyAgreement keyAgreement;
			try {
				// This instance comes only from the fixed provider named here. It ignores
				// providerNames and providerName, and a lookup failure becomes a CMSException.
				keyAgreement = KeyAgreement.getInstance(stdAlgorithm, "Entrust");
			}
			catch (GeneralSecurityException exception) {
				throw new CMSException("An error occurred while attempting to retrieve an instance of the '" + stdAlgorithm + "' " +
									   "key agreement algorithm from the JCE, please ensure that the Entrust CSP has been installed",
 									   exception);
			}

			try {
				keyAgreement.init(recipientKey);
				// The sender's public key is the only, and final, phase.
				keyAgreement.doPhase(senderKey, true);
				sharedKey = keyAgreement.generateSecret();
			}
			catch (GeneralSecurityException exception) {
				throw new CMSException("An error occurred while attempting generate a shared secret using " + stdAlgorithm + " " +
									   "key agreement algorithm",
 									   exception);
			}

			byte[] derivedKey;
			try {
				// Output length is keySize >>> 3 bytes, so 128 bits gives 16 bytes and 192 gives
				// 24. The SHA-1 engine goes through getMessageDigest, so the preferred-provider
				// order applies to it.
				derivedKey = X9_63KeyDeriver.derive(sharedKey, buildKdfOtherInfo(digestAlgorithmId, keySize, sharedInfo), keySize >>> 3, getMessageDigest(AlgorithmID.sha1));
			}
			catch (GeneralSecurityException exception) {
				throw new CMSException("An error occurred while attempting to retrieve an instance of the 'SHA1' message digest " +
									   "algorithm from the JCE, please ensure that the Entrust CSP has been installed",
 									   exception);
			}
			finally {
				// The raw agreement output is wiped in finally, whether or not derivation
				// succeeded.
				SecureUtils.wipe(sharedKey);
			}

			try {
				// The derived bytes are wiped in finally, including when the key constructor
				// throws.
				return new iaik.security.cipher.SecretKey(derivedKey, wrapAlgorithmID);
			}
			finally {
				SecureUtils.wipe(derivedKey);
			}
		}
		catch (CMSException exception) {
			// Every CMSException from this block, including the unsupported-method one, is wrapped
			// once more with the agreement method's name. Runtime exceptions pass through
			// unwrapped.
			throw new CMSException("An error occurred while attempting to establish the content encryption key using " +
								   "the '" + ((agreementAlgorithmId == null) ? agreementAlgorithmId : agreementAlgorithmId.getAlgorithm().getName()) + "' " +
								   "key agreement method",
								   exception);
		}
	}

	private byte[] buildKdfOtherInfo(AlgorithmID digestAlgorithmId, int keySize, byte[] sharedInfo) {
		SEQUENCE info = new SEQUENCE();
		// The KDF other-info starts with the algorithm identifier built from digestAlgorithmId's
		// OID with explicit NULL parameters. The [0] sharedInfo is included only when non-null,
		// and [2] always carries the key length.
		info.addComponent(new AlgorithmID(digestAlgorithmId.getAlgorithm(), new NULL()).toASN1Object());
		if (sharedInfo != null) {
			info.addComponent(new CON_SPEC(0, new OCTET_STRING(sharedInfo)));
		}

		// The key size is written as a 4-byte big-endian integer in bits. For example, 128 becomes
		// 00 00 00 80 and 256 becomes 00 00 01 00. The KDF is given bytes (keySize >>> 3), but
		// this field carries bits, so both ends must agree on the bit value.
		byte[] keyLength = new byte[4];
		keyLength[0] = (byte) (keySize >>> 24);
		keyLength[1] = (byte) (keySize >>> 16);
		keyLength[2] = (byte) (keySize >>> 8);
		keyLength[3] = (byte) keySize;
		info.addComponent(new CON_SPEC(2, new OCTET_STRING(keyLength)));

		return DerCoder.encode(info);
	}

	/**
	 * Check if both keys have the same domain parameters.
	 *
	 * @param  priv  the private key
	 * @param  pub   the public key
	 *
	 * @throws InvalidParameterException if the domain parameters do not match
	 */
	protected void checkDomainParameters(PrivateKey priv, PublicKey pub) throws InvalidParameterException
	{
		String ktAlgorithm = priv.getAlgorithm();

		if (ktAlgorithm.equalsIgnoreCase("DH"))
		{
			// For DH only p and g are compared. If either key has no parameters, the check is
			// skipped.
			DHParameterSpec privDHParams = ((javax.crypto.interfaces.DHPrivateKey) priv).getParams();
			DHParameterSpec pubDHParams = ((javax.crypto.interfaces.DHPublicKey) pub).getParams();

			// check domain parameters
			if (privDHParams != null && pubDHParams != null)
			{
				if (!privDHParams.getP().equals(pubDHParams.getP()) ||
				    !privDHParams.getG().equals(pubDHParams.getG()))
				{
					throw new InvalidParameterException("Different domain parameters for DH!");
				}
			}
		}
		else
		{
			// EC keys must implement ECKey, and a key that does not is reported with the
			// ClassCastException as cause. If either side has null parameters, the comparison is
			// skipped.
			if ("EC".equalsIgnoreCase(ktAlgorithm) || "ECDSA".equalsIgnoreCase(ktAlgorithm)) {
				ECParameterSpec privParams;
				try {
					privParams = ((ECKey) priv).getParams();
				}
				catch (ClassCastException exception) {
					throw (InvalidParameterException) new InvalidParameterException("Invalid EC private key found; EC private keys must implement the '" + ECKey.class.getName() + "' interface to be supported in CMS").initCause(exception);
				}

				ECParameterSpec pubParams;
				try {
					pubParams = ((ECKey) pub).getParams();
				}
				catch (ClassCastException exception) {
					throw (InvalidParameterException) new InvalidParameterException("Invalid EC public key found; EC public keys must implement the '" + ECKey.class.getName() + "' interface to be supported in CMS").initCause(exception);
				}

				if ((privParams != null) && (pubParams != null)) {
					if (!EcParameterFactory.isSameDomain(privParams, pubParams)) {
						throw new InvalidParameterException("Different domain parameters for EC; when using an EC-based " +
															"key agreement algorithm, the originator key and recipient " +
															"keys must have matching EC domain parameters");

					}
				}
			}
			else {
				// Other algorithms are compared by the DER encoding of the parameters decoded from
				// each key's encoding. If either side has none, the check passes.
				try {
					ASN1Object privDer = DerCoder.decode(priv.getEncoded());
					AlgorithmID privAlg = new AlgorithmID(privDer.getComponentAt(1));
					ASN1Object privAlgParams =privAlg.getParameter();
		
					if (privAlgParams != null) {
						ASN1Object pubDer = DerCoder.decode(pub.getEncoded());
						AlgorithmID pubAlg = new AlgorithmID(pubDer.getComponentAt(0));
						ASN1Object pubAlgParams = pubAlg.getParameter();
		
						if (pubAlgParams != null) {
							if (!CryptoUtils.equalsBlock(DerCoder.encode(privAlgParams), DerCoder.encode(pubAlgParams))) {
								throw new InvalidParameterException("Different domain parameters for " + priv.getAlgorithm());
							}
						}
					}
				}
				catch (Exception ex) {
					// Any exception here, including a decoding failure, is reported as a parameter
					// mismatch.
					throw new InvalidParameterException("Different domain parameters for " + priv.getAlgorithm());
				}
			}
		}
	}

	/**
	 * Generate a KeyPair for Key Agreement based on the Domain Parameters specified in pub.
	 * Not supported by this implementation; always throws an exception.
	 * @param dhAlgID AlgorithmID of the key agreement algorithm
	 * @param pub     public key with the given domain parameters
	 * @return        the generated KeyPair
	 */
	protected KeyPair generateKeyAgreementKeyPair(AlgorithmID dhAlgID, PublicKey pub)
		throws Exception
	{
		// This always throws, so a subclass must override it for originator key-pair generation.
		throw new Exception("Cannot provider indepently init key agreement key pair generator with parameters from public key!");
	}

   	/**
   	 * Same lookup order as the engines, passing null as the first argument for the
   	 * provider-specific calls.
   	 */
   	public AlgorithmParameters getAlgorithmParameters(AlgorithmID algID)
		throws Exception
    {
		if (providerNames != null) {
			for (int i = 0; i < providerNames.length; i++) {
				try {
					return algID.getAlgorithmParameters(null, providerNames[i]);
				} catch (GeneralSecurityException ignore) {}
			}
		}
		if (providerName != null) {
			try {
				return algID.getAlgorithmParameters(null, providerName);
			} catch (GeneralSecurityException ignore) {}
		}

		return algID.getAlgorithmParameters();
    }

	/**
	* Initialize a Key from a PBE key generation algorithm.
	*
	* @param   algID       the algorithm identifier
	* @param   pw          the password
	* @return  the PBE key
	*/
	public Key getPBEKey(char[] pw, AlgorithmID algID)
 	   throws Exception
 	{
		// The spec carries only the password, so whatever the algorithm needs beyond that must
		// come from the factory for algID.
		PBEKeySpec pbeKeySpec = new PBEKeySpec(pw);
 		return getSecretKeyFactory(algID).generateSecret(pbeKeySpec);
 	}


    /**
     * Getter for secure random number generator.
     *
     * @return the set <code>SecureRandom</code> number generator.
     */
    public SecureRandom getSecureRandom() {

		// A default SecureRandom is created on first use and reused afterwards, unless
		// setSecureRandom replaces it.
		if (random == null) {
			setSecureRandom(new SecureRandom());
		}
        return random;
    }

    /**
     * Setter for secure random.
     *
     * @param random the secure random number generator to be set.
     */
    public synchronized void setSecureRandom(SecureRandom random) {
        this.random = random;
    }

	/**
	 * Convert the internal cipher mode to JCE constants.
     *
     * @param   mode      old cipher mode.
     * @return  the new cipher mode.
     */
    static protected int convertCipherMode(int mode) {
        // CIPHER_NONE and unknown values fall through to -1.
        switch (mode) {
            case CIPHER_ENCRYPT:
                return Cipher.ENCRYPT_MODE;
            case CIPHER_DECRYPT:
                return Cipher.DECRYPT_MODE;
            case CIPHER_WRAP:
               	return Cipher.WRAP_MODE;
            case CIPHER_UNWRAP:
               	return Cipher.UNWRAP_MODE;
        }
        return -1;
    }

    /*-------------------------------------------------------------------------------*
     * The following methods are used for MIC-ALGS selection
     *-------------------------------------------------------------------------------*/

     /**
      * Converts the MIC algorithm names used for SMIME into algorithm
      * identifiers. If some of the names are not recognized, they are skipped.
      *
      * @param digestAlgNames comma separated list of MIC algorithm names
      * @return  array of message digest AlgorithmID objects
      */
     public AlgorithmID[] getMicAlgs(String digestAlgNames) {

         // A null or empty list returns an empty array. Unknown names are dropped, and order and
         // duplicates are kept. For example, "sha1, SHA256, foo" gives [sha1, sha256].
         Vector algIDStore = new Vector();

         if (digestAlgNames != null) {

    	     StringTokenizer micAlgsTokenizer = new StringTokenizer(digestAlgNames, ",");
    	     while(micAlgsTokenizer.hasMoreTokens()) {
    	 		 // Tokens are trimmed, so spaces after commas are accepted.
    	 		 AlgorithmID micAlgId = getDigestAlgorithmByName(micAlgsTokenizer.nextToken().trim());
    	 		 if (micAlgId != null) {
			 		 algIDStore.addElement(micAlgId);
    	 		 }
    	     }
         }

 		 AlgorithmID[] digestAlgIDs = new AlgorithmID[algIDStore.size()];
 		 algIDStore.copyInto(digestAlgIDs);

         return digestAlgIDs;
     }

     /**
      * Returns digest AlgorithmID based on the passed SMIME MIC digest algorithm
      * name. If algorithm OID is not known, null is returned.
      *
      * @param digestAlgName   the digest algorithm name used within the SMIME header
      * @return  message digest AlgorithmID or null if digest algorithm is not known
      */
     private static AlgorithmID getDigestAlgorithmByName(String digestAlgName) {

         AlgorithmID digestAlgId = null;
    	 // the MIC algorithm should be one of the following: SHA-1, SHA-224, SHA-256,
         // SHA-384, SHA-512 or MD5
    	 if (digestAlgName.equalsIgnoreCase("sha") || digestAlgName.equalsIgnoreCase("sha-1") || digestAlgName.equalsIgnoreCase("sha1") || digestAlgName.equalsIgnoreCase("rsa-sha1")) {
    		 digestAlgId = AlgorithmID.sha1;
    	 } else if (digestAlgName.equalsIgnoreCase("sha224")) {
    		 digestAlgId = AlgorithmID.sha224;
    	 } else if (digestAlgName.equalsIgnoreCase("sha256")) {
    		 digestAlgId = AlgorithmID.sha256;
    	 } else if (digestAlgName.equalsIgnoreCase("sha384")) {
    		 digestAlgId = AlgorithmID.sha384;
    	 } else if (digestAlgName.equalsIgnoreCase("sha512")) {
    		 digestAlgId = AlgorithmID.sha512;
    	 } else if (digestAlgName.equalsIgnoreCase("md5") || digestAlgName.equalsIgnoreCase("rsa-md5")) {
    		 digestAlgId = AlgorithmID.md5;
         }

         return digestAlgId;
     }
}
