package com.solrator.toolkit.x509.policies;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * An asymmetric key type as policies name it: "RSA-2048", "DSA-2048", "EC-P256" (also "RSA2048",
 * "ECDSA-P384", "EC-secp256r1", ...), with its key size and strength in bits of security
 * (NIST SP 800-57). Key types are compared by strength.
 */
public final class EntrustAsymKeyType {

    private static final String[][] CURVES = {
        {"P256", "256", "secp256r1", "prime256v1", "P-256"},
        {"P384", "384", "secp384r1", "P-384"},
        {"P521", "521", "secp521r1", "P-521"},
    };

    private final String algorithm;

    private final int sizeBits;

    private final String curve;

    private EntrustAsymKeyType(String algorithm, int sizeBits, String curve) {
        this.algorithm = algorithm;
        this.sizeBits = sizeBits;
        this.curve = curve;
    }

    /**
     * The key type of a name.
     *
     * @return null for a null name.
     * @exception IllegalArgumentException when the name is not a key type.
     */
    public static EntrustAsymKeyType getInstance(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim().toUpperCase();
        String alg;
        if (n.startsWith("RSA") || n.startsWith("DSA")) {
            alg = n.substring(0, 3);
            try {
                int size = Integer.parseInt(n.substring(3).replace("-", "").trim());
                if (size > 0) {
                    return new EntrustAsymKeyType(alg, size, null);
                }
            } catch (NumberFormatException e) {
                // falls through to the exception below
            }
        } else {
            String c = n.startsWith("ECDSA") ? n.substring(5) : n.startsWith("EC") ? n.substring(2) : n;
            EntrustAsymKeyType t = curve(c.startsWith("-") ? c.substring(1) : c);
            if (t != null) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown asymmetric key type '" + name + "'");
    }

    private static EntrustAsymKeyType curve(String name) {
        for (int i = 0; i < CURVES.length; i++) {
            for (int j = 0; j < CURVES[i].length; j++) {
                if (CURVES[i][j].equalsIgnoreCase(name)) {
                    return new EntrustAsymKeyType("ECDSA", Integer.parseInt(CURVES[i][1]), CURVES[i][0]);
                }
            }
        }
        return null;
    }

    /** The key type of a public key. */
    public static EntrustAsymKeyType getInstance(PublicKey key) {
        return ofKey(key);
    }

    /** The key type of a private key. */
    public static EntrustAsymKeyType getInstance(PrivateKey key) {
        return ofKey(key);
    }

    private static EntrustAsymKeyType ofKey(Key key) {
        if (key instanceof RSAKey) {
            return new EntrustAsymKeyType("RSA", ((RSAKey) key).getModulus().bitLength(), null);
        }
        if (key instanceof DSAKey && ((DSAKey) key).getParams() != null) {
            return new EntrustAsymKeyType("DSA", ((DSAKey) key).getParams().getP().bitLength(), null);
        }
        if (key instanceof ECKey) {
            return getEcInstance(((ECKey) key).getParams());
        }
        throw new IllegalArgumentException("Unknown asymmetric key type of a " + (key == null ? null : key.getAlgorithm()) + " key");
    }

    /**
     * The EC key type of a curve, given by name (ECGenParameterSpec) or by parameters.
     *
     * @exception IllegalArgumentException when the curve is not one of P-256, P-384, P-521.
     */
    public static EntrustAsymKeyType getEcInstance(AlgorithmParameterSpec spec) {
        EntrustAsymKeyType t = null;
        if (spec instanceof ECGenParameterSpec) {
            t = curve(((ECGenParameterSpec) spec).getName());
        } else if (spec instanceof ECParameterSpec) {
            t = curve(Integer.toString(((ECParameterSpec) spec).getCurve().getField().getFieldSize()));
        }
        if (t == null) {
            throw new IllegalArgumentException("Unsupported EC domain parameters " + spec);
        }
        return t;
    }

    /** The key type name of a key, or a description when it has none; for traces. */
    public static String getAsymKeyTypeString(Key key) {
        try {
            return ofKey(key).getName();
        } catch (RuntimeException e) {
            return key == null ? "none" : key.getAlgorithm() + " (unknown size)";
        }
    }

    /** "RSA", "DSA" or "ECDSA", the name key pair generators know the algorithm by. */
    public String getKeyAlgorithm() {
        return algorithm;
    }

    public int getKeySizeBits() {
        return sizeBits;
    }

    /** The curve of an EC key type (for the key pair generator), null for other types. */
    public AlgorithmParameterSpec getKeyParams() {
        return curve == null ? null : new ECGenParameterSpec("secp" + sizeBits + "r1");
    }

    public String getName() {
        return curve != null ? "EC-" + curve : algorithm + "-" + sizeBits;
    }

    public boolean isEcKeyType() {
        return curve != null;
    }

    public boolean isRsaKeyType() {
        return "RSA".equals(algorithm);
    }

    /** Whether keys of this type can establish keys (RSA key transport, EC key agreement); DSA cannot. */
    public boolean supportsKeyEstablishment() {
        return !"DSA".equals(algorithm);
    }

    /** The strength in bits of security. */
    public int getBitsOfSecurity() {
        if (curve != null) {
            return sizeBits >= 512 ? 256 : sizeBits / 2;
        }
        if (sizeBits >= 15360) {
            return 256;
        }
        if (sizeBits >= 7680) {
            return 192;
        }
        if (sizeBits >= 3072) {
            return 128;
        }
        if (sizeBits >= 2048) {
            return 112;
        }
        return sizeBits >= 1024 ? 80 : sizeBits / 16;
    }

    /** Whether this type is stronger than another; every type is stronger than none (null). */
    public boolean isStrongerThan(EntrustAsymKeyType other) {
        return other == null || getBitsOfSecurity() > other.getBitsOfSecurity();
    }

    public boolean equals(Object o) {
        return o instanceof EntrustAsymKeyType && getName().equals(((EntrustAsymKeyType) o).getName());
    }

    public int hashCode() {
        return getName().hashCode();
    }

    public String toString() {
        return getName();
    }
}
