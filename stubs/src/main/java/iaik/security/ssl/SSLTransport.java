// Stand-in for the outside iaik library's iaik.security.ssl.SSLTransport: one SSL connection over a socket's
// streams, with its record layer, handshake and application data streams.
package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.X509Certificate;

/**
 * One connection. On the server side the handshake is the project's {@code iaik.security.ssl.ServerHandshake}
 * (loaded by name, as this layer is built before it); it runs before the first application data. The transport also
 * keeps what the handshake reports: the client's suites, the certificates exchanged, and debug lines.
 */
public class SSLTransport {

    final SSLContext context;
    final boolean server;
    final RecordOutput output;
    final RecordInput input;
    private final AutoCloseable socket;
    private Handshake handshake;
    private boolean established;
    private IOException failure;
    java.io.PrintStream debugStream;

    CipherSuiteList clientCipherSuites;
    CompressionMethod[] enabledCompressionMethods;
    X509Certificate[] localCertificates;
    X509Certificate[] peerCertificates;

    SSLTransport(InputStream in, OutputStream out, AutoCloseable socket, SSLContext context, boolean server) {
        this.context = context;
        this.server = server;
        this.socket = socket;
        this.output = new RecordOutput(out);
        this.input = new RecordInput(in, output);
        this.debugStream = context.debugStream;
    }

    void debug(String line) {
        if (debugStream != null) debugStream.println("ssl" + (server ? "-server" : "") + ": " + line);
    }

    /** Runs the handshake if it has not run; a failed handshake fails every later call the same way. */
    synchronized void startHandshake() throws IOException {
        if (established) return;
        if (failure != null) throw failure;
        try {
            if (!server) throw new SSLException("This transport runs the server side only");
            handshake = newServerHandshake();
            handshake.runHandshake();
            established = true;
            handshakeCompleted(handshake);
        } catch (IOException e) {
            failure = e;
            debug("Handshake failed: " + e);
            closeSocket();
            throw e;
        }
    }

    private Handshake newServerHandshake() throws IOException {
        try {
            Constructor<?> c = Class.forName("iaik.security.ssl.ServerHandshake").getDeclaredConstructor(SSLTransport.class);
            c.setAccessible(true);
            return (Handshake) c.newInstance(this);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
            throw new SSLException("Server handshake failed to start: " + e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new SSLException("No server handshake available: " + e);
        }
    }

    void handshakeCompleted(Handshake done) {
        if (!done.resumed && context.getSessionManager() != null) context.getSessionManager().cacheSession(done.session);
        debug("Handshake complete: " + done.session);
    }

    Session getSession() {
        return established ? handshake.session : null;
    }

    /** Reads application data; -1 once the peer has closed. A handshake from the client renegotiates. */
    int read(byte[] b, int off, int len) throws IOException {
        startHandshake();
        synchronized (input) {
            while (input.appData == null || input.appPos >= input.appData.length) {
                if (input.closed) return -1;
                int type;
                try {
                    type = input.readRecord();
                } catch (java.io.EOFException e) {
                    return -1;
                }
                if (type == 22) {
                    handshake.renegotiate(true);
                } else if (type != 23 && type != 21) {
                    output.sendAlert(2, 10);
                    throw new SSLException("Unexpected record of type " + type);
                }
            }
            int n = Math.min(len, input.appData.length - input.appPos);
            System.arraycopy(input.appData, input.appPos, b, off, n);
            input.appPos += n;
            return n;
        }
    }

    void write(byte[] b, int off, int len) throws IOException {
        startHandshake();
        synchronized (output) {
            output.write(b, off, len);
            output.flush(23);
        }
    }

    /** Sends close_notify (after a completed handshake) and closes the socket. */
    void close() {
        if (established) output.sendAlert(1, 0);
        closeSocket();
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (Exception e) {
            // already closed
        }
    }

    InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return SSLTransport.this.read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : SSLTransport.this.read(b, off, len);
            }

            @Override
            public int available() {
                return input.appData == null ? 0 : input.appData.length - input.appPos;
            }

            @Override
            public void close() {
                SSLTransport.this.close();
            }
        };
    }

    OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                SSLTransport.this.write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                SSLTransport.this.write(b, off, len);
            }

            @Override
            public void close() {
                SSLTransport.this.close();
            }
        };
    }
}
