// Stand-in for the outside iaik library's iaik.security.dsa.DSAPublicKey; encoding hands on to the JDK.
package iaik.security.dsa;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPublicKeySpec;

/** A DSA public key from y and the domain parameters p, q, g. */
public class DSAPublicKey implements java.security.interfaces.DSAPublicKey {

    private final java.security.interfaces.DSAPublicKey key;

    public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g) {
        try {
            key = (java.security.interfaces.DSAPublicKey) KeyFactory.getInstance("DSA")
                .generatePublic(new DSAPublicKeySpec(y, p, q, g));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid DSA public key: " + e.getMessage(), e);
        }
    }

    @Override
    public BigInteger getY() {
        return key.getY();
    }

    @Override
    public DSAParams getParams() {
        return key.getParams();
    }

    @Override
    public String getAlgorithm() {
        return "DSA";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        return key.getEncoded();
    }
}
