/*
 * Holds an EC public point with its domain parameters and converts it to and from X.509
 * SubjectPublicKeyInfo bytes. Decoding reads only the uncompressed point from the key bit string
 * and pairs it with parameters the caller supplies. The static getEncoded chooses the
 * AlgorithmIdentifier parameters by EcParameterFormat: namedCurve hands back the key's own
 * encoding, explicit writes the full curve, and implicitCA writes NULL. In the last two cases
 * encodePoint writes the point. Equality and hashing look only at the point.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ECPoint;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;

/**
 * An EC public key: a point on the curve of its domain parameters. Its encoding is an X.509
 * SubjectPublicKeyInfo whose parameters follow an {@link EcParameterFormat}; with implicitCA they
 * are left out (NULL) and whoever decodes the key supplies them.
 */
public class EcPublicKey implements ECPublicKey {

    private static final long serialVersionUID = 1L;

    private final ECPoint w;
    private final ECParameterSpec params;

    public EcPublicKey(ECPoint w, ECParameterSpec params) {
        this.w = w;
        this.params = params;
    }

    /**
     * Decodes a SubjectPublicKeyInfo on the curve of the given domain parameters, whatever
     * parameters the encoding itself carries.
     */
    public EcPublicKey(byte[] encoded, ECParameterSpec params) throws InvalidKeyException {
        // Both a malformed structure and decodePoint's size or prefix check fail with runtime
        // exceptions, which are rewrapped here as InvalidKeyException.
        try {
            SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(encoded);
            this.w = decodePoint(spki.getPublicKeyData().getBytes(), params);
            this.params = params;
        } catch (RuntimeException e) {
            throw new InvalidKeyException("Invalid EC public key encoding: " + e.getMessage(), e);
        }
    }

    /** The SubjectPublicKeyInfo of the key, its parameters given in the format asked for. */
    public static byte[] getEncoded(ECPublicKey key, EcParameterFormat format) throws InvalidKeyException {
        // The key's own encoding is returned unchanged, with no re-encoding of the point.
        if (format == EcParameterFormat.namedCurve) {
            return key.getEncoded();
        }
        try {
            ASN1Encodable params = DERNull.INSTANCE;
            if (format == EcParameterFormat.explicit) {
                // EC5Util turns the JCA spec into BouncyCastle's form so that the generator is
                // written uncompressed (false) along with order, cofactor and seed.
                org.bouncycastle.jce.spec.ECParameterSpec spec = EC5Util.convertSpec(key.getParams());
                params = new X962Parameters(new X9ECParameters(spec.getCurve(), new X9ECPoint(spec.getG(), false), spec.getN(), spec.getH(), spec.getSeed()));
            }
            AlgorithmIdentifier alg = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, params);
            return new SubjectPublicKeyInfo(alg, encodePoint(key.getW(), key.getParams())).getEncoded("DER");
        } catch (IOException e) {
            throw new InvalidKeyException("Unable to encode the EC public key: " + e.getMessage(), e);
        }
    }

    private static byte[] encodePoint(ECPoint point, ECParameterSpec params) {
        // Each coordinate takes the field size in bytes, rounded up: P-256 gives 32, so the point
        // is 65 bytes; P-521 gives 66, so it is 133 bytes.
        int size = (params.getCurve().getField().getFieldSize() + 7) / 8;
        byte[] out = new byte[1 + 2 * size];
        out[0] = 0x04;
        copy(point.getAffineX(), out, 1, size);
        copy(point.getAffineY(), out, 1 + size, size);
        return out;
    }

    private static void copy(BigInteger value, byte[] out, int offset, int size) {
        byte[] bytes = value.toByteArray();
        // toByteArray is two's complement, so a 32-byte coordinate with its top bit set comes out
        // as 33 bytes with a leading 0x00, which skip drops. Shorter values are right-aligned, for
        // example 0x01 lands at offset + 31, and the zero-filled array supplies the leading zeros.
        int skip = bytes.length > size ? bytes.length - size : 0;
        System.arraycopy(bytes, skip, out, offset + size - (bytes.length - skip), bytes.length - skip);
    }

    private static ECPoint decodePoint(byte[] data, ECParameterSpec params) {
        int size = (params.getCurve().getField().getFieldSize() + 7) / 8;
        if (data.length != 1 + 2 * size || data[0] != 0x04) {
            throw new IllegalArgumentException("only uncompressed points of the curve's size are supported");
        }
        // The signum 1 reads each coordinate as unsigned, so a high first byte does not make it
        // negative.
        return new ECPoint(new BigInteger(1, Arrays.copyOfRange(data, 1, 1 + size)),
                new BigInteger(1, Arrays.copyOfRange(data, 1 + size, data.length)));
    }

    public ECPoint getW() {
        return w;
    }

    public ECParameterSpec getParams() {
        return params;
    }

    public String getAlgorithm() {
        return "EC";
    }

    public String getFormat() {
        return "X.509";
    }

    /** The SubjectPublicKeyInfo with the curve's parameters, as the JCA encodes it. */
    public byte[] getEncoded() {
        try {
            // Re-encodes the key through the JDK key factory, so the parameters come out in
            // whatever form that factory picks. Any failure returns null.
            return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, params)).getEncoded();
        } catch (Exception e) {
            return null;
        }
    }

    public boolean equals(Object o) {
        // Only the points are compared, so keys on different curves with equal coordinates count
        // as equal. hashCode follows the same rule.
        return o instanceof ECPublicKey && w.equals(((ECPublicKey) o).getW());
    }

    public int hashCode() {
        return w.hashCode();
    }
}
