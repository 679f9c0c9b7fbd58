/*
 * Wraps a Cryptoki binding so that each PKCS#11 call either returns its result or throws a
 * UserFatalException naming the function. The exceptions are login's already-logged-in case and
 * getKeyID's missing-attribute case. Searches build an attribute template (class, optional
 * private-memory flag and UTF-8 label), hand it to findObjects, and take the first handle or 0.
 * Objects are written as token objects; private keys share one private, sensitive template.
 * Sessions opened here are tracked per slot so closeTemporarySessions can close just those. Keys
 * are generated on the token or sent to it, either in plain form or encrypted under a transfer key
 * from create3DESKey.
 */
package com.solrator.toolkit.pkcs11;

import com.solrator.toolkit.exceptions.UserAlreadyLoggedInException;
import com.solrator.toolkit.exceptions.UserFatalException;

import cryptoki.Cryptoki;
import cryptoki.CryptokiException;

import iaik.security.cipher.SecretKey;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.SecureRandom;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The toolkit's calls into a PKCS#11 library: sessions and login, and the token objects it keeps
 * (data objects holding strings or bytes, certificates and key pairs), found by label and by the
 * public or private memory they are in.
 */
public class JNIPKCS11 {

    /**
     * Every call goes through this binding. The constructor is package-private, so only code in
     * this package can build a JNIPKCS11.
     */
    private final Cryptoki cryptoki;
    /** The sessions opened through this object, by slot */
    private final Map sessions = new HashMap();

    JNIPKCS11(Cryptoki cryptoki) {
        this.cryptoki = cryptoki;
    }

    /**
     * Builds the exception each wrapped call throws. The message names the PKCS#11 function and
     * the binding's message, and the CryptokiException is kept as the inner exception so
     * getMessageChain reports both.
     */
    private static UserFatalException failure(String function, CryptokiException e) {
        return new UserFatalException("The PKCS#11 function " + function + " failed: " + e.getMessage(), e);
    }

    /**
     * tokenPresent is passed straight to the binding. This is the only call here not wrapped in a
     * CryptokiException handler.
     */
    long[] getSlotIDs(boolean tokenPresent) {
        return cryptoki.getSlotList(tokenPresent);
    }

    public TokenInfo getTokenInfo(long slot) throws UserFatalException {
        try {
            // Label and flags come from two separate binding calls. A failure in either one is
            // reported as C_GetTokenInfo.
            return new TokenInfo(cryptoki.getTokenLabel(slot), cryptoki.getTokenFlags(slot));
        } catch (CryptokiException e) {
            throw failure("C_GetTokenInfo", e);
        }
    }

    public MechanismList getMechanismList(long slot) throws UserFatalException {
        try {
            return new MechanismList(cryptoki.getMechanismList(slot));
        } catch (CryptokiException e) {
            throw failure("C_GetMechanismList", e);
        }
    }

    public MechanismInfo getMechanismInfo(long slot, long mechanism) throws UserFatalException {
        try {
            // The binding's array is read by position: elements 0, 1 and 2 become MechanismInfo's
            // three constructor arguments, in that order.
            long[] info = cryptoki.getMechanismInfo(slot, mechanism);
            return new MechanismInfo(info[0], info[1], info[2]);
        } catch (CryptokiException e) {
            throw failure("C_GetMechanismInfo", e);
        }
    }

    /* ---- token, sessions and login ---- */

    /** Initializes the token with its security officer PIN (null: entered on the device) and label. */
    public void initToken(long slot, String soPin, String label) throws UserFatalException {
        try {
            cryptoki.initToken(slot, soPin, label);
        } catch (CryptokiException e) {
            throw failure("C_InitToken", e);
        }
    }

    public synchronized long openSession(long slot, boolean readWrite) throws UserFatalException {
        try {
            // The session is opened first and recorded only after the library accepts it, so the
            // per-slot set never holds a refused handle.
            long session = cryptoki.openSession(slot, readWrite);
            Long key = Long.valueOf(slot);
            Set opened = (Set) sessions.get(key);
            // The first session on a slot creates that slot's set. Synchronization keeps two
            // threads from each creating their own set.
            if (opened == null) {
                sessions.put(key, opened = new HashSet());
            }
            opened.add(Long.valueOf(session));
            return session;
        } catch (CryptokiException e) {
            throw failure("C_OpenSession", e);
        }
    }

    public synchronized void closeSession(long session) throws UserFatalException {
        try {
            cryptoki.closeSession(session);
        } catch (CryptokiException e) {
            throw failure("C_CloseSession", e);
        } finally {
            // The slot is not known here, so the handle is removed from every slot's set. This
            // runs in finally, so even after a failed C_CloseSession, closeTemporarySessions will
            // not try the handle again.
            for (Iterator it = sessions.values().iterator(); it.hasNext();) {
                ((Set) it.next()).remove(Long.valueOf(session));
            }
        }
    }

    /** Closes the sessions still open that were opened through this object on the slot. */
    public synchronized void closeTemporarySessions(long slot) throws UserFatalException {
        // The slot's set is taken out of the map before any close is tried, so after this call the
        // slot has no tracked sessions. A failing close ends the loop with a UserFatalException.
        Set opened = (Set) sessions.remove(Long.valueOf(slot));
        if (opened != null) {
            for (Iterator it = opened.iterator(); it.hasNext();) {
                try {
                    cryptoki.closeSession(((Long) it.next()).longValue());
                } catch (CryptokiException e) {
                    throw failure("C_CloseSession", e);
                }
            }
        }
    }

    public synchronized void closeAllSessions(long slot) throws UserFatalException {
        // Tracking for the slot is dropped first. C_CloseAllSessions then closes every session the
        // application has on the slot, including ones not opened through this object.
        sessions.remove(Long.valueOf(slot));
        try {
            cryptoki.closeAllSessions(slot);
        } catch (CryptokiException e) {
            throw failure("C_CloseAllSessions", e);
        }
    }

    /**
     * Logs the security officer (0) or the user (1) in; a PIN the token refuses fails with a
     * UserFatalException.
     */
    public void login(long session, int userType, String pin)
            throws UserFatalException, UserAlreadyLoggedInException {
        try {
            cryptoki.login(session, userType, pin);
        } catch (CryptokiException e) {
            // Only the already-logged-in return value gets its own exception type, so callers can
            // tell it apart. Every other failure, a wrong PIN included, becomes a
            // UserFatalException.
            if (e.getRv() == Cryptoki.CKR_USER_ALREADY_LOGGED_IN) {
                throw new UserAlreadyLoggedInException("Already logged in to the token");
            }
            throw failure("C_Login", e);
        }
    }

    public void logout(long session) throws UserFatalException {
        try {
            cryptoki.logout(session);
        } catch (CryptokiException e) {
            throw failure("C_Logout", e);
        }
    }

    public void initPin(long session, String pin) throws UserFatalException {
        try {
            cryptoki.initPin(session, pin);
        } catch (CryptokiException e) {
            throw failure("C_InitPIN", e);
        }
    }

    public void setPin(long session, String oldPin, String newPin) throws UserFatalException {
        try {
            cryptoki.setPin(session, oldPin, newPin);
        } catch (CryptokiException e) {
            throw failure("C_SetPIN", e);
        }
    }

    /* ---- finding objects ---- */

    private static Map template(long objectClass, Boolean privateMemory, String label) {
        // CKA_CLASS is always set. A null privateMemory leaves CKA_PRIVATE out so objects in
        // either memory match, and a null label leaves CKA_LABEL out so any label matches. Labels
        // are matched as UTF-8 bytes, the same encoding the writers and setNewLabel use.
        Map template = new HashMap();
        template.put(Long.valueOf(Cryptoki.CKA_CLASS), Long.valueOf(objectClass));
        if (privateMemory != null) {
            template.put(Long.valueOf(Cryptoki.CKA_PRIVATE), privateMemory);
        }
        if (label != null) {
            template.put(Long.valueOf(Cryptoki.CKA_LABEL), label.getBytes(StandardCharsets.UTF_8));
        }
        return template;
    }

    private long[] find(long session, Map template) throws UserFatalException {
        try {
            return cryptoki.findObjects(session, template);
        } catch (CryptokiException e) {
            throw failure("C_FindObjects", e);
        }
    }

    private long first(long session, Map template) throws UserFatalException {
        long[] found = find(session, template);
        // 0 means not found, so callers test the handle against 0. When several objects match,
        // which one comes first depends on the library's search order.
        return found.length == 0 ? 0 : found[0];
    }

    /**
     * Returns the binding's raw value. Callers cast it to the type used for that attribute: byte[]
     * for values, labels and IDs, and Long for CKA_KEY_TYPE.
     */
    private Object attribute(long session, long handle, long type) throws UserFatalException {
        try {
            return cryptoki.getAttribute(session, handle, type);
        } catch (CryptokiException e) {
            throw failure("C_GetAttributeValue", e);
        }
    }

    private void setAttribute(long session, long handle, long type, Object value) throws UserFatalException {
        try {
            cryptoki.setAttribute(session, handle, type, value);
        } catch (CryptokiException e) {
            throw failure("C_SetAttributeValue", e);
        }
    }

    /** Every object the session can see. */
    public long[] getAllObjectHandles(long session) throws UserFatalException {
        // An empty template has no constraints, so it matches every object the session can see.
        return find(session, new HashMap());
    }

    /** The data object with that label in public or private memory, or 0. */
    public long getDataObjectHandle(long session, boolean privateMemory, String label) throws UserFatalException {
        return first(session, template(Cryptoki.CKO_DATA, Boolean.valueOf(privateMemory), label));
    }

    public long[] getDataObjectHandles(long session, boolean privateMemory, String label) throws UserFatalException {
        return find(session, template(Cryptoki.CKO_DATA, Boolean.valueOf(privateMemory), label));
    }

    /** The data objects with that label in either memory. */
    public long[] getDataObjectHandles(long session, String label) throws UserFatalException {
        return find(session, template(Cryptoki.CKO_DATA, null, label));
    }

    /**
     * Byte-array and string objects are both plain data objects. The lookup is the same for both;
     * only the reader differs.
     */
    public long getByteArrayHandle(long session, boolean privateMemory, String label) throws UserFatalException {
        return getDataObjectHandle(session, privateMemory, label);
    }

    public long getStringHandle(long session, boolean privateMemory, String label) throws UserFatalException {
        return getDataObjectHandle(session, privateMemory, label);
    }

    public byte[] getByteArrayObject(long session, long handle) throws UserFatalException {
        return (byte[]) attribute(session, handle, Cryptoki.CKA_VALUE);
    }

    public String getStringObject(long session, long handle) throws UserFatalException {
        // setStringObject stores strings as UTF-8 bytes and they are decoded the same way here.
        // For example, "é" takes two bytes on the token.
        return new String(getByteArrayObject(session, handle), StandardCharsets.UTF_8);
    }

    public long getCertificateHandle(long session, boolean privateMemory, String label) throws UserFatalException {
        return first(session, template(Cryptoki.CKO_CERTIFICATE, Boolean.valueOf(privateMemory), label));
    }

    /** The certificate object with that label and key identifier, or 0. */
    public long getCertificateHandle(long session, boolean privateMemory, String label, byte[] id)
            throws UserFatalException {
        Map template = template(Cryptoki.CKO_CERTIFICATE, Boolean.valueOf(privateMemory), label);
        // The ID is added to the class, memory and label entries, so only a certificate matching
        // all four is returned.
        template.put(Long.valueOf(Cryptoki.CKA_ID), id);
        return first(session, template);
    }

    public long[] getCertificateHandles(long session, boolean privateMemory, String label) throws UserFatalException {
        return find(session, template(Cryptoki.CKO_CERTIFICATE, Boolean.valueOf(privateMemory), label));
    }

    /** The certificate's DER encoding. */
    public byte[] getCertificate(long session, long handle) throws UserFatalException {
        return (byte[]) attribute(session, handle, Cryptoki.CKA_VALUE);
    }

    public long getPrivateKeyHandle(long session, String label) throws UserFatalException {
        // There is no CKA_PRIVATE constraint, so private keys are found by class and label alone,
        // in whichever memory holds them.
        return first(session, template(Cryptoki.CKO_PRIVATE_KEY, null, label));
    }

    public long[] getPrivateKeyHandles(long session, String label) throws UserFatalException {
        return find(session, template(Cryptoki.CKO_PRIVATE_KEY, null, label));
    }

    /** The key type of a private key: 0 RSA, 1 DSA, 3 EC. */
    public int getSigningKeyType(long session, long handle) throws UserFatalException {
        // CKA_KEY_TYPE comes back as a Long and is narrowed to int.
        return ((Long) attribute(session, handle, Cryptoki.CKA_KEY_TYPE)).intValue();
    }

    /** An object's key identifier (CKA_ID) as text, or null when it has none. */
    public String getKeyID(long session, long handle) throws UserFatalException {
        try {
            // The ID bytes are decoded as US-ASCII, the same encoding setKeyID writes, so an ID
            // set there reads back unchanged. Bytes outside ASCII decode as replacement
            // characters.
            return new String((byte[]) cryptoki.getAttribute(session, handle, Cryptoki.CKA_ID), StandardCharsets.US_ASCII);
        } catch (CryptokiException e) {
            // If the token reports the attribute type as invalid, the object has no ID. That case
            // returns null instead of failing.
            if (e.getRv() == Cryptoki.CKR_ATTRIBUTE_TYPE_INVALID) {
                return null;
            }
            throw failure("C_GetAttributeValue", e);
        }
    }

    public void setKeyID(long session, long handle, String id) throws UserFatalException {
        setAttribute(session, handle, Cryptoki.CKA_ID, id.getBytes(StandardCharsets.US_ASCII));
    }

    public void setNewLabel(long session, long handle, String label) throws UserFatalException {
        // Relabelling uses UTF-8 like the search template, so the object is then found under its
        // new label.
        setAttribute(session, handle, Cryptoki.CKA_LABEL, label.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] getRSAPublicKeyModulus(long session, long publicKey) throws UserFatalException {
        return (byte[]) attribute(session, publicKey, Cryptoki.CKA_MODULUS);
    }

    public byte[] getDSAPublicKeyY(long session, long publicKey) throws UserFatalException {
        // For a DSA public key, the public value y is held in CKA_VALUE.
        return (byte[]) attribute(session, publicKey, Cryptoki.CKA_VALUE);
    }

    /** The public point of an EC public key, read from its DER-encoded CKA_EC_POINT. */
    public ECPoint getECPublicPoint(long session, long publicKey, ECParameterSpec params) throws UserFatalException {
        byte[] der = (byte[]) attribute(session, publicKey, Cryptoki.CKA_EC_POINT);
        // CKA_EC_POINT is a DER OCTET STRING: byte 0 is the tag and byte 1 starts the length. If
        // its high bit is clear, the header is 2 bytes; otherwise the low 7 bits count extra
        // length bytes. For example, 0x81 gives offset 3.
        int offset = (der[1] & 0x80) == 0 ? 2 : 2 + (der[1] & 0x7f);
        // After the header comes one point-format byte, then X and Y of equal size. Example: 67
        // bytes with a short-form length gives offset 2 and size (67-2-1)/2 = 32.
        int size = (der.length - offset - 1) / 2;
        // X and Y are read as unsigned big-endian numbers (signum 1), so a leading byte of 0x80 or
        // more does not make them negative.
        return new ECPoint(new BigInteger(1, slice(der, offset + 1, size)),
                new BigInteger(1, slice(der, offset + 1 + size, size)));
    }

    /**
     * Copies length bytes starting at offset. Both must lie within data, or arraycopy throws.
     */
    private static byte[] slice(byte[] data, int offset, int length) {
        byte[] part = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        return part;
    }

    public void destroyObject(long session, long handle) throws UserFatalException {
        try {
            cryptoki.destroyObject(session, handle);
        } catch (CryptokiException e) {
            throw failure("C_DestroyObject", e);
        }
    }

    /**
     * Signs with a private key object: CKM_RSA_PKCS (1) pads the data as PKCS#1 v1.5, CKM_DSA
     * (0x11) and CKM_ECDSA (0x1041) sign a hash.
     */
    public byte[] sign(long session, long mechanism, long privateKey, byte[] data) throws UserFatalException {
        try {
            return cryptoki.sign(session, mechanism, privateKey, data);
        } catch (CryptokiException e) {
            throw failure("C_Sign", e);
        }
    }

    /* ---- writing objects ---- */

    private long create(long session, Map template) throws UserFatalException {
        // Each object written through create is made a token object here, so callers cannot omit
        // it.
        template.put(Long.valueOf(Cryptoki.CKA_TOKEN), Boolean.TRUE);
        try {
            return cryptoki.createObject(session, template);
        } catch (CryptokiException e) {
            throw failure("C_CreateObject", e);
        }
    }

    public long setByteArrayObject(long session, boolean privateMemory, String label, byte[] value)
            throws UserFatalException {
        // A null application leaves CKA_APPLICATION unset.
        return setByteArrayObject(session, privateMemory, label, null, value);
    }

    /** Writes a data object owned by the application. */
    public long setByteArrayObject(long session, boolean privateMemory, String label, String application,
            byte[] value) throws UserFatalException {
        Map template = template(Cryptoki.CKO_DATA, Boolean.valueOf(privateMemory), label);
        if (application != null) {
            template.put(Long.valueOf(Cryptoki.CKA_APPLICATION), application.getBytes(StandardCharsets.UTF_8));
        }
        // The value is cloned into the template, so the caller can change or wipe its array
        // afterwards without altering what is written.
        template.put(Long.valueOf(Cryptoki.CKA_VALUE), value.clone());
        return create(session, template);
    }

    public long setStringObject(long session, boolean privateMemory, String label, String value)
            throws UserFatalException {
        return setStringObject(session, privateMemory, label, null, value);
    }

    public long setStringObject(long session, boolean privateMemory, String label, String application,
            String value) throws UserFatalException {
        return setByteArrayObject(session, privateMemory, label, application, value.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes an X.509 certificate object with its label and key identifier. */
    public long setCertificate(long session, boolean privateMemory, String label, byte[] id, X509Certificate cert)
            throws UserFatalException {
        Map template = template(Cryptoki.CKO_CERTIFICATE, Boolean.valueOf(privateMemory), label);
        // Subject, issuer and serial number are stored with the DER value so the object can also
        // be searched by them.
        template.put(Long.valueOf(Cryptoki.CKA_CERTIFICATE_TYPE), Long.valueOf(Cryptoki.CKC_X_509));
        if (id != null) {
            template.put(Long.valueOf(Cryptoki.CKA_ID), id.clone());
        }
        try {
            template.put(Long.valueOf(Cryptoki.CKA_VALUE), cert.getEncoded());
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new UserFatalException("Unable to encode the certificate", e);
        }
        template.put(Long.valueOf(Cryptoki.CKA_SUBJECT), cert.getSubjectX500Principal().getEncoded());
        template.put(Long.valueOf(Cryptoki.CKA_ISSUER), cert.getIssuerX500Principal().getEncoded());
        // toByteArray gives the two's-complement form, so a serial with its top bit set gets a
        // leading zero byte. For example, 128 becomes {0x00, 0x80}.
        template.put(Long.valueOf(Cryptoki.CKA_SERIAL_NUMBER), cert.getSerialNumber().toByteArray());
        return create(session, template);
    }

    /** The template of a private key kept in private memory, never readable, usable as the flags say. */
    private static Map privateKeyTemplate(long keyType, String label, byte[] id, boolean sign, boolean decrypt) {
        // Private memory (CKA_PRIVATE true) is forced for every private key, whatever the caller
        // asks.
        Map template = template(Cryptoki.CKO_PRIVATE_KEY, Boolean.TRUE, label);
        // CKA_TOKEN is set here because this template also goes to generateKeyPair and unwrapKey,
        // which do not pass through create.
        template.put(Long.valueOf(Cryptoki.CKA_TOKEN), Boolean.TRUE);
        template.put(Long.valueOf(Cryptoki.CKA_KEY_TYPE), Long.valueOf(keyType));
        // CKA_SENSITIVE true keeps the key value from being read back off the token.
        template.put(Long.valueOf(Cryptoki.CKA_SENSITIVE), Boolean.TRUE);
        template.put(Long.valueOf(Cryptoki.CKA_SIGN), Boolean.valueOf(sign));
        template.put(Long.valueOf(Cryptoki.CKA_DECRYPT), Boolean.valueOf(decrypt));
        // A null id leaves CKA_ID unset. The key-pair generators always pass null.
        if (id != null) {
            template.put(Long.valueOf(Cryptoki.CKA_ID), id.clone());
        }
        return template;
    }

    /**
     * Each byte array is cloned into the template, detaching it from the caller's array.
     */
    private static void put(Map template, long type, byte[] value) {
        template.put(Long.valueOf(type), value.clone());
    }

    public long setRSAPrivateKey(long session, String label, byte[] id, boolean sign, boolean decrypt,
            byte[] modulus, byte[] publicExponent, byte[] privateExponent, byte[] primeP, byte[] primeQ,
            byte[] primeExponentP, byte[] primeExponentQ, byte[] crtCoefficient) throws UserFatalException {
        Map template = privateKeyTemplate(Cryptoki.CKK_RSA, label, id, sign, decrypt);
        put(template, Cryptoki.CKA_MODULUS, modulus);
        put(template, Cryptoki.CKA_PUBLIC_EXPONENT, publicExponent);
        put(template, Cryptoki.CKA_PRIVATE_EXPONENT, privateExponent);
        put(template, Cryptoki.CKA_PRIME_1, primeP);
        put(template, Cryptoki.CKA_PRIME_2, primeQ);
        put(template, Cryptoki.CKA_EXPONENT_1, primeExponentP);
        put(template, Cryptoki.CKA_EXPONENT_2, primeExponentQ);
        put(template, Cryptoki.CKA_COEFFICIENT, crtCoefficient);
        return create(session, template);
    }

    public long setDSAPrivateKey(long session, String label, byte[] id, boolean sign, boolean decrypt,
            byte[] prime, byte[] subPrime, byte[] base, byte[] value) throws UserFatalException {
        Map template = privateKeyTemplate(Cryptoki.CKK_DSA, label, id, sign, decrypt);
        put(template, Cryptoki.CKA_PRIME, prime);
        put(template, Cryptoki.CKA_SUBPRIME, subPrime);
        put(template, Cryptoki.CKA_BASE, base);
        put(template, Cryptoki.CKA_VALUE, value);
        return create(session, template);
    }

    public long setECPrivateKey(long session, String label, byte[] id, boolean sign, boolean decrypt,
            byte[] value, ECParameterSpec params) throws UserFatalException {
        Map template = privateKeyTemplate(Cryptoki.CKK_EC, label, id, sign, decrypt);
        put(template, Cryptoki.CKA_VALUE, value);
        // An EC key carries its curve as DER-encoded CKA_EC_PARAMS, produced by encode.
        template.put(Long.valueOf(Cryptoki.CKA_EC_PARAMS), encode(params));
        return create(session, template);
    }

    /** The DER ECParameters (the named curve when the JCA knows it). */
    private static byte[] encode(ECParameterSpec params) throws UserFatalException {
        try {
            // The JCA's EC AlgorithmParameters does the encoding. Any failure, including a curve
            // the provider does not support, becomes a UserFatalException.
            AlgorithmParameters encoder = AlgorithmParameters.getInstance("EC");
            encoder.init(params);
            return encoder.getEncoded();
        } catch (Exception e) {
            throw new UserFatalException("Unsupported EC domain parameters", e);
        }
    }

    /** A triple-DES key on the token, to carry private keys to it encrypted. */
    public long create3DESKey(long session) throws UserFatalException {
        Map template = new HashMap();
        // The transfer key is a session object (CKA_TOKEN false), so it is not kept on the token.
        // CKA_UNWRAP lets the token decrypt keys sent under it, and CKA_EXTRACTABLE is set so
        // get3DESKeySecure can read it.
        template.put(Long.valueOf(Cryptoki.CKA_TOKEN), Boolean.FALSE);
        template.put(Long.valueOf(Cryptoki.CKA_UNWRAP), Boolean.TRUE);
        template.put(Long.valueOf(Cryptoki.CKA_EXTRACTABLE), Boolean.TRUE);
        try {
            return cryptoki.generateKey(session, Cryptoki.CKM_DES3_KEY_GEN, template);
        } catch (CryptokiException e) {
            throw failure("C_GenerateKey", e);
        }
    }

    /** The value of a triple-DES key made by create3DESKey. */
    public SecretKey get3DESKeySecure(long session, long handle) throws UserFatalException {
        // These bytes are the key that unwrap encrypts with in Java, paired with the same handle
        // on the token.
        return new SecretKey((byte[]) attribute(session, handle, Cryptoki.CKA_VALUE), "DESede");
    }

    /** Sends the PKCS#8 private key to the token encrypted under the transfer key, which the token holds. */
    private long unwrap(long session, long transferHandle, SecretKey transferKey, Map template, byte[] pkcs8)
            throws UserFatalException {
        // A new random 8-byte IV (one DES block) is made for each key sent. It goes to C_UnwrapKey
        // so the token decrypts with the same IV.
        byte[] iv = new byte[8];
        new SecureRandom().nextBytes(iv);
        byte[] wrapped;
        try {
            // DESede/CBC/PKCS5Padding in Java matches CKM_DES3_CBC_PAD on the token: same key, IV
            // and padding, so the token recovers the exact PKCS#8 bytes. Example: 1217 bytes pad
            // to 1224.
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(transferKey.getEncoded(), "DESede"),
                    new IvParameterSpec(iv));
            wrapped = cipher.doFinal(pkcs8);
        } catch (Exception e) {
            throw new UserFatalException("Unable to encrypt the private key for the token", e);
        }
        try {
            // The template, with label, ID and usage flags, describes the key object the token
            // builds from the decrypted PKCS#8.
            return cryptoki.unwrapKey(session, Cryptoki.CKM_DES3_CBC_PAD, iv, transferHandle, wrapped, template);
        } catch (CryptokiException e) {
            throw failure("C_UnwrapKey", e);
        }
    }

    /**
     * The three *Secure writers differ only in the key type put into the template. The key
     * material travels as one encrypted PKCS#8 blob, not as separate attributes.
     */
    public long setRSAPrivateKeySecure(long session, long transferHandle, SecretKey transferKey, String label,
            byte[] id, boolean sign, boolean decrypt, byte[] pkcs8) throws UserFatalException {
        return unwrap(session, transferHandle, transferKey,
                privateKeyTemplate(Cryptoki.CKK_RSA, label, id, sign, decrypt), pkcs8);
    }

    public long setDSAPrivateKeySecure(long session, long transferHandle, SecretKey transferKey, String label,
            byte[] id, boolean sign, boolean decrypt, byte[] pkcs8) throws UserFatalException {
        return unwrap(session, transferHandle, transferKey,
                privateKeyTemplate(Cryptoki.CKK_DSA, label, id, sign, decrypt), pkcs8);
    }

    public long setECPrivateKeySecure(long session, long transferHandle, SecretKey transferKey, String label,
            byte[] id, boolean sign, boolean decrypt, byte[] pkcs8) throws UserFatalException {
        return unwrap(session, transferHandle, transferKey,
                privateKeyTemplate(Cryptoki.CKK_EC, label, id, sign, decrypt), pkcs8);
    }

    /* ---- key generation ---- */

    private long[] generate(long session, long mechanism, Map publicTemplate, Map privateTemplate)
            throws UserFatalException {
        // Public halves are made token objects in public memory. The private template already
        // carries CKA_TOKEN and CKA_PRIVATE from privateKeyTemplate.
        publicTemplate.put(Long.valueOf(Cryptoki.CKA_TOKEN), Boolean.TRUE);
        publicTemplate.put(Long.valueOf(Cryptoki.CKA_PRIVATE), Boolean.FALSE);
        try {
            return cryptoki.generateKeyPair(session, mechanism, publicTemplate, privateTemplate);
        } catch (CryptokiException e) {
            throw failure("C_GenerateKeyPair", e);
        }
    }

    private static Map publicTemplate(String label) {
        Map template = new HashMap();
        // Both halves of a pair get this same label, so the public and private key can be found by
        // it.
        template.put(Long.valueOf(Cryptoki.CKA_LABEL), label.getBytes(StandardCharsets.UTF_8));
        return template;
    }

    /** Generates an RSA key pair on the token; returns the public and the private key object. */
    public long[] generateRSAKeyPair(long session, String label, boolean sign, boolean decrypt, int bits,
            byte[] publicExponent) throws UserFatalException {
        Map pub = publicTemplate(label);
        // CKA_MODULUS_BITS sets the key size, for example 2048. The public exponent is big-endian
        // bytes, for example {0x01,0x00,0x01} for 65537.
        pub.put(Long.valueOf(Cryptoki.CKA_MODULUS_BITS), Long.valueOf(bits));
        put(pub, Cryptoki.CKA_PUBLIC_EXPONENT, publicExponent);
        return generate(session, Cryptoki.CKM_RSA_PKCS_KEY_PAIR_GEN, pub,
                privateKeyTemplate(Cryptoki.CKK_RSA, label, null, sign, decrypt));
    }

    public long[] generateDSAKeyPair(long session, String label, boolean sign, boolean decrypt, byte[] p,
            byte[] q, byte[] g) throws UserFatalException {
        Map pub = publicTemplate(label);
        // p, q and g are the domain parameters, as DSAParams gives them with the sign byte
        // stripped.
        put(pub, Cryptoki.CKA_PRIME, p);
        put(pub, Cryptoki.CKA_SUBPRIME, q);
        put(pub, Cryptoki.CKA_BASE, g);
        return generate(session, Cryptoki.CKM_DSA_KEY_PAIR_GEN, pub,
                privateKeyTemplate(Cryptoki.CKK_DSA, label, null, sign, decrypt));
    }

    public long[] generateECKeyPair(long session, String label, boolean sign, boolean decrypt,
            ECParameterSpec params) throws UserFatalException {
        Map pub = publicTemplate(label);
        // Only the curve goes in the public template. The token chooses the key and fills
        // CKA_EC_POINT, which getECPublicPoint reads.
        pub.put(Long.valueOf(Cryptoki.CKA_EC_PARAMS), encode(params));
        return generate(session, Cryptoki.CKM_EC_KEY_PAIR_GEN, pub,
                privateKeyTemplate(Cryptoki.CKK_EC, label, null, sign, decrypt));
    }
}
