// Stand-in for the outside iaik library's iaik.security.dsa.DSAPrivateKey; decoding hands on to the JDK.
package iaik.security.dsa;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.interfaces.DSAParams;
import java.security.spec.PKCS8EncodedKeySpec;

/** A DSA private key from its PKCS#8 encoding. */
public class DSAPrivateKey implements java.security.interfaces.DSAPrivateKey {

    private final java.security.interfaces.DSAPrivateKey key;

    public DSAPrivateKey(byte[] pkcs8) throws InvalidKeyException {
        try {
            key = (java.security.interfaces.DSAPrivateKey) KeyFactory.getInstance("DSA")
                .generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } catch (Exception e) {
            throw new InvalidKeyException("Invalid DSA private key: " + e.getMessage(), e);
        }
    }

    @Override
    public BigInteger getX() {
        return key.getX();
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
        return "PKCS#8";
    }

    @Override
    public byte[] getEncoded() {
        return key.getEncoded();
    }
}
