// Stand-in for the outside iaik library's iaik.security.cipher.SecretKey: a raw secret key that can be wiped.
package iaik.security.cipher;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/** A secret key from its bytes and algorithm name; destroyCriticalData wipes the bytes. */
public class SecretKey implements javax.crypto.SecretKey {

    private final byte[] key;
    private final String algorithm;
    private boolean destroyed;

    public SecretKey(byte[] key, String algorithm) {
        this.key = new SecretKeySpec(key, algorithm).getEncoded();
        this.algorithm = algorithm;
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return key.clone();
    }

    /** Overwrites the key bytes with zeros. */
    public void destroyCriticalData() {
        Arrays.fill(key, (byte) 0);
        destroyed = true;
    }

    @Override
    public void destroy() {
        destroyCriticalData();
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }
}
