// Stand-in for the outside iaik library's RSA server key exchange: a temporary RSA key, signed.
package iaik.security.ssl;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

/** server_key_exchange with a temporary RSA key (512 bits for export suites), signed with the server's RSA key. */
public class RsaKeyExchange extends KeyExchangeMessage {

    public RsaKeyExchange(Object cipherSuite, Object clientRandom, Object serverRandom, Object transport) {
        super(cipherSuite, clientRandom, serverRandom, transport);
    }

    @Override
    public void prepare(SSLServerContext context) {
        boolean export = cipherSuite.getKeyExchangeAlgorithm().contains("EXPORT");
        KeyPair pair = (KeyPair) context.getTemporaryKeyPair(transport, export ? 0 : 1);
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putOpaque(out, unsigned(pub.getModulus()), 2);
        putOpaque(out, unsigned(pub.getPublicExponent()), 2);
        params = out.toByteArray();
        temporaryKey = pair.getPrivate();
        signingKey = context.getPrivateKey(1);
    }
}
