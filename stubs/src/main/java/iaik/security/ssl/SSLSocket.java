// Stand-in for the outside iaik library's iaik.security.ssl.SSLSocket: an SSL/TLS socket. On the server side it
// runs this layer's record protocol and the project's server handshake; on the client side it hands the protocol on
// to JSSE, with the client context's credentials, cipher suites and chain verifier.
package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/** An SSL socket: accepted by {@link SSLServerSocket}, or connected to a server with a client context. */
public class SSLSocket extends Socket {

    private SSLTransport transport;
    private javax.net.ssl.SSLSocket client;

    SSLSocket() {
    }

    /** Connects to the server and runs the client handshake. */
    public SSLSocket(String host, int port, SSLClientContext context) throws IOException {
        this(new Socket(host, port), host, port, context);
    }

    /** Runs the client handshake over a socket already connected (directly or through a proxy tunnel). */
    SSLSocket(Socket plain, String host, int port, SSLClientContext context) throws IOException {
        try {
            client = (javax.net.ssl.SSLSocket) context.socketFactory(host).createSocket(plain, host, port, true);
            client.setEnabledProtocols(context.jsseProtocols());
            client.setEnabledCipherSuites(context.jsseCipherSuites());
            client.startHandshake();
        } catch (javax.net.ssl.SSLException e) {
            plain.close();
            throw new SSLException(e.getMessage());
        } catch (IOException e) {
            plain.close();
            throw e;
        }
    }

    void attachServer(SSLServerContext context) throws IOException {
        transport = new SSLTransport(super.getInputStream(), super.getOutputStream(), this::closePlain, context, true);
    }

    private void closePlain() throws IOException {
        super.close();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (client != null) return client.getInputStream();
        transport.startHandshake();
        return transport.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (client != null) return client.getOutputStream();
        transport.startHandshake();
        return transport.getOutputStream();
    }

    /** The cipher suite the handshake agreed on, or null before. */
    public CipherSuite getActiveCipherSuite() {
        if (client != null) return CipherSuite.byName(client.getSession().getCipherSuite());
        Session session = transport.getSession();
        return session == null ? null : session.getCipherSuite();
    }

    /** Sends the SSL layer's debug lines there (on a client, the session it agreed on). */
    public void setDebugStream(OutputStream out) {
        java.io.PrintStream print = out == null ? null : new java.io.PrintStream(out, true);
        if (transport != null) {
            transport.debugStream = print;
        } else if (client != null && print != null) {
            javax.net.ssl.SSLSession session = client.getSession();
            print.println("ssl: " + session.getProtocol() + " " + session.getCipherSuite() + " with " + session.getPeerHost());
        }
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        if (client != null) client.setSoTimeout(timeout);
        else super.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return client != null ? client.getSoTimeout() : super.getSoTimeout();
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException {
        if (client != null) client.setSoLinger(on, linger);
        else super.setSoLinger(on, linger);
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        if (client != null) client.setTcpNoDelay(on);
        else super.setTcpNoDelay(on);
    }

    @Override
    public InetAddress getInetAddress() {
        return client != null ? client.getInetAddress() : super.getInetAddress();
    }

    @Override
    public int getPort() {
        return client != null ? client.getPort() : super.getPort();
    }

    @Override
    public synchronized void close() throws IOException {
        if (client != null) client.close();
        else if (transport != null) transport.close();
        else super.close();
    }
}
