package com.solrator.toolkit.util;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.policies.ClientSettings;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * The connection to the CA (the Security Manager) over TCP, carrying PKIX-CMP messages in the
 * framing of the TCP-based management protocol: a four-byte big-endian length (of what follows),
 * one message type/flag byte, then the DER message. A transaction writes framed messages to
 * {@link #getOutputStream()} and reads the CA's replies with {@link #readPKIXCMPResponse(boolean)}.
 * HttpManagerClient and HttpsManagerClient carry the same messages through the HTTP relay.
 * The address "https://..." or "http://..." given to {@link #getInstance} selects those.
 */
public class ManagerTransport {

    private static final TraceLog LOG = TraceLogFactory.getInstance().getTraceLogInstance(
            "com.solrator.toolkit.util.ManagerTransport", "ManagerTransport");

    /** The frame type of a negative polling response. */
    static final int NEG_POLL_REP = 3;

    /** The largest frame accepted from the CA. */
    private static final int MAX_FRAME = 16 * 1024 * 1024;

    /** The stream the CA's replies are read from. */
    protected InputStream in;

    /** The stream messages to the CA are written to. */
    protected OutputStream out;

    /** The name of the host the messages are meant for (resolved by {@link #DNSLookup()}). */
    protected String recipientAddress;

    private String host;

    private int port;

    private Socket socket;

    private X509Certificate[] clientCredentials;

    private X509Certificate[] trustRoots;

    /** For the HTTP transports, which keep their own address. */
    protected ManagerTransport() {
    }

    /**
     * @param host the host name or IP address of the CA.
     * @param port its PKIX-CMP port.
     */
    public ManagerTransport(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * A transport for an address: an HttpsManagerClient for "https://" URLs, an HttpManagerClient
     * for "http://" URLs, a TCP transport otherwise. A logged-in user's signing certificate, CA
     * certificate and key become the client credentials.
     *
     * @param address the address (String).
     * @param port the port (Integer).
     * @param user the user, or null.
     */
    public static ManagerTransport getInstance(Object address, Object port, User user) throws IOException {
        String a = String.valueOf(address);
        int p = ((Number) port).intValue();
        ManagerTransport t;
        if (a.regionMatches(true, 0, "https://", 0, 8)) {
            t = relay("com.solrator.toolkit.util.HttpsManagerClient", a, p);
        } else if (a.regionMatches(true, 0, "http://", 0, 7)) {
            t = relay("com.solrator.toolkit.util.HttpManagerClient", a, p);
        } else {
            t = new ManagerTransport(a, p);
        }
        if (user != null && user.isLoggedIn()) {
            try {
                t.setClientCredentials(user.getVerificationCertificate(), user.getCaCertificate(), user.getSigningKey());
            } catch (Exception e) {
                LOG.trace("ManagerTransport: the user's credentials could not be set", e);
            }
        }
        return t;
    }

    // The relay clients are loaded by name, so the TCP transport does not need the SSL layer.
    private static ManagerTransport relay(String className, String address, int port) throws IOException {
        try {
            return (ManagerTransport) Class.forName(className).getConstructor(new Class[]{String.class, int.class})
                    .newInstance(new Object[]{address, Integer.valueOf(port)});
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new IOException("The transport for " + address + " could not be made: " + e.getCause(), e.getCause());
        } catch (Exception e) {
            throw new IOException("The transport for " + address + " could not be made: " + e, e);
        }
    }

    /** Checks that the recipient address resolves. */
    public void DNSLookup() throws UnknownHostException {
        if (recipientAddress != null) {
            InetAddress.getByName(recipientAddress);
        }
    }

    /** @return true if a connection with the CA can be opened. */
    public boolean isAvailable() {
        try {
            connect().close();
            return true;
        } catch (IOException e) {
            LOG.trace("ManagerTransport: the CA at " + host + ":" + port + " cannot be reached: " + e.getMessage());
            return false;
        }
    }

    private Socket connect() throws IOException {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), getSoTimeout());
        s.setSoTimeout(getSoTimeout());
        s.setSoLinger(getSoLinger() >= 0, Math.max(getSoLinger(), 0));
        return s;
    }

    /** Opens a new connection with the CA, closing the previous one; a failure leaves none open. */
    public void beginNewSession() {
        endSession();
        try {
            socket = connect();
            in = new DataInputStream(socket.getInputStream());
            out = new BufferedOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            LOG.trace("ManagerTransport: beginNewSession() - could not connect to " + host + ":" + port, e);
        }
    }

    /** Closes the connection with the CA. */
    public void endSession() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                LOG.trace("ManagerTransport: endSession() - " + e.getMessage());
            }
        }
        socket = null;
        in = null;
        out = null;
    }

    /** @return the stream framed messages are written to; null while no session is open. */
    public OutputStream getOutputStream() {
        return out;
    }

    /**
     * Sends bytes (framed messages) to the CA as they were received from a client of the relay,
     * opening a session when none is open.
     */
    public void dataReady(byte[] data) throws IOException {
        if (socket == null) {
            beginNewSession();
        }
        if (out == null) {
            throw new IOException("The connection with the CA at " + host + ":" + port + " is not open");
        }
        out.write(data);
        out.flush();
    }

    /**
     * Sends what was written to the output stream and, when a reply is expected, reads it.
     *
     * @param isReadReply false if the CA does not answer this message.
     * @return the DER message of the reply, or null when none was expected.
     * @exception GeneralSecurityException when the reply cannot be read or is not a framed message.
     */
    public byte[] readPKIXCMPResponse(boolean isReadReply) throws GeneralSecurityException {
        try {
            if (out == null) {
                throw new IOException("The connection with the CA is not open");
            }
            out.flush();
            if (!isReadReply) {
                return null;
            }
            return readFrame(-1);
        } catch (IOException e) {
            throw new GeneralSecurityException("The reply of the CA could not be read: " + e.getMessage(), e);
        }
    }

    /**
     * Sends what was written to the output stream (the confirmation) and reads the CA's negative
     * polling response.
     */
    public void readNegPollRep() throws IOException {
        if (out == null) {
            throw new IOException("The connection with the CA is not open");
        }
        out.flush();
        readFrame(NEG_POLL_REP);
    }

    // Reads one frame; a type other than the expected one (when >= 0) is an error.
    private byte[] readFrame(int expectedType) throws IOException {
        DataInputStream din = (DataInputStream) in;
        int length = din.readInt();
        if (length < 1 || length > MAX_FRAME) {
            throw new IOException("Invalid frame length " + length + " from the CA");
        }
        int type = din.readUnsignedByte();
        if (expectedType >= 0 && type != expectedType) {
            throw new IOException("The CA answered with a message of type " + type + " instead of " + expectedType);
        }
        byte[] message = new byte[length - 1];
        din.readFully(message);
        return message;
    }

    /** @return the address of the CA. */
    public String getAddress() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /** The read and connect timeout in milliseconds: the system property com.solrator.toolkit.util.ManagerTransport.timeout, 60000 by default. */
    public int getSoTimeout() {
        return Integer.getInteger("com.solrator.toolkit.util.ManagerTransport.timeout", 60000).intValue();
    }

    /** The linger time in seconds, negative for none: the system property com.solrator.toolkit.util.ManagerTransport.linger, -1 by default. */
    public int getSoLinger() {
        return Integer.getInteger("com.solrator.toolkit.util.ManagerTransport.linger", -1).intValue();
    }

    /** Sets the certificate, its CA certificate and key the client authenticates with. */
    public void setClientCredentials(X509Certificate cert, X509Certificate caCert, PrivateKey key) {
        setClientCredentials(new X509Certificate[]{cert, caCert}, key);
    }

    public void setClientCredentials(X509Certificate[] chain, PrivateKey key) {
        this.clientCredentials = chain;
    }

    /** @return the client's certificate chain, or null when none was set. */
    public X509Certificate[] getClientCredentials() {
        return clientCredentials;
    }

    /** Sets the trusted certificates the CA's certificates are validated against. */
    public void setTrustRoots(X509Certificate[] roots, LdapDirectory directory, ClientSettings settings)
            throws CertificateException, CertificationRootException {
        this.trustRoots = roots;
    }

    public X509Certificate[] getTrustRoots() {
        return trustRoots;
    }
}
