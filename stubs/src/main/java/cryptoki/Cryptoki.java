/*
 * Every object here stays until destroyObject or initToken, whatever its CKA_TOKEN value, and the
 * read-write flag of a session is stored but never consulted. PKCS#11, by contrast, destroys
 * session objects when their session closes and refuses token objects in a read-only session.
 */
package cryptoki;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a PKCS#11 (Cryptoki) library and the token in its slot: a software token kept in
 * this process's memory, one per library path. It has one slot (numbered 1, 2, ... in the order the
 * libraries are loaded, so that no two libraries share a slot number) holding a token with a
 * security officer and a user PIN, sessions, objects made of attributes (private objects seen only
 * while the user is logged in, sensitive key values never read out), and does key generation,
 * key unwrapping and signing with real keys through the JCA. The functions follow the C_* calls
 * of the PKCS#11 API; attribute values are Boolean, Long or byte[].
 */
public final class Cryptoki {

    public static final long CKO_DATA = 0, CKO_CERTIFICATE = 1, CKO_PUBLIC_KEY = 2, CKO_PRIVATE_KEY = 3,
            CKO_SECRET_KEY = 4;
    public static final long CKK_RSA = 0, CKK_DSA = 1, CKK_EC = 3, CKK_DES3 = 0x15;
    public static final long CKA_CLASS = 0, CKA_TOKEN = 1, CKA_PRIVATE = 2, CKA_LABEL = 3, CKA_APPLICATION = 0x10,
            CKA_VALUE = 0x11, CKA_CERTIFICATE_TYPE = 0x80, CKA_ISSUER = 0x81, CKA_SERIAL_NUMBER = 0x82,
            CKA_KEY_TYPE = 0x100, CKA_SUBJECT = 0x101, CKA_ID = 0x102, CKA_SENSITIVE = 0x103, CKA_ENCRYPT = 0x104,
            CKA_DECRYPT = 0x105, CKA_WRAP = 0x106, CKA_UNWRAP = 0x107, CKA_SIGN = 0x108, CKA_VERIFY = 0x10a,
            CKA_MODULUS = 0x120, CKA_MODULUS_BITS = 0x121, CKA_PUBLIC_EXPONENT = 0x122,
            CKA_PRIVATE_EXPONENT = 0x123, CKA_PRIME_1 = 0x124, CKA_PRIME_2 = 0x125, CKA_EXPONENT_1 = 0x126,
            CKA_EXPONENT_2 = 0x127, CKA_COEFFICIENT = 0x128, CKA_PRIME = 0x130, CKA_SUBPRIME = 0x131,
            CKA_BASE = 0x132, CKA_EXTRACTABLE = 0x162, CKA_EC_PARAMS = 0x180, CKA_EC_POINT = 0x181;
    public static final long CKC_X_509 = 0;
    public static final long CKU_SO = 0, CKU_USER = 1;
    public static final long CKM_RSA_PKCS_KEY_PAIR_GEN = 0, CKM_RSA_PKCS = 1, CKM_SHA1_RSA_PKCS = 6,
            CKM_DSA_KEY_PAIR_GEN = 0x10, CKM_DSA = 0x11, CKM_DES3_KEY_GEN = 0x131, CKM_DES3_CBC_PAD = 0x136,
            CKM_SHA256_RSA_PKCS = 0x40, CKM_EC_KEY_PAIR_GEN = 0x1040, CKM_ECDSA = 0x1041;
    public static final long CKF_HW = 1, CKF_SIGN = 0x800, CKF_GENERATE = 0x8000, CKF_GENERATE_KEY_PAIR = 0x10000,
            CKF_UNWRAP = 0x40000;
    public static final long CKF_RNG = 1, CKF_LOGIN_REQUIRED = 4, CKF_USER_PIN_INITIALIZED = 8,
            CKF_TOKEN_INITIALIZED = 0x400;
    public static final long CKR_SLOT_ID_INVALID = 3, CKR_ATTRIBUTE_SENSITIVE = 0x11, CKR_ATTRIBUTE_TYPE_INVALID = 0x12,
            CKR_KEY_HANDLE_INVALID = 0x60, CKR_MECHANISM_INVALID = 0x70, CKR_OBJECT_HANDLE_INVALID = 0x82,
            CKR_PIN_INCORRECT = 0xa0, CKR_SESSION_HANDLE_INVALID = 0xb3, CKR_SIGNATURE_INVALID = 0xc0,
            CKR_TEMPLATE_INCOMPLETE = 0xd0, CKR_USER_ALREADY_LOGGED_IN = 0x100, CKR_USER_NOT_LOGGED_IN = 0x101,
            CKR_USER_PIN_NOT_INITIALIZED = 0x102, CKR_WRAPPED_KEY_INVALID = 0x110, CKR_FUNCTION_FAILED = 6;

    /** mechanism, minimum and maximum key size, flags */
    private static final long[][] MECHANISMS = {
        { CKM_RSA_PKCS_KEY_PAIR_GEN, 512, 4096, CKF_HW | CKF_GENERATE_KEY_PAIR },
        { CKM_RSA_PKCS, 512, 4096, CKF_HW | CKF_SIGN }, { CKM_SHA1_RSA_PKCS, 512, 4096, CKF_HW | CKF_SIGN },
        { CKM_SHA256_RSA_PKCS, 512, 4096, CKF_HW | CKF_SIGN },
        { CKM_DSA_KEY_PAIR_GEN, 1024, 3072, CKF_HW | CKF_GENERATE_KEY_PAIR }, { CKM_DSA, 1024, 3072, CKF_HW | CKF_SIGN },
        { CKM_EC_KEY_PAIR_GEN, 256, 521, CKF_HW | CKF_GENERATE_KEY_PAIR }, { CKM_ECDSA, 256, 521, CKF_HW | CKF_SIGN },
        { CKM_DES3_KEY_GEN, 192, 192, CKF_HW | CKF_GENERATE }, { CKM_DES3_CBC_PAD, 192, 192, CKF_HW | CKF_UNWRAP } };
    private static final long[] SENSITIVE = { CKA_PRIVATE_EXPONENT, CKA_PRIME_1, CKA_PRIME_2, CKA_EXPONENT_1,
        CKA_EXPONENT_2, CKA_COEFFICIENT };

    private static final Map modules = new HashMap();

    private final long slot = modules.size() + 1;

    private String label = "";
    private String soPin;
    private String userPin;
    private long loggedIn = -1;
    private long nextHandle = 1;
    private final Map sessions = new HashMap();
    private final Map objects = new LinkedHashMap();

    private Cryptoki() {
    }

    /** The library at that path, loaded once per process. */
    public static synchronized Cryptoki load(String libraryPath) {
        Cryptoki module = (Cryptoki) modules.get(libraryPath);
        if (module == null) {
            module = new Cryptoki();
            modules.put(libraryPath, module);
        }
        return module;
    }

    public synchronized long[] getSlotList(boolean tokenPresent) {
        return new long[] { slot };
    }

    private void checkSlot(long slotId) throws CryptokiException {
        if (slotId != slot) {
            throw new CryptokiException(CKR_SLOT_ID_INVALID, "No such slot");
        }
    }

    public synchronized String getTokenLabel(long slot) throws CryptokiException {
        checkSlot(slot);
        return label;
    }

    public synchronized long getTokenFlags(long slot) throws CryptokiException {
        checkSlot(slot);
        return CKF_RNG | CKF_LOGIN_REQUIRED | (soPin != null ? CKF_TOKEN_INITIALIZED : 0)
                | (userPin != null ? CKF_USER_PIN_INITIALIZED : 0);
    }

    /** Clears the token and sets its security officer PIN and label. */
    public synchronized void initToken(long slot, String pin, String tokenLabel) throws CryptokiException {
        // Open sessions are kept and nothing stops the reset, whereas PKCS#11 C_InitToken fails
        // with CKR_SESSION_EXISTS while any session is open.
        checkSlot(slot);
        if (soPin != null && !soPin.equals(pin)) {
            throw new CryptokiException(CKR_PIN_INCORRECT, "Wrong security officer PIN");
        }
        soPin = pin;
        userPin = null;
        label = tokenLabel;
        objects.clear();
    }

    public synchronized long openSession(long slot, boolean readWrite) throws CryptokiException {
        checkSlot(slot);
        long handle = nextHandle++;
        sessions.put(Long.valueOf(handle), Boolean.valueOf(readWrite));
        return handle;
    }

    private void checkSession(long session) throws CryptokiException {
        if (!sessions.containsKey(Long.valueOf(session))) {
            throw new CryptokiException(CKR_SESSION_HANDLE_INVALID, "No such session");
        }
    }

    /** Closing the last session logs the token out. */
    public synchronized void closeSession(long session) throws CryptokiException {
        checkSession(session);
        sessions.remove(Long.valueOf(session));
        if (sessions.isEmpty()) {
            loggedIn = -1;
        }
    }

    public synchronized void closeAllSessions(long slot) throws CryptokiException {
        checkSlot(slot);
        sessions.clear();
        loggedIn = -1;
    }

    public synchronized void login(long session, long userType, String pin) throws CryptokiException {
        checkSession(session);
        // Any login while someone is logged in gives CKR_USER_ALREADY_LOGGED_IN, even for the
        // other user type, where PKCS#11 returns CKR_USER_ANOTHER_ALREADY_LOGGED_IN.
        if (loggedIn >= 0) {
            throw new CryptokiException(CKR_USER_ALREADY_LOGGED_IN, "Already logged in");
        }
        String expected = userType == CKU_SO ? soPin : userPin;
        if (userType == CKU_USER && userPin == null) {
            throw new CryptokiException(CKR_USER_PIN_NOT_INITIALIZED, "The user PIN is not initialized");
        }
        if (expected == null || !expected.equals(pin)) {
            throw new CryptokiException(CKR_PIN_INCORRECT, "Wrong PIN");
        }
        loggedIn = userType;
    }

    public synchronized void logout(long session) throws CryptokiException {
        checkSession(session);
        if (loggedIn < 0) {
            throw new CryptokiException(CKR_USER_NOT_LOGGED_IN, "Not logged in");
        }
        loggedIn = -1;
    }

    /** Sets the user PIN; only the logged-in security officer may. */
    public synchronized void initPin(long session, String pin) throws CryptokiException {
        checkSession(session);
        if (loggedIn != CKU_SO) {
            throw new CryptokiException(CKR_USER_NOT_LOGGED_IN, "The security officer is not logged in");
        }
        userPin = pin;
    }

    /** Changes the PIN of whoever is logged in (the user's when nobody is). */
    public synchronized void setPin(long session, String oldPin, String newPin) throws CryptokiException {
        checkSession(session);
        boolean so = loggedIn == CKU_SO;
        if (!String.valueOf(so ? soPin : userPin).equals(oldPin)) {
            throw new CryptokiException(CKR_PIN_INCORRECT, "Wrong PIN");
        }
        if (so) {
            soPin = newPin;
        } else {
            userPin = newPin;
        }
    }

    public synchronized long[] getMechanismList(long slot) throws CryptokiException {
        checkSlot(slot);
        long[] list = new long[MECHANISMS.length];
        for (int i = 0; i < list.length; i++) {
            list[i] = MECHANISMS[i][0];
        }
        return list;
    }

    /** The mechanism's minimum and maximum key size and its flags. */
    public synchronized long[] getMechanismInfo(long slot, long mechanism) throws CryptokiException {
        checkSlot(slot);
        for (int i = 0; i < MECHANISMS.length; i++) {
            if (MECHANISMS[i][0] == mechanism) {
                return new long[] { MECHANISMS[i][1], MECHANISMS[i][2], MECHANISMS[i][3] };
            }
        }
        throw new CryptokiException(CKR_MECHANISM_INVALID, "Mechanism not supported");
    }

    /* ---- objects ---- */

    private static final class TokenObject {
        final Map attributes = new HashMap();
        Object key; // the JCA key of a key object
    }

    private boolean visible(TokenObject o) {
        return !Boolean.TRUE.equals(o.attributes.get(Long.valueOf(CKA_PRIVATE))) || loggedIn == CKU_USER;
    }

    private TokenObject object(long session, long handle) throws CryptokiException {
        checkSession(session);
        TokenObject o = (TokenObject) objects.get(Long.valueOf(handle));
        if (o == null || !visible(o)) {
            throw new CryptokiException(CKR_OBJECT_HANDLE_INVALID, "No such object");
        }
        return o;
    }

    private long store(Map template, Object key) throws CryptokiException {
        if (Boolean.TRUE.equals(template.get(Long.valueOf(CKA_PRIVATE))) && loggedIn != CKU_USER) {
            throw new CryptokiException(CKR_USER_NOT_LOGGED_IN, "Private objects need the user logged in");
        }
        TokenObject o = new TokenObject();
        o.attributes.putAll(template);
        o.key = key;
        long handle = nextHandle++;
        objects.put(Long.valueOf(handle), o);
        return handle;
    }

    /** Creates a data or certificate object, or a private key from its components. */
    public synchronized long createObject(long session, Map template) throws CryptokiException {
        checkSession(session);
        Object cls = template.get(Long.valueOf(CKA_CLASS));
        if (cls == null) {
            throw new CryptokiException(CKR_TEMPLATE_INCOMPLETE, "No object class");
        }
        // Only a CKO_PRIVATE_KEY object gets a JCA key. A secret or public key made this way holds
        // attributes alone, so unwrapKey and sign cannot use it, although PKCS#11 allows such keys
        // to be created and used.
        return store(template, ((Long) cls).longValue() == CKO_PRIVATE_KEY ? privateKey(template) : null);
    }

    private static BigInteger number(Map template, long type) throws CryptokiException {
        byte[] value = (byte[]) template.get(Long.valueOf(type));
        if (value == null) {
            throw new CryptokiException(CKR_TEMPLATE_INCOMPLETE, "Attribute 0x" + Long.toHexString(type) + " missing");
        }
        return new BigInteger(1, value);
    }

    private static PrivateKey privateKey(Map template) throws CryptokiException {
        long type = ((Long) template.get(Long.valueOf(CKA_KEY_TYPE))).longValue();
        try {
            if (type == CKK_RSA) {
                return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(
                        number(template, CKA_MODULUS), number(template, CKA_PUBLIC_EXPONENT),
                        number(template, CKA_PRIVATE_EXPONENT), number(template, CKA_PRIME_1),
                        number(template, CKA_PRIME_2), number(template, CKA_EXPONENT_1),
                        number(template, CKA_EXPONENT_2), number(template, CKA_COEFFICIENT)));
            }
            if (type == CKK_DSA) {
                return KeyFactory.getInstance("DSA").generatePrivate(new DSAPrivateKeySpec(number(template, CKA_VALUE),
                        number(template, CKA_PRIME), number(template, CKA_SUBPRIME), number(template, CKA_BASE)));
            }
            if (type == CKK_EC) {
                return KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(number(template, CKA_VALUE),
                        ecParameters((byte[]) template.get(Long.valueOf(CKA_EC_PARAMS)))));
            }
        } catch (CryptokiException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptokiException(CKR_TEMPLATE_INCOMPLETE, "Bad key components: " + e);
        }
        throw new CryptokiException(CKR_TEMPLATE_INCOMPLETE, "Key type not supported");
    }

    private static ECParameterSpec ecParameters(byte[] der) throws Exception {
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(der);
        return params.getParameterSpec(ECParameterSpec.class);
    }

    public synchronized void destroyObject(long session, long handle) throws CryptokiException {
        object(session, handle);
        objects.remove(Long.valueOf(handle));
    }

    /** The visible objects whose attributes equal every attribute of the template. */
    public synchronized long[] findObjects(long session, Map template) throws CryptokiException {
        checkSession(session);
        List found = new ArrayList();
        for (Iterator it = objects.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            TokenObject o = (TokenObject) e.getValue();
            if (visible(o) && matches(o.attributes, template)) {
                found.add(e.getKey());
            }
        }
        long[] handles = new long[found.size()];
        for (int i = 0; i < handles.length; i++) {
            handles[i] = ((Long) found.get(i)).longValue();
        }
        return handles;
    }

    private static boolean matches(Map attributes, Map template) {
        for (Iterator it = template.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Object value = attributes.get(e.getKey());
            if (value instanceof byte[] ? !(e.getValue() instanceof byte[]) || !Arrays.equals((byte[]) value,
                    (byte[]) e.getValue()) : value == null || !value.equals(e.getValue())) {
                return false;
            }
        }
        return true;
    }

    public synchronized Object getAttribute(long session, long handle, long type) throws CryptokiException {
        TokenObject o = object(session, handle);
        for (int i = 0; i < SENSITIVE.length; i++) {
            // Private-key components and a private key's CKA_VALUE are refused whatever
            // CKA_SENSITIVE and CKA_EXTRACTABLE say, and any other value, including a triple-DES
            // key's CKA_VALUE, is returned even when the template marked it sensitive. PKCS#11
            // decides by those two attributes instead.
            if (SENSITIVE[i] == type || (type == CKA_VALUE && o.key instanceof PrivateKey)) {
                throw new CryptokiException(CKR_ATTRIBUTE_SENSITIVE, "Sensitive attribute");
            }
        }
        Object value = o.attributes.get(Long.valueOf(type));
        if (value == null) {
            throw new CryptokiException(CKR_ATTRIBUTE_TYPE_INVALID, "No such attribute");
        }
        return value;
    }

    public synchronized void setAttribute(long session, long handle, long type, Object value) throws CryptokiException {
        // Any attribute may be changed, including CKA_CLASS or CKA_SENSITIVE, and the stored JCA
        // key is not updated, whereas PKCS#11 refuses read-only attributes with
        // CKR_ATTRIBUTE_READ_ONLY.
        object(session, handle).attributes.put(Long.valueOf(type), value);
    }

    /* ---- keys ---- */

    /** A triple-DES key on the token (CKM_DES3_KEY_GEN), extractable. */
    public synchronized long generateKey(long session, long mechanism, Map template) throws CryptokiException {
        checkSession(session);
        if (mechanism != CKM_DES3_KEY_GEN) {
            throw new CryptokiException(CKR_MECHANISM_INVALID, "Key generation mechanism not supported");
        }
        // The 24 random bytes are used as they are, without the odd parity bits that PKCS#11 sets
        // when it generates DES keys.
        byte[] value = new byte[24];
        new SecureRandom().nextBytes(value);
        Map attributes = new HashMap(template);
        attributes.put(Long.valueOf(CKA_CLASS), Long.valueOf(CKO_SECRET_KEY));
        attributes.put(Long.valueOf(CKA_KEY_TYPE), Long.valueOf(CKK_DES3));
        attributes.put(Long.valueOf(CKA_VALUE), value);
        return store(attributes, new SecretKeySpec(value, "DESede"));
    }

    /**
     * Generates an RSA (CKA_MODULUS_BITS, CKA_PUBLIC_EXPONENT), DSA (CKA_PRIME, CKA_SUBPRIME, CKA_BASE) or EC
     * (CKA_EC_PARAMS) key pair, as given in the public key template; returns the public and the private key
     * object.
     */
    public synchronized long[] generateKeyPair(long session, long mechanism, Map publicTemplate, Map privateTemplate)
            throws CryptokiException {
        checkSession(session);
        Map pub = new HashMap(publicTemplate), priv = new HashMap(privateTemplate);
        try {
            KeyPair pair;
            if (mechanism == CKM_RSA_PKCS_KEY_PAIR_GEN) {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(new RSAKeyGenParameterSpec((int) ((Long) pub.get(Long.valueOf(CKA_MODULUS_BITS))).longValue(),
                        number(pub, CKA_PUBLIC_EXPONENT)));
                pair = g.generateKeyPair();
                pub.put(Long.valueOf(CKA_MODULUS), magnitude(((RSAPublicKey) pair.getPublic()).getModulus()));
                // The private key object keeps only its template plus CKA_KEY_TYPE and CKA_CLASS,
                // with CKA_EC_PARAMS added for EC. It gets no CKA_MODULUS or other public
                // components, which PKCS#11 lists among the attributes of RSA private keys.
                put(pub, priv, CKA_KEY_TYPE, Long.valueOf(CKK_RSA));
            } else if (mechanism == CKM_DSA_KEY_PAIR_GEN) {
                KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
                g.initialize(new DSAParameterSpec(number(pub, CKA_PRIME), number(pub, CKA_SUBPRIME), number(pub, CKA_BASE)));
                pair = g.generateKeyPair();
                pub.put(Long.valueOf(CKA_VALUE), magnitude(((DSAPublicKey) pair.getPublic()).getY()));
                put(pub, priv, CKA_KEY_TYPE, Long.valueOf(CKK_DSA));
            } else if (mechanism == CKM_EC_KEY_PAIR_GEN) {
                byte[] params = (byte[]) pub.get(Long.valueOf(CKA_EC_PARAMS));
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
                g.initialize(ecParameters(params));
                pair = g.generateKeyPair();
                pub.put(Long.valueOf(CKA_EC_POINT), ecPoint(((ECPublicKey) pair.getPublic()).getW(),
                        ((ECPublicKey) pair.getPublic()).getParams()));
                put(pub, priv, CKA_KEY_TYPE, Long.valueOf(CKK_EC));
                priv.put(Long.valueOf(CKA_EC_PARAMS), params);
            } else {
                throw new CryptokiException(CKR_MECHANISM_INVALID, "Key pair generation mechanism not supported");
            }
            pub.put(Long.valueOf(CKA_CLASS), Long.valueOf(CKO_PUBLIC_KEY));
            priv.put(Long.valueOf(CKA_CLASS), Long.valueOf(CKO_PRIVATE_KEY));
            return new long[] { store(pub, pair.getPublic()), store(priv, pair.getPrivate()) };
        } catch (CryptokiException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptokiException(CKR_FUNCTION_FAILED, "Key pair generation failed: " + e);
        }
    }

    private static void put(Map pub, Map priv, long type, Object value) {
        pub.put(Long.valueOf(type), value);
        priv.put(Long.valueOf(type), value);
    }

    private static byte[] magnitude(BigInteger n) {
        byte[] b = n.toByteArray();
        return b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    /** The DER OCTET STRING holding the uncompressed point. */
    private static byte[] ecPoint(ECPoint w, ECParameterSpec params) {
        int size = (params.getCurve().getField().getFieldSize() + 7) / 8;
        byte[] point = new byte[1 + 2 * size];
        point[0] = 4;
        byte[] x = magnitude(w.getAffineX()), y = magnitude(w.getAffineY());
        System.arraycopy(x, 0, point, 1 + size - x.length, x.length);
        System.arraycopy(y, 0, point, 1 + 2 * size - y.length, y.length);
        byte[] der = new byte[point.length + (point.length > 127 ? 3 : 2)];
        der[0] = 4;
        if (point.length > 127) {
            der[1] = (byte) 0x81;
            der[2] = (byte) point.length;
        } else {
            der[1] = (byte) point.length;
        }
        System.arraycopy(point, 0, der, der.length - point.length, point.length);
        return der;
    }

    /**
     * Decrypts a PKCS#8 private key wrapped with a triple-DES key of the token (CKM_DES3_CBC_PAD with the IV)
     * into a private key object with the template's attributes.
     */
    public synchronized long unwrapKey(long session, long mechanism, byte[] iv, long unwrappingKey, byte[] wrapped,
            Map template) throws CryptokiException {
        TokenObject wrapper = object(session, unwrappingKey);
        // The wrapping key's CKA_UNWRAP attribute is not consulted, whereas PKCS#11 refuses a key
        // that does not allow unwrapping.
        if (mechanism != CKM_DES3_CBC_PAD || !(wrapper.key instanceof SecretKeySpec)) {
            throw new CryptokiException(CKR_KEY_HANDLE_INVALID, "Cannot unwrap with that key");
        }
        PrivateKey key;
        Map attributes = new HashMap(template);
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, (SecretKeySpec) wrapper.key, new IvParameterSpec(iv));
            byte[] pkcs8 = cipher.doFinal(wrapped);
            long type = ((Long) template.get(Long.valueOf(CKA_KEY_TYPE))).longValue();
            String algorithm = type == CKK_RSA ? "RSA" : type == CKK_DSA ? "DSA" : "EC";
            key = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            Arrays.fill(pkcs8, (byte) 0);
        } catch (Exception e) {
            throw new CryptokiException(CKR_WRAPPED_KEY_INVALID, "The wrapped key cannot be unwrapped: " + e);
        }
        if (key instanceof DSAPrivateKey) {
            DSAParameterSpec p = (DSAParameterSpec) ((DSAPrivateKey) key).getParams();
            attributes.put(Long.valueOf(CKA_PRIME), magnitude(p.getP()));
            attributes.put(Long.valueOf(CKA_SUBPRIME), magnitude(p.getQ()));
            attributes.put(Long.valueOf(CKA_BASE), magnitude(p.getG()));
        } else if (key instanceof ECPrivateKey) {
            try {
                AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
                params.init(((ECPrivateKey) key).getParams());
                attributes.put(Long.valueOf(CKA_EC_PARAMS), params.getEncoded());
            } catch (Exception e) {
                throw new CryptokiException(CKR_WRAPPED_KEY_INVALID, "Unknown EC domain: " + e);
            }
        }
        attributes.put(Long.valueOf(CKA_CLASS), Long.valueOf(CKO_PRIVATE_KEY));
        return store(attributes, key);
    }

    /**
     * Signs with a private key object: CKM_RSA_PKCS pads the data (a DigestInfo) as PKCS#1 v1.5, CKM_DSA and
     * CKM_ECDSA sign the given hash, CKM_SHA1_RSA_PKCS and CKM_SHA256_RSA_PKCS hash the data first.
     */
    public synchronized byte[] sign(long session, long mechanism, long keyHandle, byte[] data) throws CryptokiException {
        TokenObject o = object(session, keyHandle);
        // The key's CKA_SIGN attribute is never checked, whereas PKCS#11 refuses a key whose
        // CKA_SIGN is false.
        if (!(o.key instanceof PrivateKey) || loggedIn != CKU_USER) {
            throw new CryptokiException(loggedIn != CKU_USER ? CKR_USER_NOT_LOGGED_IN : CKR_KEY_HANDLE_INVALID,
                    "Cannot sign with that key");
        }
        try {
            if (mechanism == CKM_RSA_PKCS) {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, (PrivateKey) o.key);
                return cipher.doFinal(data);
            }
            String algorithm = mechanism == CKM_SHA1_RSA_PKCS ? "SHA1withRSA" : mechanism == CKM_SHA256_RSA_PKCS
                    ? "SHA256withRSA" : mechanism == CKM_DSA ? "NONEwithDSA" : mechanism == CKM_ECDSA ? "NONEwithECDSA" : null;
            if (algorithm == null) {
                throw new CryptokiException(CKR_MECHANISM_INVALID, "Signature mechanism not supported");
            }
            // With NONEwithDSA and NONEwithECDSA the JCA returns a DER SEQUENCE of r and s, while
            // PKCS#11 CKM_DSA and CKM_ECDSA return r and s concatenated as fixed-length values.
            Signature signature = Signature.getInstance(algorithm);
            signature.initSign((PrivateKey) o.key);
            signature.update(data);
            return signature.sign();
        } catch (CryptokiException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptokiException(CKR_FUNCTION_FAILED, "Signing failed: " + e);
        }
    }
}
