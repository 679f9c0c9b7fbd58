// Stand-in for the outside iaik library's iaik.pkcs.pkcs8.PrivateKeyInfo; key decoding hands on to BouncyCastle.
package iaik.pkcs.pkcs8;

import java.security.InvalidKeyException;
import java.security.PrivateKey;

import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/** PKCS#8 private keys. */
public final class PrivateKeyInfo {

    private PrivateKeyInfo() {
    }

    /** The private key of a PKCS#8 PrivateKeyInfo encoding, of whatever algorithm it names. */
    public static PrivateKey getPrivateKey(byte[] pkcs8) throws InvalidKeyException {
        try {
            return new JcaPEMKeyConverter().getPrivateKey(org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(pkcs8));
        } catch (Exception e) {
            throw new InvalidKeyException("Invalid PKCS#8 private key: " + e.getMessage(), e);
        }
    }
}
