// Stand-in for the outside iaik library's ephemeral Diffie-Hellman server key exchange.
package iaik.security.ssl;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.interfaces.DHPublicKey;

/**
 * server_key_exchange for DHE and DH_anon: a fresh DH key (over the context's 2048-bit group) and its p, g, Ys,
 * signed with the server's RSA (DHE_RSA) or DSA (DHE_DSS) key; unsigned for DH_anon.
 */
public class DheKeyExchange extends KeyExchangeMessage {

    public DheKeyExchange(Object cipherSuite, Object clientRandom, Object serverRandom, Object transport) {
        super(cipherSuite, clientRandom, serverRandom, transport);
    }

    @Override
    public void prepare(SSLServerContext context) throws SSLException {
        KeyPair pair;
        try {
            DHPublicKey group = (DHPublicKey) ((KeyPair) context.getTemporaryKeyPair(transport, 3)).getPublic();
            KeyPairGenerator gen = KeyPairGenerator.getInstance("DH");
            gen.initialize(group.getParams(), context.getRandomGenerator());
            pair = gen.generateKeyPair();
        } catch (Exception e) {
            throw new SSLException("Cannot make a DH key: " + e);
        }
        DHPublicKey pub = (DHPublicKey) pair.getPublic();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putOpaque(out, unsigned(pub.getParams().getP()), 2);
        putOpaque(out, unsigned(pub.getParams().getG()), 2);
        putOpaque(out, unsigned(pub.getY()), 2);
        params = out.toByteArray();
        temporaryKey = pair.getPrivate();
        String kx = cipherSuite.getKeyExchangeAlgorithm();
        if (kx.startsWith("DHE_RSA")) {
            signingKey = context.getPrivateKey(1);
        } else if (kx.startsWith("DHE_DSS")) {
            signingKey = context.getPrivateKey(2);
        }
        if (signingKey != null && kx.startsWith("DHE_RSA") != "RSA".equals(signingKey.getAlgorithm())) {
            throw new SSLException("Server key does not fit " + kx);
        }
    }
}
