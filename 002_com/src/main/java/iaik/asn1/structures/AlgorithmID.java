package iaik.asn1.structures;

import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;

/**
 * Class representing a AlgorithmIdentifier type in ASN.1. <br>
 * <br>
 * <strong>ASN.1 representation:</strong>
 * 
 * <pre>
 * AlgorithmIdentifier ::= SEQUENCE {
 *         algorithm       OBJECT IDENTIFIER,
 *         parameter       ANY DEFINED BY algorithm OPTIONAL
 * }
 * </pre>
 * 
 */

public class AlgorithmID implements ASN1Type {

  /**
   * Hashtable that maps the algorithm identifier <code>ObjectID</code> to the
   * name of the JCA implementation.
   */
  protected static Hashtable implementations = new Hashtable();

  // some possible algorithms
  public static AlgorithmID dhKeyAgreement = new AlgorithmID(
      "1.2.840.113549.1.3.1", "DH Key Agreement", "DH");

 public static AlgorithmID esdhKeyAgreement = 
   new AlgorithmID("1.2.840.113549.1.9.16.3.5",
                   "ESDH Key Agreement", "ESDH");

  public static AlgorithmID esdh =
    new AlgorithmID("1.2.840.10046.2.1","ESDH", "ESDH");

  public static AlgorithmID rsaEncryption = new AlgorithmID(
      ObjectID.Algorithms.rsaEncryption, "RSA");
  
  public static AlgorithmID rsaESOAEP = new AlgorithmID("1.2.840.113549.1.1.7", "rsaESOAEP", "RSA-OAEP");

  public static AlgorithmID mgf1 =  new AlgorithmID("1.2.840.113549.1.1.8", "MGF1", "MGF1");

  public static AlgorithmID md2WithRSAEncryption = new AlgorithmID(
      ObjectID.Algorithms.md2WithRSAEncryption, "MD2/RSA");

  public static AlgorithmID md4WithRSAEncryption = new AlgorithmID(
      "1.2.840.113549.1.1.3", "md4WithRSAEncryption");

  public static AlgorithmID md5WithRSAEncryption = new AlgorithmID(
      ObjectID.Algorithms.md5WithRSAEncryption, "MD5/RSA");

  public static AlgorithmID sha1WithRSAEncryption = new AlgorithmID(
      ObjectID.Algorithms.sha1WithRSAEncryption, "SHA/RSA");

  public static AlgorithmID sha512WithRSAEncryption = new AlgorithmID(
      ObjectID.Algorithms.sha512WithRSAEncryption, "SHA512/RSA");

  public static AlgorithmID sha384WithRSAEncryption = new AlgorithmID(
      ObjectID.Algorithms.sha384WithRSAEncryption, "SHA384/RSA");

  public static AlgorithmID sha256WithRSAEncryption = new AlgorithmID(
      ObjectID.Algorithms.sha256WithRSAEncryption, "SHA256/RSA");

  public static AlgorithmID sha224WithRSAEncryption = new AlgorithmID(
      ObjectID.Algorithms.sha224WithRSAEncryption, "SHA224/RSA");

  public static AlgorithmID dsa = new AlgorithmID(ObjectID.Algorithms.dsa, "DSA");
  public static AlgorithmID dsaX957 = new AlgorithmID(ObjectID.Algorithms.id_dsa, "DSA");

  public static AlgorithmID dsaWithSHA = new AlgorithmID(ObjectID.Algorithms.dsaWithSHA, "DSA");
  public static AlgorithmID dsaWithSHA1 = new AlgorithmID(ObjectID.Algorithms.dsaWithSHA1, "DSA");

  public static AlgorithmID dsa_With_SHA1 = 
    new AlgorithmID(ObjectID.Algorithms.id_dsa_with_sha1, "DSA");

  public static AlgorithmID ecdsaWithSHA1 = 
    new AlgorithmID(ObjectID.Algorithms.ecdsaWithSHA1,"SHA1withECDSA");
  /**
   * No implementation name is registered. Lookups fall through to the ObjectID name and then the
   * OID string.
   */
  public static AlgorithmID ecdsa_with_Recommended = 
     new AlgorithmID(ObjectID.Algorithms.ecdsa_with_Recommended);
  public static AlgorithmID ecdsa_with_Specified = 
     new AlgorithmID(ObjectID.Algorithms.ecdsa_with_Specified);

  public static AlgorithmID ecdsa_with_Sha224 =
     new AlgorithmID(ObjectID.Algorithms.ecdsa_with_Sha224,"SHA224withECDSA");

  public static AlgorithmID ecdsa_with_Sha256 =
     new AlgorithmID(ObjectID.Algorithms.ecdsa_with_Sha256,"SHA256withECDSA");

  public static AlgorithmID ecdsa_with_Sha384 =
     new AlgorithmID(ObjectID.Algorithms.ecdsa_with_Sha384,"SHA384withECDSA");

  public static AlgorithmID ecdsa_with_Sha512 =
     new AlgorithmID(ObjectID.Algorithms.ecdsa_with_Sha512,"SHA512withECDSA");

  public static AlgorithmID pbeWithMD5AndDES_CBC = new AlgorithmID(
      "1.2.840.113549.1.5.3", "PbeWithMD5AndDES-CBC","PbeWithMD5AndDES_CBC");
  public static AlgorithmID pbeWithSHAAnd128BitRC4 = new AlgorithmID(
      "1.2.840.113549.1.12.1.1", "PbeWithSHAAnd128BitRC4");

  public static AlgorithmID pbeWithSHAAnd40BitRC4 = new AlgorithmID(
      "1.2.840.113549.1.12.1.2", "PbeWithSHAAnd40BitRC4");

  public static AlgorithmID pbeWithSHAAnd3_KeyTripleDES_CBC = new AlgorithmID(
      "1.2.840.113549.1.12.1.3", "PbeWithSHAAnd3-KeyTripleDES-CBC","PbeWithSHAAnd3_KeyTripleDES_CBC");

  public static AlgorithmID pbeWithSHAAnd2_KeyTripleDES_CBC = new AlgorithmID(
      "1.2.840.113549.1.12.1.4", "PbeWithSHAAnd2-KeyTripleDES-CBC");

  public static AlgorithmID pbeWithSHAAnd128BitRC2_CBC = new AlgorithmID(
      "1.2.840.113549.1.12.1.5", "PbeWithSHAAnd128BitRC2-CBC");

  public static AlgorithmID pbeWithSHAAnd40BitRC2_CBC = new AlgorithmID(
      "1.2.840.113549.1.12.1.6", "PbeWithSHAAnd40BitRC2-CBC","PbeWithSHAAnd40BitRC2_CBC");

  public static AlgorithmID rsa = new AlgorithmID(
      ObjectID.Algorithms.id_ea_rsa, "RSA");

  public static AlgorithmID rc2_CBC = new AlgorithmID(
      ObjectID.Algorithms.rc2CBC, "RC2/CBC/PKCS5Padding");

  public static AlgorithmID rc4 = new AlgorithmID(ObjectID.Algorithms.rc4,
      "RC4/ECB/NoPadding");

  public static AlgorithmID des_EDE3_CBC = new AlgorithmID(
      ObjectID.Algorithms.des_EDE3_CBC, "DESede/CBC/PKCS5Padding");

  public static AlgorithmID des_CBC = new AlgorithmID(
      ObjectID.Algorithms.desCBC, "DES/CBC/PKCS5Padding");

  public static AlgorithmID idea_CBC = new AlgorithmID(
      ObjectID.Algorithms.ideaCBC, "IDEA/CBC/PKCS5Padding");

  public static AlgorithmID cast5_CBC = new AlgorithmID(
      ObjectID.Algorithms.cast5CBC, "CAST5/CBC/PKCS5Padding");

  public static AlgorithmID cast3_CBC = new AlgorithmID(
      ObjectID.Algorithms.cast3CBC, "CAST3/CBC/PKCS5Padding");

  public static AlgorithmID rc5_CBC = new AlgorithmID("1.2.840.113549.3.8", "RC5-CBC", "RC5/CBC/PKCS5Padding");


  /**
   * All three key sizes share one transformation string. The key length comes from the key passed
   * to the Cipher, not from this name.
   */
  public static AlgorithmID aes_128_ECB = new AlgorithmID(
      ObjectID.Algorithms.id_aes128_ECB, "AES/ECB/PKCS5Padding");
  public static AlgorithmID aes_128_CBC = new AlgorithmID(
      ObjectID.Algorithms.id_aes128_CBC, "AES/CBC/PKCS5Padding");
  public static AlgorithmID aes_192_ECB = new AlgorithmID(
      ObjectID.Algorithms.id_aes192_ECB, "AES/ECB/PKCS5Padding");
  public static AlgorithmID aes_192_CBC = new AlgorithmID(
      ObjectID.Algorithms.id_aes192_CBC, "AES/CBC/PKCS5Padding");
  public static AlgorithmID aes_256_ECB = new AlgorithmID(
      ObjectID.Algorithms.id_aes256_ECB, "AES/ECB/PKCS5Padding");
  public static AlgorithmID aes_256_CBC = new AlgorithmID(
      ObjectID.Algorithms.id_aes256_CBC, "AES/CBC/PKCS5Padding");

  public static AlgorithmID md2 = new AlgorithmID(ObjectID.Algorithms.md2,
      "MD2");

  public static AlgorithmID md4 = new AlgorithmID("1.2.840.113549.2.4",
    "MD4");

  public static AlgorithmID md5 = new AlgorithmID(ObjectID.Algorithms.md5,
      "MD5");

  public static AlgorithmID sha = new AlgorithmID(ObjectID.Algorithms.id_sha1,
      "SHA");

  /**
   * Same instance as sha, not a separate object. changeObjectID or setParameter on one is seen
   * through the other.
   */
  public static AlgorithmID sha1 = sha;

  public static AlgorithmID sha224 = new AlgorithmID(ObjectID.Algorithms.id_sha224,
      "SHA224");
	
  public static AlgorithmID sha256 = new AlgorithmID(ObjectID.Algorithms.id_sha256,
      "SHA256");

  public static AlgorithmID sha384 = new AlgorithmID(ObjectID.Algorithms.id_sha384,
      "SHA384");

  public static AlgorithmID sha512 = new AlgorithmID(ObjectID.Algorithms.id_sha512,
      "SHA512");

public static AlgorithmID
cms_3DES_wrap = new AlgorithmID("1.2.840.113549.1.9.16.3.6",
                                "CMS-3DES-Wrap", "DESedeWrapDESede");

 public static AlgorithmID
 cms_rc2_wrap = new AlgorithmID("1.2.840.113549.1.9.16.3.7",
                                "CMS-RC2-Wrap", "RC2WrapRC2");

 public static AlgorithmID
 cms_idea_wrap = new AlgorithmID("1.3.6.1.4.1.188.7.1.1.6",
                                 "CMS-IDEA-Wrap", "IDEAWrapIDEA");

 public static AlgorithmID 
 cms_cast5_wrap = new AlgorithmID("1.2.840.113533.7.66.15",   
                                 "CMS-CAST128-Wrap", "CAST128WrapCAST128");

 /**
  * Built from the same OID string as cms_cast5_wrap. This registration runs after that one, so
  * wherever the two ObjectIDs compare equal as keys, this implementation name replaces the earlier
  * one.
  */
 public static AlgorithmID 
 cms_cast_wrap = new AlgorithmID("1.2.840.113533.7.66.15",   
                                 "CMS-CAST-Wrap", "CASTWrapCAST");

 public static AlgorithmID
 id_ecPublicKey = new AlgorithmID(ObjectID.Algorithms.id_ecPublicKey,"EC");

 public static AlgorithmID 
 dhSinglePass_stdDH_sha1kdf_scheme = 
             new AlgorithmID(ObjectID.Algorithms.dhSinglePass_stdDH_sha1kdf_scheme);
 public static AlgorithmID
 dhSinglePass_cofactorDH_sha1kdf_scheme = 
             new AlgorithmID(ObjectID.Algorithms.dhSinglePass_cofactorDH_sha1kdf_scheme);

 /**
  * All three key sizes share one implementation name. The key decides the size.
  */
 public static AlgorithmID 
 aes_128_wrap = new AlgorithmID(ObjectID.Algorithms.id_aes128_wrap, "AesKeyWrap");
 public static AlgorithmID 
 aes_192_wrap = new AlgorithmID(ObjectID.Algorithms.id_aes192_wrap, "AesKeyWrap");
 public static AlgorithmID 
 aes_256_wrap = new AlgorithmID(ObjectID.Algorithms.id_aes256_wrap, "AesKeyWrap");

 public static final AlgorithmID
 id_RSASAA_PSS = new AlgorithmID(ObjectID.Algorithms.id_rsassa_pss,"RSA-PSS");

  

  /**
   * ID of the algorithm.
   */
  private ObjectID algorithm;

  /**
   * Algorithm parameter; optional
   */

  private ASN1Object parameter;

  /**
   * Encode absent parameters as NULL? Default: yes.
   */
  private boolean encodeAbsentAsNull = true;

  /**
   * updates the JCE implementation for a algorithm
   * 
   * @param id
   *            AlgorithmID to update
   * @param algID
   *            new ObjectID
   * 
   * @return <code>true</code> if the update was successful
   */
  public static boolean changeObjectID(AlgorithmID id, ObjectID algID) {
    try {
      String impl = (String) implementations.get(id.algorithm);
      // The AlgorithmID is changed in place. When it is one of the shared static constants, every
      // user of that constant sees the new OID from now on. The entry for the old OID stays in the
      // table, so both OIDs map to the same implementation name.
      id.algorithm = algID;
      implementations.put(algID, impl);
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * updates the JCE implementation for a algorithm
   * 
   * @param id
   *            AlgorithmID to update
   * 
   * @return <code>true</code> if the update was successful
   */
  public static boolean changeOIDString(AlgorithmID id, String oidString) {
    try {
      String orgOIDString = id.algorithm.getID();
      String name = id.algorithm.getName();
      String shortname = id.algorithm.getShortName();
      String impl = (String) implementations.get(id.algorithm);

      ObjectID algorithm = null;

      // A name or short name equal to the old OID string is treated as absent and is not carried
      // over to the new OID. The short-name-only case passes an empty name.
      if (name.equals(orgOIDString)) {
        if (shortname.equals(orgOIDString)) {
          algorithm = new ObjectID(oidString);
        }
        else {
          algorithm = new ObjectID(oidString, "", shortname);
        }
      }
      else {
        if (shortname.equals(orgOIDString)) {
          algorithm = new ObjectID(oidString, name);
        }
        else {
          algorithm = new ObjectID(oidString, name, shortname);
        }
      }
      // As in changeObjectID, this replaces the OID of a possibly shared instance and leaves the
      // old table entry in place.
      id.algorithm = algorithm;
      implementations.put(algorithm, impl);
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * Constructs empty AlgorithmID
   */
  public AlgorithmID() {
    // Both fields stay null until decode or the setters fill them. Most methods, including
    // getName, equals and toString, need a non-null OID.
    this.algorithm = null;
    this.parameter = null;
  }

  /**
   * Constructs AlgorithmID with OID and name
   * 
   * @param oid
   *            OID string
   * @param name
   *            JCA name
   */
  public AlgorithmID(String oid, String name) {
    // No implementation name is registered, so getImplementationName throws for this OID. The
    // getXInstance methods then fall back to the ObjectID name and the OID string.
    this.algorithm = new ObjectID(oid, name);
  }

  /**
   * Constructs AlgorithmID with OID, name and JCA implementation
   * 
   * @param oid
   *            OID string
   * @param name
   *            JCA name
   * @param jcaImplement
   *            JCA implementation name
   */
  public AlgorithmID(String oid, String name, String jcaImplement) {
    // Constants register themselves during static initialization, so the implementations table
    // must be declared above them. Declared later, it would still be null when these constructors
    // run.
    this.algorithm = new ObjectID(oid, name);
    implementations.put(this.algorithm, jcaImplement);
  }

  /**
   * Constructs AlgorithmID with OID and JCA implementation
   * 
   * @param alg
   *            ObjectID
   * @param jcaImplement
   *            JCA implementation name
   */
  public AlgorithmID(final ObjectID alg, final String jcaImplement) {
    this.algorithm = alg;
    implementations.put(this.algorithm, jcaImplement);
  }

  /**
   * Constructs AlgorithmID with OID
   * 
   * @param oid
   *            algorithm OID
   */
  public AlgorithmID(final ObjectID oid) {
    this.algorithm = oid;
    this.parameter = null;
  }

  /**
   * Constructs AlgorithmID
   * 
   * @param oid
   *            algorithm OID
   * @param parameter
   *            Parameter of the algorithm
   */
  public AlgorithmID(final ObjectID oid, final ASN1Object parameter) {
    this.algorithm = oid;
    this.parameter = parameter;
  }

  /**
   * Constructs AlgorithmID from ASN.1 object.
   * 
   * @param asn1
   *            ASN.1 object
   * @exception CodingException
   *                Decoding of the ASN.1 object fails
   */
  public AlgorithmID(final ASN1Object asn1) throws CodingException {
    decode(asn1);
  }

  /**
   * Constructs AlgorithmID from DERInputStream.
   * 
   * @param in
   *            Input stream containing a DER encoded AlgorithmID object
   * @exception IOException
   *                Reading of the input stream fails
   */
  public AlgorithmID(DerInputStream in) throws IOException {
    // readSequence limits reading to the AlgorithmIdentifier SEQUENCE. nextTag returns -1 at its
    // end, so the parameter stays null when absent and is later encoded per encodeAbsentAsNull.
    DerInputStream sin = in.readSequence();
    this.algorithm = sin.readObjectID();
    try {
      if (sin.nextTag() != -1) {
        this.parameter = DerCoder.decode(sin);
      }
    }
    catch (CodingException e) {
      e.printStackTrace();
      // The decoding failure is rethrown as IOException without the original cause attached.
      throw new IOException("Error decoding algorithm parameter.");
    }
  }

  /**
   * Decodes internal ASN.1 representation.
   * 
   * @param asn1
   *            ASN.1 object
   * @exception CodingException
   *                Decoding of the ASN.1 object fails
   */
  public void decode(final ASN1Object asn1) throws CodingException {
    try {
      // A first component that is not an ObjectID throws ClassCastException, which is reported as
      // CodingException like any other failure.
      algorithm = (ObjectID) asn1.getComponentAt(0);
      try {
        // Only a missing second component means "no parameter". Any other error from reading it is
        // turned into CodingException by the outer catch. encodeAbsentAsNull is not reset by
        // decoding.
        parameter = asn1.getComponentAt(1);
      }
      catch (ArrayIndexOutOfBoundsException e) {
        this.parameter = null;
      }
    }
    catch (Exception e) {
      throw new CodingException("No ASN.1 AlgorithmID type!");
    }
  }

  /**
   * Defines how absent parameters are encoded, if they are allowed at all for
   * this AlgorithmID. Default: absent parameters are encoded as NULL
   * 
   * @param encodeAsNull
   *            if <code>true</code>, absent parameters are encoded as NULL.
   */
  public void encodeAbsentParametersAsNull(boolean encodeAsNull) {
    // Only the no-argument toASN1Object reads this flag. Setting it to false does not remove a
    // NULL parameter that was set explicitly or decoded.
    this.encodeAbsentAsNull = encodeAsNull;
  }

  /**
   * Returns the ASN.1 object of this AlgorithmID object.
   * 
   * @return ASN.1 object
   */
  public ASN1Object toASN1Object() {
    return toASN1Object(encodeAbsentAsNull);
  }

  /**
   * Returns the ASN.1 object of this AlgorithmID object.
   * 
   * @param encodeAbsentParametersAsNull
   *            if <code>true</code> and this algorithm has absent parameters,
   *            NULL is used as parameter entry in the ASN.1 sequence. If set to
   *            <code>false</code>, no parameter are encoded.
   * 
   * @return ASN.1 object
   */
  public ASN1Object toASN1Object(boolean encodeAbsentParametersAsNull) {
    SEQUENCE asn1 = new SEQUENCE();

    asn1.addComponent(algorithm);
    if (parameter != null) {
      asn1.addComponent(parameter);
    }
    else {
      if (encodeAbsentParametersAsNull) {
        // An absent parameter is emitted as a NULL object but not stored, so getParameter still
        // returns null and a later toASN1Object(false) omits it.
        asn1.addComponent(new NULL());
      }
    }
    return asn1;
  }

  /**
   * Retrieves the name of the JCA/JCE implementation for this AlgorithmID
   * object
   * 
   * @return the name of the JCA/JCE implementation
   * 
   * @exception NoSuchAlgorithmException
   *                No JCA implementation for this algorithm identifier is
   *                found.
   */
  public String getImplementationName() throws NoSuchAlgorithmException {
    // Lookup is by the current OID object, so it follows changes made by changeObjectID or
    // changeOIDString.
    String implementationName = (String) implementations.get(algorithm);
    if (implementationName == null) {
      throw new NoSuchAlgorithmException("No implementation for: "
          + this.getName());
    }
    return implementationName;
  }

  
  /**
   * Returns an instance of this algorithm, either a MessageDigest, a Signature, a Cipher, a KeyAgreement
   * or a KeyFactory instance, depending on what type of algorithm this AlgorithmID object represents.
   * The first JCE/JCE provider providing the requested algorithm is used.
   * 
   * @return an instance of the algorithm represented by this AlgorithmID object
   * 
   * @exception NoSuchAlgorithmException
   *              Requested algorithm is not available.
   */
  public Object getInstance() throws NoSuchAlgorithmException {
  	return getInstance(null);
  }
  

  /**
   * Returns an instance of this algorithm, either a MessageDigest, a Signature, a Cipher, a KeyAgreement
   * or a KeyFactory instance, depending on what type of algorithm this AlgorithmID object represents.
   * 
   * @param provider
   *            the name of the provider. If a null <code>String</code>
   *            parameter is passed in, the first JCE/JCE provider providing the  requested algorithm is used.
   *            
   * @return an instance of the algorithm represented by this AlgorithmID object
   * 
   * @exception NoSuchAlgorithmException
   *              Requested algorithm is not available.
   */
  public Object getInstance(String provider)
      throws NoSuchAlgorithmException {
    try {
      // The order matters: digest, signature, cipher, key agreement, then key factory. The first
      // type that resolves wins, so a name valid for several types always yields the earliest one.
      // Any exception moves on to the next type, and all causes are dropped from the final
      // exception.
      return provider == null ? getMessageDigestInstance() : getMessageDigestInstance(provider);
    }
    catch (Exception e) {
      try {
        return provider == null ? getSignatureInstance() : getSignatureInstance(provider);
      }
      catch (Exception e2) {
        try {
          return provider == null ? getCipherInstance() : getCipherInstance(provider);
        }
        catch (Exception e3) {
          try {
            return provider == null ? getKeyAgreementInstance() : getKeyAgreementInstance(provider);
          }
          catch (Exception e4) {
            try {
              return provider == null ? getKeyFactoryInstance() : getKeyFactoryInstance(provider);
            }
            catch(Exception e5) {
            	throw new NoSuchAlgorithmException("No implementation for "+ algorithm.getName());
            }
          }
        }
      }
    }
  }

  
  /**
   * Returns an instance of <code>Cipher</code> for this algorithm. The first
   * JCE/JCE provider providing the requested algorithm is used.
   * 
   * @return an instance of the requested algorithm
   * 
   * @exception NoSuchAlgorithmException
   *              Requested algorithm is not available.
   */
  public Cipher getCipherInstance() throws NoSuchAlgorithmException {
    return getCipherInstance(null);
  }

  /**
   * Returns an instance of <code>Cipher</code> for this algorithm.
   * 
   * @param provider
   *            the name of the provider. If a null <code>String</code>
   *            parameter is passed in, the first JCE/JCE provider providing the
   *            requested algorithm is used.
   * 
   * @return an instance of the requested algorithm
   * 
   * @exception NoSuchAlgorithmException
   *              Requested algorithm is not available.
   */
  public Cipher getCipherInstance(String provider)
      throws NoSuchAlgorithmException {

    // try implementation name, algorithm name and OID string
    try {
      // Tries the full implementation name, then the ObjectID name, then the OID string. Every
      // exception, including an unknown provider or padding, moves on to the next name, and the
      // final message does not mention the provider.
      return provider == null ? SecureUtils.getCipher(getImplementationName()) :
    		Cipher.getInstance(getImplementationName(), provider);
    }
    catch (Exception e) {
      try {
        return provider == null ? SecureUtils.getCipher(algorithm.getName()) :
            Cipher.getInstance(algorithm.getName(), provider);
      }
      catch (Exception e2) {
        try {
          return provider == null ? SecureUtils.getCipher(algorithm.getID()) :
              Cipher.getInstance(algorithm.getID(), provider);
        }
        catch (Exception e3) {
          throw new NoSuchAlgorithmException("No implementation for "
              + algorithm.getName());
        }
      }
    }

  }

  /**
   * Returns an instance of <code>Signature</code> for this algorithm. The first
   * JCE/JCE provider providing the requested algorithm is used.
   * 
   * @return an instance of the requested algorithm
   * 
   * @exception NoSuchAlgorithmException
   *              Requested algorithm is not available.
   */
  public Signature getSignatureInstance() throws NoSuchAlgorithmException {
    return getSignatureInstance(null);
  }

  /**
   * Returns an instance of <code>Signature</code> for this algorithm.
   * 
   * @param provider
   *            the name of the provider. If a null <code>String</code>
   *            parameter is passed in, the first JCE/JCE provider providing the
   *            requested algorithm is used.
   * 
   * @return an instance of the requested algorithm
   * 
   * @exception NoSuchAlgorithmException
   *              Requested algorithm is not available.
   */
  public Signature getSignatureInstance(String provider)
      throws NoSuchAlgorithmException
  {
    String name = algorithm.getName();

    // try implementation name, algorithm name and OID string
    try {
      // Only NoSuchAlgorithmException falls through to the next name. getImplementationName throws
      // it for unmapped OIDs, which starts the name fallback. A NoSuchProviderException skips all
      // remaining names and is reported by the outer catch.
      try {
        return
          (provider == null) ?
          SecureUtils.getSignature(getImplementationName()) :
          Signature.getInstance(getImplementationName(), provider);
      } catch (NoSuchAlgorithmException nsae1) {
        try {
          return
            (provider == null) ?
            SecureUtils.getSignature(name) :
            Signature.getInstance(name, provider);
        } catch (NoSuchAlgorithmException nsae2) {
          if (provider == null) {
            try {
              return SecureUtils.getSignature(algorithm.getID());
            }
            catch (NoSuchAlgorithmException nsae3) {
              throw new NoSuchAlgorithmException
                ("An instance of the '" + name +
                 "' digital signature algorithm could not be obtained" +
                 " from any the installed JCA/JCE cryptographic service" +
                 " providers");
            }
          } else {
            try {
              return Signature.getInstance(algorithm.getID(), provider);
            } catch (NoSuchAlgorithmException nsae3) {
              throw new NoSuchAlgorithmException
                ("An instance of the '" + name +
                 "' digital signature algorithm could not be obtained" +
                 " from the '" + provider + "' JCA/JCE cryptographic service" +
                 " provider");
            }
          }
        }
      }
    } catch (NoSuchProviderException nspe) {
      throw new NoSuchAlgorithmException
        ("An request was made for an instance of the '" + name +
         "' digital signature algorithm from the '" + provider +
         "' JCA/JCE cryptographic service provider (CSP), but the '" +
         provider + "' CSP is not installed");
    }
  }

  public void initSignatureVerify(Signature sig, PublicKey key)
          throws InvalidAlgorithmParameterException, InvalidKeyException {
    // Unlike initSignatureSign, parameters chosen during init are not copied back to this object.
    toEntrustID().initSignatureVerify(sig, key);
  }

  public void initSignatureSign(Signature sig, PrivateKey key)
          throws InvalidAlgorithmParameterException, InvalidKeyException {
    com.solrator.toolkit.asn1.structures.AlgorithmID id = toEntrustID();
    id.initSignatureSign(sig, key);
    ASN1Object parms = id.getParameters();

    if (parms == null) {
      // If signing init produced no parameters, a non-NULL parameter is cleared. An explicit NULL
      // is kept, so the encoded form still carries NULL. Otherwise the parameters chosen during
      // init replace this object's, so encode the AlgorithmID only after this call.
      if (this.parameter != null) {
        if (!this.parameter.isA(ASN.NULL)) {
          this.setParameter(null);
        }
      }
    }
    else {
      this.setParameter(parms);
    }
  }

  private com.solrator.toolkit.asn1.structures.AlgorithmID toEntrustID() {
    // A new toolkit AlgorithmID is built on every call from the current OID and parameter, so
    // later changes to this object are not reflected in earlier ones.
    com.solrator.toolkit.asn1.structures.AlgorithmID id = 
      new com.solrator.toolkit.asn1.structures.AlgorithmID(this.algorithm);
    id.setParameters(this.parameter);

    return id;
  }

  /**
   * Returns an instance of <code>MessageDigest</code> for this algorithm.
   * The first
   * JCE/JCE provider providing the requested algorithm is used.
   * 
   * @return an instance of the requested algorithm
   * 
   * @exception NoSuchAlgorithmException
   *              Requested algorithm is not available.
   */
  public MessageDigest getMessageDigestInstance()
      throws NoSuchAlgorithmException {
    return getMessageDigestInstance(null);
  }

  /**
   * Returns an instance of <code>MessageDigest</code> for this algorithm.
   *
   * 
   * @param provider
   *            the name of the provider. If a null <code>String</code>
   *            parameter is passed in, the first JCE/JCE provider providing the
   *            requested algorithm is used.
   * 
   * @return an instance of the requested algorithm
   * 
   * @exception NoSuchAlgorithmException
   *              Requested algorithm is not available.
   */
  public MessageDigest getMessageDigestInstance(String provider)
      throws NoSuchAlgorithmException
  {
    String name = algorithm.getName();

    // try implementation name, algorithm name and OID string
    try {
      // Same structure as getSignatureInstance: implementation name, then ObjectID name, then OID
      // string. An unknown provider ends the search at once.
      try {
        return
          (provider == null) ?
          SecureUtils.getMessageDigest(getImplementationName()) :
          MessageDigest.getInstance(getImplementationName(), provider);        
      }
      catch (NoSuchAlgorithmException nsae1) {
        try {
          return
            (provider == null) ?
            SecureUtils.getMessageDigest(name) :
            MessageDigest.getInstance(name, provider);
        }
        catch (NoSuchAlgorithmException nsae2) {
          if (provider == null) {
            try {
              return SecureUtils.getMessageDigest(algorithm.getID());
            }
            catch (NoSuchAlgorithmException nsae3) {
              throw new NoSuchAlgorithmException
                ("An instance of the '" + name +
                 "' message digest algorithm could not be obtained" +
                 " from any the installed JCA/JCE cryptographic service" +
                 " providers");
            }
          } else {
            try {
              return MessageDigest.getInstance(algorithm.getID(), provider);
            }
            catch (NoSuchAlgorithmException nsae3) {
              throw new NoSuchAlgorithmException
                ("An instance of the '" + name +
                 "' message digest algorithm could not be obtained" +
                 " from the '" + provider + "' JCA/JCE cryptographic service" +
                 " provider");
            }
          }
        }
      }
    } catch (NoSuchProviderException nspe) {
      throw new NoSuchAlgorithmException
        ("An request was made for an instance of the '" + name +
         "' message digest algorithm from the '" + provider +
         "' JCA/JCE cryptographic service provider (CSP), but the '" +
         provider + "' CSP is not installed");
    }
  }

  /**
   * Returns an instance of <code>KeyAgreement</code> for this algorithm. The
   * first JCE/JCE provider providing the requested algorithm is used.
   *
   * 
   * @return an instance of the requested algorithm
   * 
   * @exception NoSuchAlgorithmException
   *              Requested algorithm is not available.
   */
  public KeyAgreement getKeyAgreementInstance() throws NoSuchAlgorithmException {
    return getKeyAgreementInstance(null);
  }

  /**
   * Returns an instance of <code>KeyAgreement</code> for this algorithm.
   * 
   * @param provider
   *            the name of the provider. If a null <code>String</code>
   *            parameter is passed in, the first JCE/JCE provider providing the
   *            requested algorithm is used.
   * 
   * @return an instance of the requested algorithm
   * 
   * @exception NoSuchAlgorithmException
   *              Requested algorithm is not available.
   */
  public KeyAgreement getKeyAgreementInstance(String provider)
      throws NoSuchAlgorithmException {
    try {
        // Same three-step fallback as getCipherInstance. Any exception moves on to the next name.
        return provider == null ? SecureUtils.getKeyAgreement(getImplementationName()) :
            KeyAgreement.getInstance(getImplementationName(), provider);
      }
      catch (Exception e) {
        try {
          return provider == null ? SecureUtils.getKeyAgreement(algorithm.getName()) :
              KeyAgreement.getInstance(algorithm.getName(), provider);
        }
        catch (Exception e2) {
          try {
            return provider == null ? SecureUtils.getKeyAgreement(algorithm.getID()) :
                KeyAgreement.getInstance(algorithm.getID(), provider);
          }
          catch (Exception e3) {
            throw new NoSuchAlgorithmException("No implementation for "
                + algorithm.getName());
          }
        }
      }

  }

  /**
   * Returns an instance of <code>KeyFactory</code> for this algorithm. The
   * first JCE/JCE provider providing the requested algorithm is used.
   * 
   * @return an instance of the requested algorithm
   * 
   * @exception NoSuchAlgorithmException
   *              Requested algorithm is not available.
   */
  public KeyFactory getKeyFactoryInstance() throws NoSuchAlgorithmException {
    return getKeyFactoryInstance(null);
  }

  /**
   * Returns an instance of <code>KeyFactory</code> for this algorithm.
   * 
   * @param provider
   *            the name of the provider. If a null <code>String</code>
   *            parameter is passed in, the first JCE/JCE provider providing the
   *            requested algorithm is used.
   * 
   * @return an instance of the requested algorithm
   * 
   * @exception NoSuchAlgorithmException
   *              Requested algorithm is not available.
   */
  public KeyFactory getKeyFactoryInstance(String provider)
      throws NoSuchAlgorithmException {
	  try {
	        // Same three-step fallback as getCipherInstance. Any exception moves on to the next
	        // name.
	        return provider == null ? SecureUtils.getKeyFactory(getImplementationName()) :
	            KeyFactory.getInstance(getImplementationName(), provider);
	      }
	      catch (Exception e) {
	        try {
	          return provider == null ? SecureUtils.getKeyFactory(algorithm.getName()) :
	              KeyFactory.getInstance(algorithm.getName(), provider);
	        }
	        catch (Exception e2) {
	          try {
	            return provider == null ? SecureUtils.getKeyFactory(algorithm.getID()) :
	                KeyFactory.getInstance(algorithm.getID(), provider);
	          }
	          catch (Exception e3) {
	            throw new NoSuchAlgorithmException("No implementation for "+ algorithm.getName());
	          }
	        }
	      }
  }

  /**
   * Returns an instance of <code>KeyPairGenerator</code> for this
   * algorithm. The first JCE/JCE provider providing the requested algorithm is
   * used.
   * 
   * @return an instance of the requested algorithm
   * 
   * @exception NoSuchAlgorithmException
   *              Requested algorithm is not available.
   */
  public KeyPairGenerator getKeyPairGeneratorInstance()
      throws NoSuchAlgorithmException {
    return getKeyPairGeneratorInstance(null);
  }

  /**
   * Returns an instance of <code>KeyPairGenerator</code> for this algorithm.
   * 
   * @param provider
   *            the name of the provider. If a null <code>String</code>
   *            parameter is passed in, the first JCE/JCE provider providing the
   *            requested algorithm is used.
   * 
   * @return an instance of the requested algorithm
   * 
   * @exception NoSuchAlgorithmException
   *              Requested algorithm is not available.
   */
  public KeyPairGenerator getKeyPairGeneratorInstance(String provider)
      throws NoSuchAlgorithmException {
    try {
      // Same three-step fallback. The full implementation name is used, so a transformation-style
      // name only matches via the later steps.
      return provider == null ? SecureUtils.getKeyPairGenerator(getImplementationName()) :
          KeyPairGenerator.getInstance(getImplementationName(), provider);
    }
    catch (Exception e) {
      try {
        return provider == null ? SecureUtils.getKeyPairGenerator(algorithm.getName()) :
            KeyPairGenerator.getInstance(algorithm.getName(), provider);
      }
      catch (Exception e2) {
        try {
          return provider == null ? SecureUtils.getKeyPairGenerator(algorithm.getID()) :
              KeyPairGenerator.getInstance(algorithm.getID(), provider);
        }
        catch (Exception e3) {
          throw new NoSuchAlgorithmException("No implementation for "
              + algorithm.getName());
        }
      }
    }
  }
  
  /**
   * Returns an instance of <code>KeyGenerator</code> for this algorithm. The
   * first JCE/JCE provider providing the requested algorithm is used.
   * 
   * @return an instance of the requested algorithm
   * 
   * @exception NoSuchAlgorithmException
   *              Requested algorithm is not available.
   */
  public KeyGenerator getKeyGeneratorInstance()
      throws NoSuchAlgorithmException {
    return getKeyGeneratorInstance(null);
  }

  /**
   * Returns an instance of <code>KeyGenerator</code> for this algorithm.
   * 
   * @param provider
   *            the name of the provider. If a null <code>String</code>
   *            parameter is passed in, the first JCE/JCE provider providing the
   *            requested algorithm is used.
   * 
   * @return an instance of the requested algorithm
   * 
   * @exception NoSuchAlgorithmException
   *              Requested algorithm is not available.
   */
  public KeyGenerator getKeyGeneratorInstance(String provider)
      throws NoSuchAlgorithmException {
    

    // determine implementation of algorithm
    // remove "/" and following for algorithm with jce padding name

    try {
        // Key generators are looked up by base algorithm name first, because the full
        // transformation usually fails here. For example, "DESede/CBC/PKCS5Padding" is tried as
        // "DESede". The full implementation name is tried only as the last resort.
        return provider == null ? SecureUtils.getKeyGenerator(this.getRawImplementationName()) :
            KeyGenerator.getInstance(this.getRawImplementationName(), provider);
      }
      catch (Exception e) {
        try {
          return provider == null ? SecureUtils.getKeyGenerator(algorithm.getName()) :
              KeyGenerator.getInstance(algorithm.getName(), provider);
        }
        catch (Exception e2) {
          try {
            return provider == null ? SecureUtils.getKeyGenerator(algorithm.getID()) :
                KeyGenerator.getInstance(algorithm.getID(), provider);
          }
          catch (Exception e3) {
        	  try {
        		  return provider == null ? SecureUtils.getKeyGenerator(getImplementationName()) :KeyGenerator.getInstance(getImplementationName(), provider);
        	  }
        	  catch(Exception e4) {
        		  throw new NoSuchAlgorithmException("No implementation for "
        				  + algorithm.getName());
        	  }
          }
        }
      }
    }

  /**
   * Returns an instance of <code>SecretKeyFactory</code> for this algorithm. The first JCE/JCE provider providing 
   * the requested algorithm is used.
   * 
   * @return an instance of the requested algorithm
   * 
   * @exception NoSuchAlgorithmException
   *              Requested algorithm is not available.
   *              
   * 
   */
  public SecretKeyFactory getSecretKeyFactoryInstance()
      throws NoSuchAlgorithmException {
    return getSecretKeyFactoryInstance(null);
  }

  /**
   * Returns an instance of <code>SecretKeyFactory</code> for this algorithm.
   * 
   * @param provider
   *            the name of the provider. If a null <code>String</code>
   *            parameter is passed in, the first JCE/JCE provider providing the
   *            requested algorithm is used.
   * 
   * @return an instance of the requested algorithm
   * 
   * @exception NoSuchAlgorithmException
   *              Requested algorithm is not available.
   */
  
  public SecretKeyFactory getSecretKeyFactoryInstance(String provider)
      throws NoSuchAlgorithmException {

    // try raw implementation name, algorithm name, OID string and implementation name
    try {
        // Same order as getKeyGeneratorInstance: raw name, ObjectID name, OID string, then the
        // full implementation name.
        return provider == null ? SecureUtils.getSecretKeyFactory(this.getRawImplementationName()) :
            SecretKeyFactory.getInstance(this.getRawImplementationName(), provider);
      }
      catch (Exception e) {
        try {
          return provider == null ? SecureUtils.getSecretKeyFactory(algorithm.getName()) :
              SecretKeyFactory.getInstance(algorithm.getName(), provider);
        }
        catch (Exception e2) {
          try {
            return provider == null ? SecureUtils.getSecretKeyFactory(algorithm.getID()) :
                SecretKeyFactory.getInstance(algorithm.getID(), provider);
          }
          catch (Exception e3) {
        	  try {
        		  return provider == null ? SecureUtils.getSecretKeyFactory(getImplementationName()) :SecretKeyFactory.getInstance(getImplementationName(), provider);
        	  }
        	  catch (Exception e4) {
        		  throw new NoSuchAlgorithmException("No implementation for "
        				  + algorithm.getName());
        	  }
          }
        }
  }
  }
  private AlgorithmParameters getAlgorithmParametersInstance(String provider) throws NoSuchAlgorithmException {
	  try {
		  // Same lookup order as getSecretKeyFactoryInstance. NoSuchProviderException is swallowed
		  // here and ends as NoSuchAlgorithmException.
		  return provider == null ? SecureUtils.getAlgorithmParameters(this.getRawImplementationName()) :
			  AlgorithmParameters.getInstance(this.getRawImplementationName(), provider);
				  
		  }
		  catch (Exception e) {
			  try {
				  return provider == null ? SecureUtils.getAlgorithmParameters(algorithm.getName()) :
					  AlgorithmParameters.getInstance(algorithm.getName(), provider);
			  }
			  catch (Exception e2){
				  try {
					  return provider == null ? SecureUtils.getAlgorithmParameters(algorithm.getID()) :
						  AlgorithmParameters.getInstance(algorithm.getID(), provider);
				  }
				  catch (Exception e3) {
					  try {
						  return provider == null ? SecureUtils.getAlgorithmParameters(getImplementationName()) :
							  AlgorithmParameters.getInstance(getImplementationName(),provider);
					  }
					  catch (Exception e4) {
						  throw new NoSuchAlgorithmException("No implementation for "+ algorithm.getName());
					  }
				  }
				  
			  }
		  }
	  
  }
  
  private AlgorithmParameters getAlgorithmParametersInstance() throws NoSuchAlgorithmException {
	  return getAlgorithmParametersInstance(null);
  }

  public String getRawImplementationName()
      throws NoSuchAlgorithmException {
    String impl = this.getImplementationName();
    String raw = "";
    if (impl != null) {
      // Worked example: "RC2/CBC/PKCS5Padding" gives "RC2", and "AesKeyWrap" has no slash and is
      // returned whole. getImplementationName throws instead of returning null, so an unmapped OID
      // raises NoSuchAlgorithmException, not "".
      int slash = impl.indexOf("/");
      if (slash == -1) {
        raw = impl;
      }
      else {
        raw = impl.substring(0, slash);
      }
    }
    return raw;
  }

  /**
   * Implements the <code>clone</code> method of <code>Object</code>.
   */
  public Object clone() {
    // Shallow copy: the clone shares the OID and parameter objects with this instance.
    AlgorithmID copy = new AlgorithmID();
    copy.algorithm = this.algorithm;
    copy.parameter = this.parameter;
    copy.encodeAbsentAsNull = this.encodeAbsentAsNull;
    return copy;
  }

  /**
   * Retrieve the algorithm
   * 
   * @return The algorithm
   */
  public ObjectID getAlgorithm() {
    return this.algorithm;
  }

  /**
   * Retrieve the parameter
   * 
   * @return The parameter
   */
  public ASN1Object getParameter() {
    return this.parameter;
  }

  /**
   * Returns a JDK 1.2 algorithm parameters instance of the given algorithm
   * with the parameters of this <code>AlgorithmID</code>.
   * 
   * @param algorithm
   *            algorithm of the returned JDK 1.2 AlgorithmParameters instance
   * 
   * @return JDK 1.2 <code>AlgorithmParameters</code> object
   */
  public AlgorithmParameters getAlgorithmParameters(String algorithm)
      throws NoSuchAlgorithmException {
    return getAlgorithmParameters(algorithm, null);
  }

  /**
   * Returns a JDK 1.2 algorithm parameters instance with the parameters of
   * this <code>AlgorithmID</code>. If this <code>AlgorithmID</code> has no
   * parameters, a <code>NoSuchAlgorithmException</code> is thrown.
   *
   * 
   * @param algorithm
   *            algorithm of the returned JDK 1.2 AlgorithmParameters instance
   * 
   * @param provider
   *            name of the cryptographic service provider
   * 
   * @return JDK 1.2 <code>AlgorithmParameters</code> object
   */
  public AlgorithmParameters getAlgorithmParameters(String algorithm, String provider)
      throws NoSuchAlgorithmException {
    try {
      // A missing parameter and an explicit ASN.1 NULL are both treated as having no parameters.
      if (this.parameter == null || this.parameter.isA(ASN.NULL)) {
        throw new NoSuchAlgorithmException("No algorithm parameters.");
      }
      else {
        AlgorithmParameters params = null;
        // With a null algorithm name, the lookup uses this ID's raw implementation name, ObjectID
        // name, OID string and full implementation name, in that order.
        if (algorithm != null) {
          params = 
            provider == null ?
            AlgorithmParameters.getInstance(algorithm) :
            AlgorithmParameters.getInstance(algorithm, provider);
        }
        else {
          params = getAlgorithmParametersInstance(provider);
          
        }

        // The parameter is re-encoded to DER and handed to the JCA object. An encoding or init
        // failure surfaces as an unchecked RuntimeException, not as a checked exception.
        params.init(DerCoder.encode(this.parameter));
        return params;
      }
    }
    catch (NoSuchProviderException nspe) {
      // Reached only when an explicit algorithm name is given. The private lookup turns provider
      // errors into NoSuchAlgorithmException itself.
      throw new NoSuchAlgorithmException("No such provider: "+provider);
    }
    catch (IOException ioe) {
      throw new RuntimeException(ioe.toString());
    }
  }

  /**
   * Returns a JDK 1.2 algorithm parameters instance with the
   * parameters of this <code>AlgorithmID</code>, or <code>null</code> if it
   * has no parameters.
   * @return JDK 1.2 <code>AlgorithmParameters</code> object
   */
  public AlgorithmParameters getAlgorithmParameters()
          throws NoSuchAlgorithmException {
    // Unlike the two-argument form, absent or NULL parameters give null here instead of an
    // exception.
    if (this.parameter == null || this.parameter.isA(ASN.NULL)) {
      return null;
    }
    else {
      return this.getAlgorithmParameters(null, null);
    }
  }

  /**
   * Sets the algorithm parameters. The parameters are stored as an <code>ASN1Object</code> in the 
   * parent <code>AlgorithmID</code>.
   * 
   * @param ap <code>AlgorithmParameters</code> object containing algorithm parameters. 
   * 
   */
  public void setAlgorithmParameters(AlgorithmParameters ap) {
    try {
      // Stores the decoded ASN.1 form of the provider's encoding. A null argument raises
      // NullPointerException, and decoding failures become RuntimeException with the cause
      // attached.
      this.parameter = new ASN1(ap.getEncoded()).toASN1Object();
    }
    catch  (CodingException ce) {
      throw new RuntimeException(ce.toString(), ce);
    }
    catch  (IOException ioe) {
      throw new RuntimeException(ioe.toString(), ioe);
    }
  }
  
  /**
   * Set <code>parameter</code> to the specified ASN.1 object.
   * 
   * @param parameter <code>ASN1Object</code>.
   */
  public void setParameter(ASN1Object parameter) {
    this.parameter = parameter;
  }

  /**
   * Return <code>name</code>.
   */
  public String getName() {
    // An ObjectID without a name yields the string "null". An AlgorithmID built with the empty
    // constructor has no OID, and this throws NullPointerException.
    return algorithm.getName() == null ? "null" : algorithm.getName();
  }

  /**
   * Compares two <code>AlgorithmID</code>s for equality.
   *
   */
  public boolean equals(Object obj) {
    if (! (obj instanceof AlgorithmID)) {
      return false;
    }
    AlgorithmID that = (AlgorithmID)obj;

    // Only the OID is compared; parameters and the NULL-encoding flag are ignored. Throws
    // NullPointerException if this ID has no OID yet.
    return this.algorithm.equals(that.algorithm);
  }

  public int hashCode() {
    return algorithm == null ? 0 : algorithm.hashCode();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(algorithm.getName());
    if (parameter != null){
     // An explicit NULL parameter is reported the same as no parameter.
     if (!parameter.isA(ASN.NULL)){
      sb.append(" with parameter");
     }
    }
    return sb.toString();
  }

}
