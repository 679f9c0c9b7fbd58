// Stand-in for the outside iaik library's iaik.security.rsa.RSAPublicKey; encoding hands on to the JDK.
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/** An RSA public key, from modulus and exponent or from its X.509 SubjectPublicKeyInfo encoding. */
public class RSAPublicKey implements java.security.interfaces.RSAPublicKey {

    private final java.security.interfaces.RSAPublicKey key;

    public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
        try {
            key = (java.security.interfaces.RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid RSA public key: " + e.getMessage(), e);
        }
    }

    public RSAPublicKey(byte[] encoded) throws InvalidKeyException {
        try {
            key = (java.security.interfaces.RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception e) {
            throw new InvalidKeyException("Invalid RSA public key: " + e.getMessage(), e);
        }
    }

    @Override
    public BigInteger getModulus() {
        return key.getModulus();
    }

    @Override
    public BigInteger getPublicExponent() {
        return key.getPublicExponent();
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        return key.getEncoded();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof java.security.interfaces.RSAPublicKey
            && ((java.security.interfaces.RSAPublicKey) o).getModulus().equals(getModulus())
            && ((java.security.interfaces.RSAPublicKey) o).getPublicExponent().equals(getPublicExponent());
    }

    @Override
    public int hashCode() {
        return getModulus().hashCode();
    }
}
