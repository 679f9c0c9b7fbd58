// Stand-in for the outside iaik library's iaik.security.ssl.SSLServerSocket: a server socket whose connections
// speak SSL/TLS with the server context's settings.
package iaik.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Accepts connections as {@link SSLSocket}s that run the server handshake on first use. Listens on 127.0.0.1. */
public class SSLServerSocket extends ServerSocket {

    private final SSLServerContext context;

    public SSLServerSocket(int port, SSLServerContext context) throws IOException {
        super(port, 50, InetAddress.getLoopbackAddress());
        this.context = context;
    }

    public SSLServerContext getContext() {
        return context;
    }

    @Override
    public Socket accept() throws IOException {
        SSLSocket socket = new SSLSocket();
        implAccept(socket);
        socket.attachServer(context);
        return socket;
    }
}
