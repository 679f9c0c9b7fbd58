package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.KeyGenerationException;
import com.solrator.toolkit.exceptions.UnsupportedECDomainException;
import com.solrator.toolkit.exceptions.UserAlreadyLoggedInException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.DSAParams;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.MechanismInfo;
import com.solrator.toolkit.pkcs11.MechanismList;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.crypto.ec.EcParameterFactory;
import com.solrator.toolkit.security.crypto.ec.EcPrivateKey;
import com.solrator.toolkit.security.crypto.ec.EcPublicKey;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.security.provider.ECParameters;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.CodingException;
import iaik.security.cipher.SecretKey;
import iaik.security.dsa.DSAPrivateKey;
import iaik.security.dsa.DSAPublicKey;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;

/*
 * Class (package local) used to encapsulate objects/values used in the token
 * implementation, that allows the implementation to be decoupled from the
 * PKCS11 layer.
 * 
 * An object of this class should be used when a place is needed to store the
 * objects, rather than having to replicate the state (e.g., sessionHandle,
 * mechanismCache etc.) in each class privately.
 */
final class TokenObjectStore implements KeyGenerationUtil {

  // mac label
  private static final byte[] macLabel = { 77, 65, 67 };

  // cipher spec
  private static final String cipherName = "CAST128";
  private static final int keyBits = 128;

  // extended hasher rounds
  private static final int hashRounds = 2;

  // cryptographic service provider
  final static String providerName = "Entrust";

  // maximum times to retry a write operation
  private static final int maxRetries = 100;

  // the package local fields for the object store
  private PKCS11LibraryConnection connection;
  private JNIPKCS11 pkcs11;
  private long slotId;
  private long sessionHandle;
  /**
   * The read-write session; it is 0 when the store was set up through initialize.
   */
  private long authSession;
  private Mac mac;
  private SecretKey protectionKey;
  /**
   * Keys are the mechanisms the token reported; a null value means the mechanism info has not been
   * fetched yet.
   */
  private Map/* <Long, MechanismInfo> */mechanismCache;
  private List privateKeyEntries;
  private List otherEntries;
  private KeyEntry activeEntry;

  // user login counts
  private static Map loginCounts = new HashMap();

  // default constructor available only to the package
  TokenObjectStore() { }

  // internal method to set PKCS11 objects/fields
  void initialize(PKCS11LibraryConnection conn, JNIPKCS11 pkcs11, long slot,
      long sesh) throws UserFatalException {
    // No read-write session is given here, so authSession stays 0. Keys later built by
    // generateKeyPair or writePrivateKey then refer to session 0.
    initializeSessions(conn, pkcs11, slot, sesh, 0);
  }

  // internal method to set PKCS11 objects/fields
  void initializeSessions(PKCS11LibraryConnection conn, JNIPKCS11 pkcsI,
      long slot, long readOnlySesh, long readWriteSesh)
      throws UserFatalException {
    connection = conn;
    pkcs11 = pkcsI;
    slotId = slot;
    sessionHandle = readOnlySesh;
    authSession = readWriteSesh;

    // initialize the mechanism cache - lazy initialization
    mechanismCache = new HashMap();

    // save a list of the supported mechanisms
    long[] mechs = null;
    try {
      // Any failure to list the mechanisms is fatal. A null list leaves the cache empty, so every
      // later checkMechanism call reports the mechanism as unsupported.
      mechs = pkcs11.getMechanismList(slot).getMechanisms();
    } catch (Exception ae) {
      throw new UserFatalException(
          "Unable to determine which mechansims the token supports", ae);
    }
    if (mechs != null) {
      for (int i = 0, length = mechs.length; i < length; i++)
        mechanismCache.put(new Long(mechs[i]), null);
    }
  }

  // internal method to set the credential protection key
  void setProtectionKey(byte[] protectKeyBytes) {
    // Must run before any public-memory certificate is read, written or deleted, because those
    // paths use mac, which is null until then.
    protectionKey = createProtectionKey(protectKeyBytes);
    mac = createMac(protectionKey);
  }

  // internal method to generate the certificate protection SecretKey
  static SecretKey createProtectionKey(byte[] protectKeyBytes) {
    ExtendedHasher hasher = new ExtendedHasher();
    // The hash input is protectKeyBytes followed by macLabel. The combined buffer and the hasher
    // are wiped in the finally block, even when hashing fails.
    ByteArray ba = new ByteArray(protectKeyBytes);
    try {
      ba.append(macLabel);
      hasher.setInput(ba.getArray());

      // keyBits / 8 gives 16 bytes of hasher output over hashRounds (2) rounds, used as the
      // CAST128 key.
      byte[] protectKey = hasher.getOutput(keyBits / 8, hashRounds);
      return new SecretKey(protectKey, cipherName);
    } finally {
      ba.wipe();
      ba = null;
      hasher.wipe();
    }
  }

  // internal method that returns a MAC object, given the protectKey
  static Mac createMac(SecretKey protectionKey) {
    // get the cryptographic service provider by name, and do initialization
    Mac mac = null;
    try {
      // The Mac is requested from the named provider only. A missing provider becomes an unchecked
      // SecurityException.
      mac = Mac.getInstance(cipherName, providerName);
    } catch (GeneralSecurityException gse) {
      throw new SecurityException("Please ensure the " + providerName
          + " cryptographic service provider is installed");
    }
    try {
      // This Mac is initialised once and reused for every certificate. doFinal resets it, so each
      // MAC starts from a fresh state.
      mac.init(protectionKey);
    } catch (Exception e) {
      // Should never occur since the key was generated/validated internally
      throw new RuntimeException(
          "Logic Error: Internally generated certificate protection key "
              + "is invalid: " + e.getMessage());
    }
    return mac;
  }

  // internal method to set the list of private keys and others
  void setKeyEntries(List privateKeys, List others, KeyEntry activeKeyEntry) {
    // The lists are held by reference; evictPrivateKey removes or updates entries in them.
    privateKeyEntries = privateKeys;
    otherEntries = others;
    activeEntry = activeKeyEntry;
  }

  // internal method to open the sessions and login, initializing the token
  // first when an soPin and label are given (destructive operation)
  static long[] openTokenSessions(JNIPKCS11 pkcs11, long slot, SecureStringBuffer ssb,
      SecureStringBuffer soPin, SecureStringBuffer ssb_to,
      String userLabel) throws UserFatalException {

    // check token info for hardware login support
    // (CKF_PROTECTED_AUTHENTICATION_PATH)
    boolean hardwareLogin = pkcs11.getTokenInfo(slot).isFlagSet(256L);

    // initialize the token if the soPin is available
    if (soPin != null && userLabel != null) {
      // All sessions on the slot are closed first because PKCS#11 will not initialise a token
      // while sessions are open. Initialising erases the token's contents.
      pkcs11.closeAllSessions(slot);
      // With a protected authentication path, the PINs are passed as null and entered on the
      // device itself.
      if (hardwareLogin)
        pkcs11.initToken(slot, null, userLabel);
      else
        pkcs11.initToken(slot, new String(soPin.toCharArray()), userLabel);
    }

    // create/fetch the readOnlySesh
    long readOnlySesh = pkcs11.openSession(slot, true);

    // if an soPin is available, login SO on roSesh
    if (soPin != null) {
      // In PKCS#11, user type 0 is the security officer and 1 (used for the later login) is the
      // normal user. This SO login is counted in loginCounts like any other and undone by the
      // logout below.
      login(pkcs11, readOnlySesh, slot, hardwareLogin, 0, soPin);

      // initialize the user pin on the token
      if (ssb_to == null) {
        // Without ssb_to, the SO sets the user PIN to ssb. With ssb_to, setPin runs under the SO
        // login, with soPin as the old value and ssb_to as the new one.
        if (hardwareLogin)
          pkcs11.initPin(readOnlySesh, null);
        else
          pkcs11.initPin(readOnlySesh, new String(ssb.toCharArray()));
      } else {
        if (hardwareLogin)
          pkcs11.setPin(readOnlySesh, null, null);
        else
          pkcs11.setPin(readOnlySesh, new String(soPin.toCharArray()), new String(ssb_to
              .toCharArray()));
      }

      // logout the SO
      logout(pkcs11, readOnlySesh, slot);
    }

    // get/create the other session
    long readWriteSesh = pkcs11.openSession(slot, false);

    // login the normal user
    login(pkcs11, readOnlySesh, slot, hardwareLogin, 1, ssb);

    // return the sessions in an array
    return new long[] { readWriteSesh, readOnlySesh };
  }

  // internal method to create an initialized object store and return it
  static TokenObjectStore createObjectStore(
      PKCS11LibraryConnection conn, JNIPKCS11 pkcs11, long slot,
      long readWriteSesh, long readOnlySesh, boolean hardwareLogin,
      TokenDeletionMechanism tokenDeletionMech) throws UserFatalException {

    // create an object store (and initialize it)
    TokenObjectStore instance = new TokenObjectStore();
    // initializeSessions takes the read-only session first. That is the reverse of this method's
    // parameter order and of the {read-write, read-only} array returned by openTokenSessions.
    instance.initializeSessions(conn, pkcs11, slot, readOnlySesh,
        readWriteSesh);

    // check to see if we need to delete objects
    if (hardwareLogin == false) {
      // Objects are deleted only for PIN-based tokens. A null mechanism means Entrust objects
      // only. Any mechanism other than the two listed deletes nothing.
      if (tokenDeletionMech == null
          || tokenDeletionMech
              .equals(TokenDeletionMechanism.ENTRUST_OBJECTS))
        instance.deleteEntrustObjects();
      else if (tokenDeletionMech
          .equals(TokenDeletionMechanism.ALL_OBJECTS))
        instance.deleteAllObjects();
    }

    return instance;
  }

  // a method to return a value from the data objects
  byte[] getByteArray(boolean privateMode, String label,
      boolean throwOnNull) throws UserFatalException {
    try {
      long valueNum = pkcs11.getByteArrayHandle(sessionHandle,
          privateMode, label);
      // A handle of 0 means no object carries this label. The not-found exception thrown below is
      // caught by the catch block and rethrown wrapped, so callers see the access-error message
      // with the not-found one as its cause.
      if (valueNum == 0) {
        if (throwOnNull == false) return null;
        throw new UserFatalException(
            "The required entry does not exist as a data object in "
                + memoryName(privateMode) + " memory");
      }
      return pkcs11.getByteArrayObject(sessionHandle, valueNum);
    } catch (Exception e) {
      throw new UserFatalException(
          "An error occurred while accessing the '" + label
              + "' value on the token", e);
    }
  }

  // a method to return a String value from the data objects
  String getString(boolean privateMode, String label,
      boolean throwOnNull) throws UserFatalException {
    try {
      long stringNum = pkcs11.getStringHandle(sessionHandle,
          privateMode, label);
      // As in getByteArray, 0 means absent, and the not-found exception reaches the caller
      // wrapped.
      if (stringNum == 0) {
        if (throwOnNull == false) return null;
        throw new UserFatalException(
            "The required entry does not exist as a data object in the "
                + memoryName(privateMode) + " memory");
      }
      return pkcs11.getStringObject(sessionHandle, stringNum);
    } catch (Exception e) {
      throw new UserFatalException(
          "An error occurred while accessing the '" + label
              + "' value on the token", e);
    }
  }

  // a method to return an Integer value from the data objects
  Integer getInteger(boolean privateMode, String label,
      boolean throwOnNull) throws UserFatalException {
    String integerString = getString(privateMode, label,
        throwOnNull);
    // null is returned only when the object is absent and throwOnNull is false. Text that
    // Integer.valueOf cannot parse, such as "12a", is fatal.
    if (integerString == null) return null;
    try {
      return Integer.valueOf(integerString);
    } catch (Exception e) {
      throw new UserFatalException("The data object '" + label
          + "' on the token does not represent an integer", e);
    }
  }

  // method to return a X509Certificate object from the token
  X509Certificate getCertificate(boolean privateMemory, String label,
      String id, boolean isSigningCert, boolean throwOnNull)
      throws UserFatalException {
    long certVal, hash;
    byte[] buf = null;
    try {
      // get/test the entrust certificate value
      if (id == null)
        certVal = pkcs11.getCertificateHandle(sessionHandle,
            privateMemory, label);
      else
        certVal = pkcs11.getCertificateHandle(sessionHandle,
            privateMemory, label, Util.toASCIIBytes(id));

      if (certVal == 0) {
        if (throwOnNull == false) return null;
        throw new UserFatalException(
            "The required entry does not exist as a certificate object in the "
                + memoryName(privateMemory) + " memory");
      }
      buf = pkcs11.getCertificate(sessionHandle, certVal);
    } catch (Exception e) {
      throw new UserFatalException(
          "An error occurred while accessing the '" + label
              + "' certificate object on the token", e);
    }

    // check to make sure that the public certificate has not been tampered
    if (privateMemory == false) try {
      // calculate the MAC of the certificate
      byte[] hashBuffer = mac.doFinal(buf);

      // Private-memory certificates skip this block. A signing certificate's stored MAC is read
      // from private memory under label + "-MAC" and compared byte for byte. For any other
      // certificate, only the presence of a private object named by the MAC string plus "-MAC" is
      // checked.
      if (isSigningCert) {
        hash = pkcs11.getByteArrayHandle(sessionHandle, true, label
            + "-MAC");
        if (CryptoUtils.isEqual(pkcs11.getByteArrayObject(sessionHandle,
            hash), hashBuffer) == false) throw new Exception();
      } else if (pkcs11.getByteArrayHandle(sessionHandle, true, Util
          .toString(hashBuffer, "") + "-MAC") == 0) throw new Exception();
    } catch (Exception ae) {
      // Every failure in the block above, including a missing MAC object or a null mac, is
      // reported as tampering, and the cause is not kept.
      throw new UserFatalException("The public certificate object '"
          + label + "' on the token has been tampered");
    }

    // create an X509Certificate object out of byte encoding
    X509Certificate returnValue = null;
    try {
      returnValue = new X509Certificate(buf);
    } catch (Exception ce) {
      throw new UserFatalException("The certificate object '" + label
          + "' on the token does not contain"
          + " a properly formatted X.509 Certificate", ce);
    }

    return returnValue;
  }

  // method to return a List of X509Certificate objects from the token
  List getCertificates(boolean privateMemory, String label,
      boolean throwOnNull) throws UserFatalException {
    long[] objectVals;
    try {
      objectVals = pkcs11.getCertificateHandles(sessionHandle,
          privateMemory, label);
      // A null or empty handle array counts as absent.
      if (objectVals == null || objectVals.length == 0) {
        if (throwOnNull == false) return null;
        throw new UserFatalException(
            "The required entry does not exist as a certificate object in the private memory");
      }
    } catch (Exception e) {
      throw new UserFatalException("An error occurred while accessing"
          + " one of the '" + label + "' certificate objects"
          + " on the token", e);
    }

    // get the length of the of the returned certificate array
    int length = objectVals.length;
    ArrayList certs = new ArrayList(length);

    // loop through and get each of the certificates
    byte[] hashBuffer, buf;
    long hash;
    for (int i = 0; i < length; i++) {

      // get the encoding of the certificate
      try {
        buf = pkcs11.getCertificate(sessionHandle, objectVals[i]);
      } catch (Exception e) {
        throw new UserFatalException("An error occurred while"
            + " accessing one of the '" + label
            + "' certificate objects on the token", e);
      }

      // if necessary, test the certificate by calculating the hash
      if (privateMemory == false) try {
        // Unlike getCertificate, each public certificate here is looked up by its MAC-named object
        // and compared by value, with no separate handling for signing certificates.
        hashBuffer = mac.doFinal(buf);
        hash = pkcs11.getByteArrayHandle(sessionHandle, true,
            Util.toString(hashBuffer, "") + "-MAC");
        if (CryptoUtils.isEqual(pkcs11.getByteArrayObject(sessionHandle,
            hash), hashBuffer) == false) throw new Exception();
      } catch (Exception ae) {
        throw new UserFatalException("One of the '" + label
            + "' public certificate objects on the token"
            + " has been tampered");
      }

      // create an X509Certificate object out of byte encoding
      try {
        certs.add(new X509Certificate(buf));
      } catch (Exception ce) {
        throw new UserFatalException("One of the '" + label
            + "' certificate objects on the token does"
            + " not contain a properly formatted X.509 Certificate",
            ce);
      }

    }

    return certs;
  }

  // attempt to return a PrivateKey from the keystore
  TokenPrivateKey getPrivateKey(String alias) throws UserFatalException {
    // get a handle to the private key
    long objectVal = 0;
    try {
      objectVal = pkcs11.getPrivateKeyHandle(sessionHandle, alias);

      // This not-found exception is caught below and reaches the caller wrapped.
      if (objectVal == 0)
        throw new UserFatalException(
            "The required entry does not exist as a private key"
                + " object in private memory");

      return createPrivateKey(objectVal);
    } catch (Exception e) {
      throw new UserFatalException(
          "An error occurred while accessing the '" + alias
              + "' object on the token", e);
    }
  }

  // attempt to return a PrivateKey array for a given label
  TokenPrivateKey[] getPrivateKeys(String label, boolean throwOnNull)
      throws UserFatalException {
    // get handles to any existing private keys
    long[] objectVals = null;
    try {
      objectVals = pkcs11.getPrivateKeyHandles(sessionHandle, label);

      if (objectVals == null || objectVals.length == 0) {
        if (throwOnNull == false) return null;
        throw new UserFatalException(
            "The required entry does not exist as a private key"
                + " object in private memory");
      }

      int length = objectVals.length;
      TokenPrivateKey[] privateKeys = new TokenPrivateKey[length];

      // One key of an unsupported type fails the whole call.
      for (int i = 0; i < length; i++)
        privateKeys[i] = createPrivateKey(objectVals[i]);

      return privateKeys;
    } catch (Exception e) {
      throw new UserFatalException(
          "An error occurred while accessing the '" + label
              + "' object on the token", e);
    }
  }

  // attempt to return a key ID for a given object
  String getKeyId(String label, long keyHandle) throws UserFatalException {
    try {
      return pkcs11.getKeyID(sessionHandle, keyHandle);
    } catch (Exception e) {
      throw new UserFatalException("An error occurred while accessing"
          + " the '" + label + "' key-identifier on the token", e);
    }
  }

  // method to return an other data structure
  CertDefnState getOtherData(String alias) throws UserFatalException {

    // strip the 'other data' from the alias
    String stripAlias = stripLabelPrefix(alias);

    // get the value from the token
    String strVal = getString(true, stripAlias, true);

    // construct the other data from the string value
    try {
      return new CertDefnState(strVal);
    } catch (ParseException pe) {
      throw new UserFatalException("The data object '" + stripAlias
          + "' on the token does not contain a string"
          + " encoding of an other data structure", pe);
    }
  }

  // return a keypair of the desired algorithm (on the Card)
  public KeyPair generateKeyPair(KeyGenerationParams params)
      throws KeyGenerationException {

    // check for pregenerated key
    if (params.isPregenerated())
      return EventServerTransaction.generateSoftwareKeyPair(params.getKeyType());

    // determine the keyUsage for creating the key pair
    String keyUsage = params.getKeyUsage();
    boolean isEncryptionUsage = !"verification".equalsIgnoreCase(keyUsage);
    boolean isSigningUsage = !"encryption".equalsIgnoreCase(keyUsage);

    // choose a temporary label for creating the KeyPair
    String tempLabel = "DELETE THIS";

    // determine the algorithm type for the KeyPair
    String alg = params.getKeyAlgorithm();

    // determine the keysize
    int keySize = params.getKeySizeBits();

    // get the algorithm parameters
    AlgorithmParameterSpec algorithmParams = params.getKeyParams();

    try {
      // All three branches create the pair under tempLabel. deleteEntrustObjects removes any
      // private key that still carries that label.
      if (alg.equalsIgnoreCase("RSA")) {
        // CKM_RSA_PKCS_KEY_PAIR_GEN
        checkMechanism(0L, keySize, true);

        // do the key generation
        long[] objectVals;

        // define a byte array for the public exponent
        byte[] publicExponent = new byte[] { 1, 0, 1 };
        // Generation is retried after each successful eviction of an archived private key. It
        // stops with the original error once evictPrivateKey finds nothing to remove.
        while (true) {
          try {
            // try to generate a new RSA KeyPair
            objectVals = pkcs11.generateRSAKeyPair(sessionHandle,
                tempLabel, isSigningUsage, isEncryptionUsage,
                keySize, publicExponent);
            break;
          } catch (Exception e) {
            // retry if a private key was deleted
            if (evictPrivateKey()) continue;

            // rethrow the error
            throw e;
          }
        }

        // create a RSA public key using the public value
        BigInteger modulus = new BigInteger(1, pkcs11
            .getRSAPublicKeyModulus(sessionHandle, objectVals[0]));
        // BigInteger(1, ...) reads the bytes as an unsigned big-endian number, so {1, 0, 1} gives
        // 65537, the same exponent sent to the token.
        BigInteger pubExp = new BigInteger(1, publicExponent);

        RSAPublicKey pub = new RSAPublicKey(modulus, pubExp);

        // create and return the keypair
        TokenRSAPrivateKey priv = new TokenRSAPrivateKey(
            connection, authSession, objectVals[1], slotId);
        // The private half refers to the token object through authSession and the second returned
        // handle; only the public value is read off the token.
        return new KeyPair(pub, priv);
      }

      if (alg.equalsIgnoreCase("DSA")) {
        // CKM_DSA_KEY_PAIR_GEN
        checkMechanism(16L, keySize, true);

        // generate a set of DSA params from the key size
        DSAParams dsaParams = null;
        try {
          // DSAParams derives p, q and g from keySize. A size it rejects becomes a
          // KeyGenerationException.
          dsaParams = new DSAParams(keySize);
        } catch (UserFatalException ue) {
          throw new KeyGenerationException(
              "Invalid DSA key strength: " + ue.getMessage()
                  + "; found '" + keySize + "'");
        }

        // do the key generation
        long[] objectVals;
        while (true) {
          try {
            // try to generate a new DSA KeyPair
            objectVals = pkcs11.generateDSAKeyPair(sessionHandle,
                tempLabel, isSigningUsage, isEncryptionUsage,
                dsaParams.getP(), dsaParams.getQ(),
                dsaParams.getG());
            break;
          } catch (Exception e) {
            // retry if a private key was deleted
            if (evictPrivateKey()) continue;

            // rethrow the error
            throw e;
          }
        }

        // create a DSA public key using the public value
        BigInteger publicVal = new BigInteger(1, pkcs11
            .getDSAPublicKeyY(sessionHandle, objectVals[0]));

        BigInteger p = new BigInteger(1, dsaParams.getP());
        BigInteger q = new BigInteger(1, dsaParams.getQ());
        BigInteger g = new BigInteger(1, dsaParams.getG());
        DSAPublicKey pub = new DSAPublicKey(publicVal, p, q, g);

        // create and return the keypair
        TokenDSAPrivateKey priv = new TokenDSAPrivateKey(
            connection, authSession, objectVals[1], slotId);
        return new KeyPair(pub, priv);
      }

      // Algorithm names are compared ignoring case. Anything other than RSA, DSA, ECDSA or EC is
      // rejected.
      if (alg.equalsIgnoreCase("ECDSA")
          || alg.equalsIgnoreCase("EC"))
        ;
      else throw new KeyGenerationException(
          "For key-generation on tokens, only algorithms 'RSA',"
              + " 'DSA' and 'ECDSA' are supported; found - '" + alg
              + "'");

      // determine the EC params
      ECParameterSpec ecParams = null;
      // keySize picks a curve only when no parameters were given; explicit parameters override it.
      if (algorithmParams == null) try {
        ecParams = EcParameterFactory.getInstance(keySize);
      } catch (UnsupportedECDomainException uede) {
        throw new KeyGenerationException("Invalid EC key strength: "
            + keySize, uede);
      }
      else if (algorithmParams instanceof ECParameterSpec)
        ecParams = (ECParameterSpec) algorithmParams;
      else if (algorithmParams instanceof ECGenParameterSpec) try {
        ecParams = EcParameterFactory.getInstance(
            ((ECGenParameterSpec) algorithmParams).getName());
      } catch (UnsupportedECDomainException uede) {
        throw new KeyGenerationException("Unsupported EC domain name '"
            + ((ECGenParameterSpec) algorithmParams).getName() + "'",
            uede);
      }
      else if (algorithmParams instanceof ECParameters) try {
        ecParams = EcParameterFactory.getInstance(
            ((ECParameters) algorithmParams).toASN1Object());
      } catch (CodingException ce) {
        throw new KeyGenerationException("The EC domain parameters"
            + " do not have a valid encoding", ce);
      }
      else throw new KeyGenerationException(
          "Unsupported EC algorithm parameters; found: '"
              + algorithmParams.getClass() + "', supported: ['"
              + ECParameterSpec.class + "', '"
              + ECGenParameterSpec.class + "']");

      // determine the keySize of the ECParamaters (CKM_ECDSA_KEY_PAIR_GEN)
      checkMechanism(4160L, ecParams
          .getCurve().getField().getFieldSize(), true);

      // do the key generation
      long[] objectVals;
      // The mechanism check above uses the curve's field size (for example 256 for a 256-bit
      // field) instead of keySize. Retries follow the same eviction rule as the RSA branch.
      while (true) {
        try {
          // try to generate a new ECDSA KeyPair
          objectVals = pkcs11.generateECKeyPair(sessionHandle,
              tempLabel, isSigningUsage, isEncryptionUsage, ecParams);
          break;
        } catch (Exception e) {
          // retry if a private key was deleted
          if (evictPrivateKey()) continue;

          // rethrow the error
          throw e;
        }
      }

      // fetch the public point from the token
      ECPoint point = pkcs11.getECPublicPoint(sessionHandle,
          objectVals[0], ecParams);

      // create an ECDSA public key from the point
      EcPublicKey pub = new EcPublicKey(point, ecParams);

      // create and return the keypair
      TokenECPrivateKey priv = new TokenECPrivateKey(connection,
          authSession, objectVals[1], slotId);
      return new KeyPair(pub, priv);
    } catch (Exception ex) {
      // This also wraps the KeyGenerationExceptions thrown inside the try, so callers receive them
      // as the cause of a second KeyGenerationException.
      throw new KeyGenerationException(
          "Error occurred on the PKCS#11 device: " + ex, ex);
    }
  }

  // a method to change the label and key id of a private key
  void setPrivateKeyLabelAndId(TokenPrivateKey tokenKey,
      String newLabel, String id) throws UserFatalException {
    try {
      long objectHandle = tokenKey.getObjectHandle();
      // The label and the key ID are written separately. If the key ID write fails, the new label
      // stays on the object.
      while (true) {
        try {
          // try to set the new label
          pkcs11.setNewLabel(sessionHandle, objectHandle, newLabel);
          break;
        } catch (UserFatalException e) {
          // retry if a private key was deleted
          if (evictPrivateKey()) continue;

          // rethrow the error
          throw e;
        }
      }
      while (true) {
        try {
          // try to set the new key id
          pkcs11.setKeyID(sessionHandle, objectHandle, id);
          break;
        } catch (UserFatalException e) {
          // retry if a private key was deleted
          if (evictPrivateKey()) continue;

          // rethrow the error
          throw e;
        }
      }
    } catch (Exception e) {
      throw new UserFatalException("An error occurred while writing"
          + " the '" + newLabel + "' private key label and"
          + " key-identifier to the token", e);
    }
  }

  // a method to write a private key to the token
  TokenPrivateKey writePrivateKey(ConfinedPrivateKey source,
      String newLabel, String id, Integer usage, boolean requireSecure,
      boolean encryptedTransfer) throws UserFatalException {
    long targetHandle = 0;
    byte[] encoding = null;

    try {
      // determine the algorithm type
      String algType = source.getAlgorithm();
      // The algorithm name must match exactly, including case. RSA and DSA are handled by name,
      // and every other accepted name falls through to the EC code.
      if (algType.equals("RSA")
          || algType.equals("DSA")
          || algType.equals("ECDSA") || algType.equals("EC"))
        ;
      else throw new UserFatalException(
          "Only 'RSA', 'DSA', 'ECDSA' or 'EC' private keys can be"
              + " written to the token;" + " found '" + algType
              + "'");

      // create a DESede key for use during transfer
      SecretKey transferKey = null;
      try {
        // The transfer key is created on the token and then read back. If either step fails, the
        // write falls back to the plain component path, unless FIPS mode or requireSecure forbids
        // that. If only the read fails, targetHandle is still set and is destroyed in the outer
        // finally block.
        targetHandle = pkcs11.create3DESKey(sessionHandle);
        transferKey = pkcs11.get3DESKeySecure(sessionHandle,
            targetHandle);
      } catch (Exception csse) {
        if (SecurityEngine.isInFIPSMode())
          throw new UserFatalException("The Toolkit is operating"
              + " in FIPS mode, but the token does not support"
              + " securely writing the private key (transfer using"
              + " DESede key wrapping)", csse);
        if (requireSecure)
          throw new UserFatalException("The token does not support"
              + " securely writing the private key (transfer using"
              + " DESede key wrapping)", csse);
      }

      // determine the key usage flags
      boolean signFlag = true, verifyFlag = true;
      // With no usage, both flags stay true. A usage without bit value 4 clears signFlag, and one
      // with neither bit value 1 nor 2 clears verifyFlag. For example, usage 4 gives sign true and
      // verify false.
      if (usage != null) {
        int use = usage.intValue();
        if ((use & 4) == 0) signFlag = false;
        if ((use & 1) == 0
            && (use & 2) == 0)
          verifyFlag = false;
      }

      // get bytes of the private key
      encoding = CredentialWriterEngine.unmaskKey(source);

      // perform the actual store operation
      long keyHandle = 0;
      byte[] identifier = Util.toASCIIBytes(id);
      if (transferKey != null) {
        // use a secure (wrapped) set operation

        if (algType.equals("RSA")) {
          // turn the encoding into a RSAPrivateKey
          RSAPrivateKey privKey = new RSAPrivateKey(encoding);

          // get byte encoding components and check key mechanism
          byte[] modulus = CryptoUtils.getMagnitude(privKey
              .getModulus());

          try {
            // CKM_RSA_PKCS_KEY_PAIR_GEN
            checkMechanism(0L, modulus.length * 8, false);

            // do the setRSA operation
            UserFatalException exceptionThrown = null;
            // At most maxRetries (100) attempts are made, and retries happen only when
            // encryptedTransfer is true; otherwise the first failure is rethrown. If every attempt
            // is followed by an eviction, the last error is thrown after the loop.
            for (int i = 0; i < maxRetries; i++) {
              try {
                // try to write the RSA private key
                keyHandle = pkcs11.setRSAPrivateKeySecure(sessionHandle,
                    targetHandle, transferKey, newLabel,
                    identifier, signFlag, verifyFlag, encoding);
                exceptionThrown = null;
                break;
              } catch (UserFatalException e) {
                exceptionThrown = e;
                // retry if a private key was deleted
                if (encryptedTransfer && evictPrivateKey())
                  continue;
                break;
              }
            }

            if (exceptionThrown != null) { throw exceptionThrown; }
          } finally {
            SecureUtils.wipe(modulus);
            modulus = null;
          }

          return new TokenRSAPrivateKey(connection, authSession, keyHandle,
              slotId);
        }

        if (algType.equals("DSA")) {
          // turn the encoding into a DSAPrivateKey
          DSAPrivateKey privKey = new DSAPrivateKey(encoding);

          // get byte encoding components and check key mechanism
          byte[] p = CryptoUtils.getMagnitude(privKey.getParams()
              .getP());

          try {
            // CKM_DSA_KEY_PAIR_GEN
            checkMechanism(16L, p.length * 8, false);

            // do the setDSA operation
            UserFatalException exceptionThrown = null;
            for (int i = 0; i < maxRetries; i++) {
              try {
                // try to write the DSA private key
                keyHandle = pkcs11.setDSAPrivateKeySecure(sessionHandle,
                    targetHandle, transferKey, newLabel,
                    identifier, signFlag, verifyFlag, encoding);
                exceptionThrown = null;
                break;
              } catch (UserFatalException e) {
                exceptionThrown = e;
                // retry if a private key was deleted
                if (encryptedTransfer && evictPrivateKey())
                  continue;
                break;
              }
            }

            if (exceptionThrown != null) { throw exceptionThrown; }
          } finally {
            SecureUtils.wipe(p);
            p = null;
          }

          return new TokenDSAPrivateKey(connection, authSession,
              keyHandle, slotId);
        }

        // turn the encoding into a ECPrivateKey, using PKCS#8 format
        EcPrivateKey privKey = new EcPrivateKey(encoding);
        privKey.setFormat("PKCS#8");

        // The original encoding is wiped and replaced by the PKCS#8 re-encoding, which the outer
        // finally block wipes in turn.
        SecureUtils.wipe(encoding);
        encoding = null;
        encoding = privKey.getEncoded();

        // determine the keySize of the ECParamaters (CKM_ECDSA_KEY_PAIR_GEN)
        checkMechanism(4160L, privKey
            .getParams().getCurve().getField().getFieldSize(),
            false);

        // do the setEC operation
        UserFatalException exceptionThrown = null;
        for (int i = 0; i < maxRetries; i++) {
          try {
            // try to write the EC private key
            keyHandle = pkcs11.setECPrivateKeySecure(sessionHandle,
                targetHandle, transferKey, newLabel, identifier,
                signFlag, verifyFlag, encoding);
            exceptionThrown = null;
            break;
          } catch (UserFatalException e) {
            exceptionThrown = e;
            // retry if a private key was deleted
            if (encryptedTransfer && evictPrivateKey())
              continue;
            break;
          }
        }

        if (exceptionThrown != null) { throw exceptionThrown; }

        return new TokenECPrivateKey(connection, authSession, keyHandle,
            slotId);
      }

      // use a plain set operation with the key components
      if (algType.equals("RSA")) {
        // turn the encoding into a PrivateKey
        RSAPrivateKey privKey = new RSAPrivateKey(encoding);

        // get byte encoding components and check key mechanism
        byte[] modulus = CryptoUtils.getMagnitude(privKey
            .getModulus());
        byte[] publicExponent = CryptoUtils.getMagnitude(privKey
            .getPublicExponent());
        byte[] privateExponent = CryptoUtils.getMagnitude(privKey
            .getPrivateExponent());
        byte[] primeP = CryptoUtils.getMagnitude(privKey
            .getPrimeP());
        byte[] primeQ = CryptoUtils.getMagnitude(privKey
            .getPrimeQ());
        byte[] primeExponentP = CryptoUtils.getMagnitude(privKey
            .getPrimeExponentP());
        byte[] primeExponentQ = CryptoUtils.getMagnitude(privKey
            .getPrimeExponentQ());
        byte[] crtCoefficient = CryptoUtils.getMagnitude(privKey
            .getCrtCoefficient());

        // The component buffers hold key material and are wiped in the finally block whether the
        // write succeeds or fails.
        try {
          // CKM_RSA_PKCS_KEY_PAIR_GEN
          checkMechanism(0L, modulus.length * 8, false);

          // do the setRSA operation
          UserFatalException exceptionThrown = null;
          for (int i = 0; i < maxRetries; i++) {
            try {
              // try to write the RSA private key
              keyHandle = pkcs11.setRSAPrivateKey(sessionHandle,
                  newLabel, identifier, signFlag, verifyFlag,
                  modulus, publicExponent, privateExponent,
                  primeP, primeQ, primeExponentP, primeExponentQ,
                  crtCoefficient);
              exceptionThrown = null;
              break;
            } catch (UserFatalException e) {
              exceptionThrown = e;
              // retry if a private key was deleted
              if (encryptedTransfer && evictPrivateKey())
                continue;
              break;
            }
          }

          if (exceptionThrown != null) { throw exceptionThrown; }
        } finally {
          SecureUtils.wipe(modulus);
          modulus = null;
          SecureUtils.wipe(publicExponent);
          publicExponent = null;
          SecureUtils.wipe(privateExponent);
          privateExponent = null;
          SecureUtils.wipe(primeP);
          primeP = null;
          SecureUtils.wipe(primeQ);
          primeQ = null;
          SecureUtils.wipe(primeExponentP);
          primeExponentP = null;
          SecureUtils.wipe(primeExponentQ);
          primeExponentQ = null;
          SecureUtils.wipe(crtCoefficient);
          crtCoefficient = null;
        }

        return new TokenRSAPrivateKey(connection, authSession, keyHandle,
            slotId);
      }

      if (algType.equals("DSA")) {
        // turn the encoding into a PrivateKey
        DSAPrivateKey privKey = new DSAPrivateKey(encoding);

        // get byte encoding components and check key mechanism
        byte[] prime = CryptoUtils.getMagnitude(privKey.getParams()
            .getP());
        byte[] subPrime = CryptoUtils.getMagnitude(privKey
            .getParams().getQ());
        byte[] base = CryptoUtils.getMagnitude(privKey.getParams()
            .getG());
        byte[] value = CryptoUtils.getMagnitude(privKey.getX());

        try {
          // CKM_DSA_KEY_PAIR_GEN
          checkMechanism(16L, prime.length * 8, false);

          // do the setDSA operation
          UserFatalException exceptionThrown = null;
          for (int i = 0; i < maxRetries; i++) {
            try {
              // try to write the DSA private key
              keyHandle = pkcs11.setDSAPrivateKey(sessionHandle,
                  newLabel, identifier, signFlag, verifyFlag, prime,
                  subPrime, base, value);
              exceptionThrown = null;
              break;
            } catch (UserFatalException e) {
              exceptionThrown = e;
              // retry if a private key was deleted
              if (encryptedTransfer && evictPrivateKey())
                continue;
              break;
            }
          }

          if (exceptionThrown != null) { throw exceptionThrown; }
        } finally {
          SecureUtils.wipe(prime);
          prime = null;
          SecureUtils.wipe(subPrime);
          subPrime = null;
          SecureUtils.wipe(base);
          base = null;
          SecureUtils.wipe(value);
          value = null;
        }

        return new TokenDSAPrivateKey(connection, authSession, keyHandle,
            slotId);
      }

      // turn the encoding into a PrivateKey
      EcPrivateKey privKey = new EcPrivateKey(encoding);

      // get byte encoding components and check key mechanism
      byte[] value = CryptoUtils.getMagnitude(privKey.getS());

      try {
        // CKM_ECDSA_KEY_PAIR_GEN
        checkMechanism(4160L, privKey
            .getParams().getCurve().getField().getFieldSize(),
            false);

        // do the setEC operation
        UserFatalException exceptionThrown = null;
        for (int i = 0; i < maxRetries; i++) {
          try {
            // try to write the EC private key
            keyHandle = pkcs11.setECPrivateKey(sessionHandle, newLabel,
                identifier, signFlag, verifyFlag, value, privKey
                    .getParams());
            exceptionThrown = null;
            break;
          } catch (UserFatalException e) {
            exceptionThrown = e;
            // retry if a private key was deleted
            if (encryptedTransfer && evictPrivateKey())
              continue;
            break;
          }
        }

        if (exceptionThrown != null) { throw exceptionThrown; }
      } finally {
        SecureUtils.wipe(value);
        value = null;
      }

      return new TokenECPrivateKey(connection, authSession, keyHandle,
          slotId);
    } catch (Exception e) {
      throw new UserFatalException("An error occurred while"
          + " writing the '" + newLabel + "' private key with"
          + " key-identifier '" + id + "'to the token", e);
    } finally {
      // The transfer key object is destroyed on every exit, including success, and any error doing
      // so is ignored. The private-key encoding is wiped afterwards.
      if (targetHandle != 0) {
        try {
          pkcs11.destroyObject(sessionHandle, targetHandle);
        } catch (Exception e) {}
      }
      SecureUtils.wipe(encoding);
      encoding = null;
    }
  }

  // a method to update a certificate
  void setCertificate(X509Certificate source, boolean privateMemory,
      String alias, String id, boolean isSigningCert)
      throws UserFatalException {
    byte[] byteID = null;
    if (id != null) byteID = Util.toASCIIBytes(id);

    try {
      // make sure a hash value is only saved for public certificates
      if (privateMemory) {
        // Only private-memory writes are retried after eviction; the public path below writes
        // once.
        while (true) {
          try {
            // try to write the certificate
            pkcs11.setCertificate(sessionHandle, true, alias,
                byteID, source);
            break;
          } catch (UserFatalException e) {
            // retry if a private key was deleted
            if (evictPrivateKey()) continue;
            // rethrow the error
            throw e;
          }
        }
      } else {
        // set the certificate
        pkcs11.setCertificate(sessionHandle, false, alias, byteID,
            source);

        // set the hash value
        try {
          // The certificate is already on the token when its MAC is computed. If storing the MAC
          // fails, the certificate stays without one, and getCertificate will then report it as
          // tampered.
          byte[] saveBuffer = mac.doFinal(source.getEncoded());
          // A signing certificate's MAC is stored under alias + "-MAC". For other certificates the
          // object is named by the MAC string plus "-MAC", which is the name getCertificate looks
          // up.
          if (isSigningCert)
            pkcs11.setByteArrayObject(sessionHandle, true, alias
                + "-MAC", saveBuffer);
          else
            pkcs11.setByteArrayObject(sessionHandle, true, Util
                .toString(saveBuffer, "")
                + "-MAC", providerName, saveBuffer);
        } catch (Exception ae) {
          throw new UserFatalException(
              "Could not protect the certificate in public memory",
              ae);
        }
      }
    } catch (Exception e) {
      throw new UserFatalException("An error occurred while writing"
          + " the '" + alias + "' certificate to the token", e);
    }
  }

  // a method to update the other data structure
  void setOtherData(CertDefnState newOtherData, String label)
      throws UserFatalException {
    // strip 'other data' from the label (if it is prefixed that way)
    String strLabel = stripLabelPrefix(label);

    try {
      // save the otherData as a string value
      String valToSave = newOtherData.toText();
      while (true) {
        try {
          // try to write the otherdata
          pkcs11.setStringObject(sessionHandle, true, strLabel,
              providerName, valToSave);
          break;
        } catch (UserFatalException e) {
          // retry if a private key was deleted
          if (evictPrivateKey()) continue;
          // rethrow the error
          throw e;
        }
      }
    } catch (Exception e) {
      throw new UserFatalException("An error occurred while writing"
          + " the '" + strLabel + "' other data to the token", e);
    }
  }

  // a method to update a string object on the token
  void setString(String value, boolean privateMemory, String label)
      throws UserFatalException {
    try {
      long objectValueNum = pkcs11.getStringHandle(sessionHandle,
          privateMemory, label);
      // An existing object with the same value is left untouched. Otherwise it is destroyed before
      // the new one is written, so a failed write leaves no object under this label.
      if (objectValueNum != 0) {
        if (pkcs11.getStringObject(sessionHandle, objectValueNum)
            .equals(value)) return;

        // delete the old value
        pkcs11.destroyObject(sessionHandle, objectValueNum);
      }

      // set the new string object on the token
      if (privateMemory)
        while (true) {
          try {
            // try to write the string
            pkcs11.setStringObject(sessionHandle, true, label,
                value);
            break;
          } catch (UserFatalException e) {
            // retry if a private key was deleted
            if (evictPrivateKey()) continue;

            // rethrow the error
            throw e;
          }
        }
      else pkcs11.setStringObject(sessionHandle, privateMemory,
          label, value);
    } catch (Exception e) {
      throw new UserFatalException("An error occurred while writing"
          + " the '" + label + "' string to the token", e);
    }
  }

  // a method to update a certificate on the token
  void updateCertificate(X509Certificate source,
      boolean privateMemory, String alias, String id,
      boolean isSigningCert) throws UserFatalException {
    long valueNum = 0;
    try {
      // get the object value on the token
      if (isSigningCert)
        valueNum = pkcs11.getCertificateHandle(sessionHandle,
            privateMemory, alias);
      else valueNum = pkcs11.getCertificateHandle(sessionHandle,
          privateMemory, alias, Util.toASCIIBytes(id));

      if (valueNum != 0) {
        // check to see if the object is up to date
        if (isSigningCert) {
          // A signing certificate counts as current when the stored encoding matches. Other
          // certificates count as current when the stored key ID equals id, whatever their
          // encoding.
          if (Arrays.equals(pkcs11.getCertificate(sessionHandle,
              valueNum), source.getEncoded())) return;
        } else {
          if (pkcs11.getKeyID(sessionHandle, valueNum).equals(id))
            return;
        }

        // delete the old value
        pkcs11.destroyObject(sessionHandle, valueNum);
      }

      // set the new certificate on the token
      setCertificate(source, privateMemory, alias, id,
          isSigningCert);
    } catch (Exception e) {
      throw new UserFatalException("An error occurred while writing"
          + " the '" + alias + "' certificate to the token", e);
    }
  }

  // a method to update the other data structure on the token
  void updateOtherData(CertDefnState newOtherData, String label)
      throws UserFatalException {
    // strip 'other data' from the label (if it is prefixed that way)
    String strLabel = stripLabelPrefix(label);

    try {
      // save the otherData as a string value
      String savedVal = newOtherData.toText();
      long valueNum = pkcs11.getDataObjectHandle(sessionHandle,
          true, strLabel);
      // An existing object is replaced; when none exists, a new one is written.
      if (valueNum != 0) {
        String storedString = pkcs11.getStringObject(sessionHandle,
            valueNum);

        // check to see if the object is up to date
        if (storedString.equals(savedVal)) return;

        // delete the old value
        pkcs11.destroyObject(sessionHandle, valueNum);
      }

      // set the new other data value
      while (true) {
        try {
          // try to write the other data
          pkcs11.setStringObject(sessionHandle, true, strLabel,
              providerName, savedVal);
          break;
        } catch (UserFatalException e) {
          // retry if a private key was deleted
          if (evictPrivateKey()) continue;
          // rethrow the error
          throw e;
        }
      }
    } catch (Exception e) {
      throw new UserFatalException("An error occurred while writing"
          + " the '" + strLabel + "' other data to the token", e);
    }
  }

  // a method to delete a certificate from the token
  void deleteCertificate(boolean privateMemory, String alias,
      String id, boolean isSigningCert) throws UserFatalException {
    long certVal = 0, hash = 0;
    byte[] buf = null;
    byte[] hashBuffer;
    try {
      // get the entrust certificate value
      if (id == null)
        certVal = pkcs11.getCertificateHandle(sessionHandle,
            privateMemory, alias);
      else certVal = pkcs11.getCertificateHandle(sessionHandle,
          privateMemory, alias, Util.toASCIIBytes(id));

      // delete the certificate if necessary
      if (certVal != 0) {
        // The encoding is read before the object is destroyed, because the MAC that names a
        // non-signing certificate's MAC object is computed from it.
        buf = pkcs11.getCertificate(sessionHandle, certVal);
        pkcs11.destroyObject(sessionHandle, certVal);
      }
    } catch (Exception e) {
      throw new UserFatalException(
          "An error occurred while deleting the '" + alias
              + "' certificate from the token", e);
    }

    // check to see if we need to delete a public certificate hash
    if (privateMemory == false) try {
      // handle the hash values
      if (isSigningCert)
        hash = pkcs11.getByteArrayHandle(sessionHandle, true, alias
            + "-MAC");
      else {
        // nothing more to delete if no certificate was found
        if (certVal == 0) return;

        // Reached only when a certificate was found. The signing branch above removes the alias +
        // "-MAC" object even when no certificate was found.
        hashBuffer = this.mac.doFinal(buf);
        hash = pkcs11.getByteArrayHandle(sessionHandle, true, Util
            .toString(hashBuffer, "")
            + "-MAC");
      }

      // delete the hash value
      if (hash != 0) {
        pkcs11.destroyObject(sessionHandle, hash);
      }
    } catch (Exception ae) {
      throw new UserFatalException("An error occurred while deleting"
          + " the '" + alias + "' certificate from the token", ae);
    }
  }

  // a method to delete other data from the token
  void deleteOtherData(String label) throws UserFatalException {
    // strip 'other data' from the label (if it is prefixed that way)
    String strLabel = stripLabelPrefix(label);

    try {
      // get the object value on the token
      long valueNum = pkcs11.getDataObjectHandle(sessionHandle,
          true, strLabel);
      if (valueNum != 0) {
        // delete the object
        pkcs11.destroyObject(sessionHandle, valueNum);
      }
    } catch (Exception e) {
      throw new UserFatalException("An error occurred while deleting"
          + " the '" + strLabel + "' other data from the token", e);
    }
  }

  // a method to delete all objects from the token
  void deleteAllObjects() throws UserFatalException {
    try {
      // A null handle array means there is nothing to delete.
      long[] objectVals = pkcs11.getAllObjectHandles(sessionHandle);

      // make sure there were objects on the token
      if (objectVals != null) {
        // delete each of the objects
        for (int i = 0; i < objectVals.length; i++)
          pkcs11.destroyObject(sessionHandle, objectVals[i]);
      }
    } catch (Exception e) {
      throw new UserFatalException(
          "Unable to delete all the objects from the token", e);
    }
  }

  // a method to delete Entrust objects from the token
  void deleteEntrustObjects() throws UserFatalException {
    try {
      // public Entrust data objects
      destroyObjects(pkcs11.getDataObjectHandles(sessionHandle,
          false, "Entrust User"));
      destroyObjects(pkcs11.getDataObjectHandles(sessionHandle,
          false, "Entrust Salt"));
      destroyObjects(pkcs11.getDataObjectHandles(sessionHandle,
          false, "Entrust Path"));
      // data objects
      destroyObjects(pkcs11.getDataObjectHandles(sessionHandle, true,
          "Protected"));
      destroyObjects(pkcs11.getDataObjectHandles(sessionHandle, true,
          "Options"));
      destroyObjects(pkcs11.getDataObjectHandles(sessionHandle, true,
          "Password Token"));
      destroyObjects(pkcs11.getDataObjectHandles(sessionHandle, true,
          "AuxProtSecret"));
      destroyObjects(pkcs11.getDataObjectHandles(sessionHandle, true,
          "HasAuxProf"));
      // signing objects
      destroyObjects(pkcs11.getCertificateHandles(sessionHandle, true,
          "Signing Certificate"));
      destroyObjects(pkcs11.getCertificateHandles(sessionHandle,
          false, "Signing Certificate"));
      destroyObjects(pkcs11.getDataObjectHandles(sessionHandle, true,
          "Signing Certificate-MAC"));
      destroyObjects(pkcs11.getPrivateKeyHandles(sessionHandle,
          "Signing Key"));
      // user objects
      destroyObjects(pkcs11.getCertificateHandles(sessionHandle, true,
          "User Certificate"));
      destroyObjects(pkcs11.getCertificateHandles(sessionHandle,
          false, "User Certificate"));
      destroyObjects(pkcs11.getDataObjectHandles(sessionHandle, true,
          "User Certificate-MAC"));
      destroyObjects(pkcs11.getDataObjectHandles(sessionHandle, true,
          "Certificate History"));
      destroyObjects(pkcs11.getPrivateKeyHandles(sessionHandle,
          "Private Keys"));
      // CA objects
      destroyObjects(pkcs11.getCertificateHandles(sessionHandle, true,
          "Certificates"));
      destroyObjects(pkcs11.getCertificateHandles(sessionHandle,
          false, "Certificates"));
      destroyObjects(pkcs11.getPrivateKeyHandles(sessionHandle,
          "Keys"));
      destroyObjects(pkcs11.getDataObjectHandles(sessionHandle,
          "Entrust"));
      // just in case a key from key generation was left
      destroyObjects(pkcs11.getPrivateKeyHandles(sessionHandle,
          "DELETE THIS"));
      // kill the CA ROOT certificates
      destroyObjects(pkcs11.getCertificateHandles(sessionHandle, true,
          "CA Certificates"));
      destroyObjects(pkcs11.getCertificateHandles(sessionHandle,
          false, "CA Certificates"));
      destroyObjects(pkcs11.getCertificateHandles(sessionHandle, true,
          "ROOT CA"));
      destroyObjects(pkcs11.getCertificateHandles(sessionHandle,
          false, "ROOT CA"));
      destroyObjects(pkcs11.getCertificateHandles(sessionHandle, true,
          "Intermediate CA Certificates"));
      destroyObjects(pkcs11.getCertificateHandles(sessionHandle,
          false, "Intermediate CA Certificates"));

    } catch (Exception e) {
      throw new UserFatalException(
          "Unable to delete all the Entrust objects from the token",
          e);
    }
  }

  // a method to destroy the credential protection key
  void destroyKey() {
    // Only the protection key is released; the mac field is left as it is.
    if (protectionKey != null) {
      protectionKey.destroyCriticalData();
      protectionKey = null;
    }
  }

  // an internal method to free space on the token by deleting an archived
  // private key; returns true if a key was deleted
  private boolean evictPrivateKey() {
    // Returning false makes every retry loop in this class give up and rethrow its original error.
    if (privateKeyEntries == null) return false;

    // first find a potential certificate to delete
    KeyEntry gcertToDelete = null;
    KeyEntry gcertToReplace = null;
    KeyEntry gsavedCertForReplace = null;
    for (Iterator iter = privateKeyEntries.iterator(); iter.hasNext();) {
      KeyEntry gcert = (KeyEntry) iter.next();
      // A candidate must be archived, must hold a token-resident private key, and must differ from
      // activeEntry.
      if (gcert.getOtherData().isArchived() == false) continue;
      if ((gcert.getPrivateKey() instanceof TokenPrivateKey) == false)
        continue;

      // don't overwrite the active certificate
      if (gcert.equals(activeEntry)) continue;

      // set the fallback candidate for deletion
      if (gcertToReplace == null) gcertToReplace = gcert;

      // if an archive certificate is found that has an other entry for
      // the same id, then save both
      String gcertID = gcert.getKeyIdentifier();
      // The first candidate whose key identifier also appears in otherEntries is preferred and
      // ends the search. Its entry is kept and takes over the private key of that other entry
      // instead of being removed.
      KeyEntry gcertToSave = null;
      for (Iterator otherIter = otherEntries.iterator(); otherIter
          .hasNext();) {
        KeyEntry other = (KeyEntry) otherIter.next();
        if (gcertID.equals(other.getKeyIdentifier())) {
          gcertToSave = other;
          if (gcertToDelete == null) gcertToDelete = gcert;
          break;
        }
      }
      if (gcertToDelete != null) {
        gsavedCertForReplace = gcertToSave;
        break;
      }
    }

    // try the fallback candidate
    // - also set 'gsavedCertForReplace' to null so remove the
    // certificate
    if (gcertToDelete == null) {
      // Without such a match, the first candidate in list order is deleted and its entry removed
      // from privateKeyEntries.
      gcertToDelete = gcertToReplace;
      gsavedCertForReplace = null;
    }

    // no candidate for deletion
    if (gcertToDelete == null) return false;

    // attempt deletion of the certificate
    try {
      // The token key and the other data named by its key identifier are deleted before the lists
      // change. If either step throws, false is returned and the lists stay as they were, even if
      // the key object was already destroyed.
      long keyHandle = ((TokenPrivateKey) gcertToDelete.getPrivateKey())
          .getObjectHandle();
      pkcs11.destroyObject(sessionHandle, keyHandle);
      deleteOtherData(gcertToDelete.getKeyIdentifier());
    } catch (Exception e) {
      return false;
    }

    // remove or replace the certificate from the list of manageable
    // certificates
    if (gsavedCertForReplace != null)
      gcertToDelete.setPrivateKey(gsavedCertForReplace
          .getPrivateKey());
    else privateKeyEntries.remove(gcertToDelete);

    return true;
  }

  // create a PrivateKey object at a certain object location
  private TokenPrivateKey createPrivateKey(long objectVal)
      throws UserFatalException {
    // determine the type of key
    int type = pkcs11.getSigningKeyType(sessionHandle, objectVal);
    // Type 0 gives RSA, 1 gives DSA and 3 gives EC; any other value is rejected. Keys found this
    // way refer to sessionHandle.
    if (type == 0)
      return new TokenRSAPrivateKey(connection, sessionHandle,
          objectVal, slotId);
    else if (type == 1)
      return new TokenDSAPrivateKey(connection, sessionHandle,
          objectVal, slotId);
    else if (type == 3)
      return new TokenECPrivateKey(connection, sessionHandle,
          objectVal, slotId);
    else throw new UserFatalException(
        "The private key object has an unsupported key type");
  }

  // destroy a number of PKCS11 objects
  private void destroyObjects(long[] objectVals)
      throws UserFatalException {
    int length = objectVals.length;
    // An empty array does nothing; a null array is not accepted.
    if (length == 0) return;

    for (int i = 0; i < length; i++) {
      pkcs11.destroyObject(sessionHandle, objectVals[i]);
    }
  }

  // an internal method to return the type of memory
  private static String memoryName(boolean forMemory) {
    if (forMemory) return "private";
    return "public";
  }

  // a method to strip the leading label from other data
  static String stripLabelPrefix(String alias) {
    // Everything after the first comma is kept. "Other Data,abc" gives "abc", and "a,b,c" gives
    // "b,c". A label without a comma is returned whole because indexOf gives -1.
    int index = alias.indexOf(',');
    return alias.substring(index + 1);
  }

  // a method to determine if a mechanism is supported, and to check the key
  // size supported by the mechanism.
  private void checkMechanism(long mechanismType, int keySize,
      boolean forKeyPair) throws UserFatalException {

    // check to see if the mechanism is supported, and fetch the info
    // - lazy initialize the mechanismCache values
    Long key = new Long(mechanismType);
    MechanismInfo mechInfo = null;
    // The keys were filled from the token's mechanism list in initializeSessions, all with null
    // values. An absent key means the token does not support the mechanism. A null value means its
    // info has not been fetched yet and is fetched once here.
    if (mechanismCache.containsKey(key)) {
      mechInfo = (MechanismInfo) mechanismCache.get(key);
      if (mechInfo == null) {
        try {
          mechInfo = pkcs11.getMechanismInfo(slotId, mechanismType);
          mechanismCache.put(key, mechInfo);
        } catch (Exception e) {
          String name = MechanismList.getMechanismName(mechanismType);
          throw new UserFatalException(
              "Unable to determine information about the '" + name
                  + "' mechanism", e);
        }
      }
    }
    if (mechInfo == null) {
      String name = MechanismList.getMechanismName(mechanismType);
      throw new UserFatalException("The '" + name + "' mechanism is"
          + " required but not supported by the token");
    }

    // check to see that the key size is supported
    long min = mechInfo.getMinKeySize();
    long max = mechInfo.getMaxKeySize();
    // Both bounds are inclusive. For RSA and DSA the callers pass the byte length times 8, so a
    // 256-byte modulus is checked as 2048 bits.
    if (keySize < min || keySize > max) {
      String name = MechanismList.getMechanismName(mechanismType);
      throw new UserFatalException("The token does not support the '"
          + name + "' mechanism with '" + keySize + "' key strength");
    }

    // check to see that the key generation is supported
    // (CKF_GENERATE_KEY_PAIR)
    if (forKeyPair) {
      // Only key generation requires this flag; writing an existing key (forKeyPair false) skips
      // this check.
      if (mechInfo.isFlagSet(65536L)) {
        return;
      } else {
        String name = MechanismList.getMechanismName(mechanismType);
        throw new UserFatalException("The token does not support"
            + " the '" + name + "' mechanism for key-pair generation'");
      }
    }
  }

  /*
   * Static methods used to handle Multiple Authentications and their
   * associated counts
   */

  // method to perform a login on a token
  static void login(JNIPKCS11 pkcs11, long sesh, long slot,
      boolean hardwareLogin, int userType, SecureStringBuffer ssb)
      throws UserFatalException {
    // synchronize based on the loginCounts object
    synchronized (loginCounts) {
      // login
      try {
        // An already-logged-in error is ignored so that a second login on the same slot still
        // succeeds and is counted.
        pkcs11.login(sesh, userType, hardwareLogin ? null : new String(ssb
            .toCharArray()));
      } catch (UserAlreadyLoggedInException e) {}

      // cache the number of login operations
      Integer key = (Integer) loginCounts.get(slot);
      // Each call adds one to the slot's count, including when the token reports it is already
      // logged in. Login and logout calls must therefore be paired. The count is shared by every
      // store in the process because loginCounts is static.
      loginCounts.put(slot, key == null ? 1 : key.intValue() + 1);
    }
  }

  // method to perform a logout on a token
  static void logout(JNIPKCS11 pkcs11, long sesh, long slotId)
      throws UserFatalException {
    // synchronize based on the loginCounts object
    synchronized (loginCounts) {
      // if no loginCount exists, return immediately
      Integer key = (Integer) loginCounts.get(slotId);
      // A slot with no recorded login returns without contacting the token.
      if (key == null || key.intValue() < 1) return;

      // logout (must accomplish finally)
      try {
        // Only the call that takes the slot's count from 1 to 0 actually logs out of the token;
        // earlier calls just decrement. After two logins, the first logout leaves the token logged
        // in.
        if (key.intValue() == 1) pkcs11.logout(sesh);
      } finally {
        // The decrement runs even when the token logout throws, so a failed logout still uses up
        // one count.
        loginCounts.put(slotId, key.intValue() - 1);
      }
    }
  }

}
