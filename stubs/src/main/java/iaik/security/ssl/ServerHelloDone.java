// Stand-in for the outside iaik library's iaik.security.ssl.ServerHelloDone: the server_hello_done message.
package iaik.security.ssl;

/** The end of the server's hello messages; it has no body. */
public class ServerHelloDone extends HandshakeMessage {

    @Override
    int getType() {
        return 14;
    }

    @Override
    byte[] getBody(int version) {
        return new byte[0];
    }
}
