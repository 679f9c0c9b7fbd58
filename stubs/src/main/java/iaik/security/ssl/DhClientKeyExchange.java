// Stand-in for the outside iaik library's Diffie-Hellman client key exchange.
package iaik.security.ssl;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/** client_key_exchange for DH: the client's public value Yc (empty when its certificate holds it). */
public class DhClientKeyExchange {

    private BigInteger y;

    DhClientKeyExchange(RecordInput in) throws IOException {
        if (in.remaining() > 0) {
            byte[] yc = in.readOpaque16();
            if (yc.length > 0) y = new BigInteger(1, yc);
        }
    }

    public void setPublicValue(BigInteger y) {
        this.y = y;
    }

    /** The agreed secret, leading zero bytes stripped. */
    public byte[] getPreMasterSecret(PrivateKey key) throws SSLException {
        DHParameterSpec params = ((DHPrivateKey) key).getParams();
        if (y == null || y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(params.getP().subtract(BigInteger.ONE)) >= 0) {
            throw new SSLException("Invalid DH public value from the client");
        }
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("DH");
            agreement.init(key);
            agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(
                    new DHPublicKeySpec(y, params.getP(), params.getG())), true);
            byte[] secret = agreement.generateSecret();
            int zeros = 0;
            while (zeros < secret.length - 1 && secret[zeros] == 0) zeros++;
            return Arrays.copyOfRange(secret, zeros, secret.length);
        } catch (Exception e) {
            throw new SSLException("DH key agreement failed: " + e);
        }
    }
}
