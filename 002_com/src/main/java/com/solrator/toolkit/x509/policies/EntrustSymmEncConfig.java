package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.util.Version;

import iaik.asn1.ObjectID;

import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * A symmetric encryption configuration the CA and the client may protect keys with, as the
 * main policy lists them ("AES-CBC-256,AES-GCM-128,..."): a cipher, its mode and key length.
 */
public final class EntrustSymmEncConfig {

    public static final EntrustSymmEncConfig AES_CBC_128 = new EntrustSymmEncConfig("AES-CBC-128", ObjectID.Algorithms.id_aes128_CBC, "AES", 128, 128, 16, false);
    public static final EntrustSymmEncConfig AES_CBC_192 = new EntrustSymmEncConfig("AES-CBC-192", ObjectID.Algorithms.id_aes192_CBC, "AES", 192, 192, 16, false);
    public static final EntrustSymmEncConfig AES_CBC_256 = new EntrustSymmEncConfig("AES-CBC-256", ObjectID.Algorithms.id_aes256_CBC, "AES", 256, 256, 16, false);
    public static final EntrustSymmEncConfig AES_GCM_128 = new EntrustSymmEncConfig("AES-GCM-128", new ObjectID("2.16.840.1.101.3.4.1.6", "AES128-GCM"), "AES", 128, 128, 12, true);
    public static final EntrustSymmEncConfig AES_GCM_192 = new EntrustSymmEncConfig("AES-GCM-192", new ObjectID("2.16.840.1.101.3.4.1.26", "AES192-GCM"), "AES", 192, 192, 12, true);
    public static final EntrustSymmEncConfig AES_GCM_256 = new EntrustSymmEncConfig("AES-GCM-256", new ObjectID("2.16.840.1.101.3.4.1.46", "AES256-GCM"), "AES", 256, 256, 12, true);
    public static final EntrustSymmEncConfig TRIPLEDES_CBC_192 = new EntrustSymmEncConfig("3DES-CBC-192", ObjectID.Algorithms.des_EDE3_CBC, "DESede", 192, 112, 8, false);
    public static final EntrustSymmEncConfig CAST5_CBC_80 = new EntrustSymmEncConfig("CAST5-CBC-80", ObjectID.Algorithms.cast5CBC, "CAST5", 80, 80, 8, false);
    public static final EntrustSymmEncConfig CAST5_CBC_128 = new EntrustSymmEncConfig("CAST5-CBC-128", ObjectID.Algorithms.cast5CBC, "CAST5", 128, 128, 8, false);

    private static final EntrustSymmEncConfig[] ALL = {AES_CBC_128, AES_CBC_192, AES_CBC_256, AES_GCM_128,
        AES_GCM_192, AES_GCM_256, TRIPLEDES_CBC_192, CAST5_CBC_80, CAST5_CBC_128};

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String name;
    private final ObjectID oid;
    private final String cipher;
    private final int keyBits;
    private final int securityBits;
    private final int ivBytes;
    private final boolean gcm;

    private EntrustSymmEncConfig(String name, ObjectID oid, String cipher, int keyBits, int securityBits, int ivBytes, boolean gcm) {
        this.name = name;
        this.oid = oid;
        this.cipher = cipher;
        this.keyBits = keyBits;
        this.securityBits = securityBits;
        this.ivBytes = ivBytes;
        this.gcm = gcm;
    }

    /**
     * The configuration of a name ("AES-CBC-256", "AES-GCM-128", "3DES-CBC-192" or
     * "TRIPLEDES-CBC-192", "CAST5-CBC-80", ...; case and surrounding blanks do not matter).
     *
     * @exception IllegalArgumentException when the name is not a configuration.
     */
    public static EntrustSymmEncConfig getInstance(String name) {
        String n = name == null ? "" : name.trim().toUpperCase().replace("TRIPLEDES", "3DES");
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i].name.equals(n)) {
                return ALL[i];
            }
        }
        throw new IllegalArgumentException("Unsupported symmetric encryption algorithm '" + name + "'");
    }

    /** The configuration name of an algorithm and key length, or a description when it has none; for traces. */
    public static String getSymmEncConfigString(AlgorithmID algorithm, int keyBits) {
        ObjectID o = algorithm == null ? null : algorithm.getAlgorithm();
        for (int i = 0; o != null && i < ALL.length; i++) {
            if (ALL[i].oid.equals(o) && ALL[i].keyBits == keyBits) {
                return ALL[i].name;
            }
        }
        return (o == null ? "none" : o.getName()) + " (" + keyBits + " bit key)";
    }

    public ObjectID getAlgorithmOid() {
        return oid;
    }

    /** A new random IV for the mode (a GCM specification with a 128-bit tag for GCM). */
    public AlgorithmParameterSpec getAlgorithmParams() {
        byte[] iv = new byte[ivBytes];
        RANDOM.nextBytes(iv);
        return gcm ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv);
    }

    public int getKeyLengthBits() {
        return keyBits;
    }

    public int getBitsOfSecurity() {
        return securityBits;
    }

    /** Whether this Java allows the cipher with this key length (and has GCM for a GCM configuration). */
    public boolean isAllowed() {
        if (gcm && !Version.JAVA_17_API_AVAILABLE) {
            return false;
        }
        try {
            return Cipher.getMaxAllowedKeyLength(cipher) >= keyBits;
        } catch (Exception e) {
            return false;
        }
    }

    public String toString() {
        return name;
    }
}
