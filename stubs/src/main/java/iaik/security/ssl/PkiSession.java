// Stand-in for the outside iaik library's RSA client key exchange: the premaster secret the client encrypted to
// the server's RSA key.
package iaik.security.ssl;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * client_key_exchange for RSA. A premaster secret that does not decrypt, or has the wrong length or version, is
 * replaced by a random one (so the handshake fails at the finished message, telling an attacker nothing).
 */
public class PkiSession {

    private final byte[] encrypted;
    private final byte[] fallback;
    private final int clientVersion;

    PkiSession(RecordInput in, SecureRandom random, byte[] fallback, int clientVersion) throws IOException {
        this.encrypted = in.readOpaque16();
        this.clientVersion = clientVersion;
        if (fallback == null) {
            fallback = new byte[48];
            random.nextBytes(fallback);
        }
        this.fallback = fallback.clone();
        this.fallback[0] = (byte) (clientVersion >> 8);
        this.fallback[1] = (byte) clientVersion;
    }

    public byte[] getPreMasterSecret(PrivateKey key) throws SSLException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
        } catch (Exception e) {
            throw new SSLException("Cannot decrypt the premaster secret: " + e);
        }
        byte[] secret;
        try {
            secret = cipher.doFinal(encrypted);
        } catch (Exception e) {
            return fallback;
        }
        if (secret.length != 48 || (((secret[0] & 0xff) << 8) | (secret[1] & 0xff)) != clientVersion) return fallback;
        return secret;
    }
}
