// Stand-in for the outside iaik library's iaik.security.ssl.KeyExchangeMessage: the server_key_exchange message.
package iaik.security.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;

/**
 * The server's key exchange parameters, signed over both hello randoms with the server's key (unsigned for
 * anonymous suites). {@link #prepare} makes the temporary key and the parameters.
 */
public abstract class KeyExchangeMessage extends HandshakeMessage {

    final CipherSuite cipherSuite;
    final byte[] clientRandom;
    final byte[] serverRandom;
    final SSLTransport transport;
    byte[] params;
    PrivateKey signingKey;
    PrivateKey temporaryKey;

    KeyExchangeMessage(Object cipherSuite, Object clientRandom, Object serverRandom, Object transport) {
        this.cipherSuite = (CipherSuite) cipherSuite;
        this.clientRandom = (byte[]) clientRandom;
        this.serverRandom = (byte[]) serverRandom;
        this.transport = (SSLTransport) transport;
    }

    /** Makes the temporary key and the parameters from the server context. */
    public abstract void prepare(SSLServerContext context) throws IOException;

    /** The private half of the temporary key. */
    public Object getPrivateKey() {
        return temporaryKey;
    }

    @Override
    int getType() {
        return 12;
    }

    @Override
    byte[] getBody(int version) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(params, 0, params.length);
        if (signingKey != null) {
            byte[] signed = CipherState.concat(CipherState.concat(clientRandom, serverRandom), params);
            putSignature(out, signingKey, signed, version);
        }
        return out.toByteArray();
    }
}
