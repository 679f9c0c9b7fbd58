// Stand-in for the outside iaik library's iaik.security.ssl.HelloRequest: the server's request to renegotiate.
package iaik.security.ssl;

/** Asks the client to start a new handshake; it has no body. */
public class HelloRequest extends HandshakeMessage {

    @Override
    int getType() {
        return 0;
    }

    @Override
    byte[] getBody(int version) {
        return new byte[0];
    }
}
