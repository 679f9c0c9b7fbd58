package com.solrator.toolkit.util;

import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.ssl.EntrustChainVerifier;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLSocket;
import iaik.security.ssl.Utils;
import iaik.utils.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Client transport that carries manager messages to a servlet over HTTPS. Each POST or GET opens
 * its own SSL socket and closes it after the reply headers are read, so session continuity rests
 * only on the cookies the servlet returns.
 */
public class HttpsManagerClient extends ManagerTransport {
    private static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.util.HttpsManagerClient", "HttpsManagerClient");
    private URL url = null;
    private int port;
    /**
     * Set only by beginNewSession; while false, postToManager throws IOException and readData
     * throws GeneralSecurityException.
     */
    private boolean connected = false;
    /**
     * Holds ready-made "Cookie: name=value" request lines without a trailing CRLF, one entry per
     * distinct string.
     */
    private Vector cookies = new Vector();
    /**
     * Set by a successful beginNewSession so that the next post sends request=BEGIN; every later
     * post sends CONTINUE.
     */
    private boolean beginPending = false;
    private String proxyHost = null;
    private int proxyPort;
    /**
     * Entries already end in CRLF, so the request writers add nothing after them.
     */
    private Vector extraHeaders = null;
    private Map proxyHeaders = new Hashtable();
    private SSLClientContext sslContext = null;
    private FileOutputStream sslDebugStream = null;
    private X509Certificate[] clientChain;
    private X509Certificate[] trustChain;
    public static final String REQUEST_BEGIN = "BEGIN";
    public static final String REQUEST_CONTINUE = "CONTINUE";
    public static final String RESPONSE_READ = "READ";
    public static final String RESPONSE_NOREAD = "NOREAD";
    public static final String PROTOCOL_PKIX4 = "PKIX4";
    public static final String PROTOCOL_PKIXCMP = "PKIXCMP";

    public HttpsManagerClient(final String address, final int port) throws MalformedURLException, UnknownHostException,
            IOException {
        this.initSession(address, port);
        this.sslContext = new SSLClientContext();
        // Only RSA cipher suites are enabled, and the server certificate name must match the host.
        this.sslContext.setEnabledCipherSuites(CipherSuite.CS_RSA);
        this.sslContext.getChainVerifier().setCheckServerName(true);
    }

    public HttpsManagerClient(final String address, final int port, final SSLClientContext sslContext)
            throws MalformedURLException, UnknownHostException, IOException {
        this.initSession(address, port);
        // Unlike the address-only constructor, no cipher-suite restriction or server-name check is
        // set here.
        this.sslContext = new SSLClientContext(sslContext);
    }

    public HttpsManagerClient(final String address, final int port, final String recipientAddress)
            throws MalformedURLException, UnknownHostException, IOException {
        this.initSessionForRecipient(address, port, recipientAddress);
        this.sslContext = new SSLClientContext();
        this.sslContext.setEnabledCipherSuites(CipherSuite.CS_RSA);
        this.sslContext.getChainVerifier().setCheckServerName(true);
    }

    public HttpsManagerClient(final String address, final int port, final String recipientAddress, final SSLClientContext sslContext)
            throws MalformedURLException, UnknownHostException, IOException {
        this.initSessionForRecipient(address, port, recipientAddress);
        this.sslContext = new SSLClientContext(sslContext);
    }

    private void initSession(final String address, final int port) throws MalformedURLException, UnknownHostException,
            IOException {
        traceLog.trace("Using HttpsManagerClient with toolkit Version: " + Version.getInfo());
        this.url = new URL(address);
        if (this.url.getPort() != -1) this.port = this.url.getPort();
        else this.port = port;
        this.out = new ByteArrayOutputStream(32768);
        this.proxyHost = System.getProperty("https.proxyHost");
        // The proxy port is read only when a proxy host is set, and defaults to 80; with no proxy
        // host it stays 0.
        if (this.proxyHost != null) this.proxyPort = Integer.getInteger("https.proxyPort", 80).intValue();
        // Opens and closes a test socket on the proxy, so construction fails with an IOException
        // if the proxy is unreachable.
        this.setWebProxy(this.proxyHost, this.proxyPort);
    }

    private void initSessionForRecipient(final String address, final int port, final String recipientAddress)
            throws MalformedURLException, UnknownHostException, IOException {
        this.url = new URL(address);
        if (this.url.getPort() != -1) this.port = this.url.getPort();
        else this.port = port;
        this.recipientAddress = recipientAddress;
        this.DNSLookup();
        this.out = new ByteArrayOutputStream(32768);
        this.proxyHost = System.getProperty("https.proxyHost");
        if (this.proxyHost != null) this.proxyPort = Integer.getInteger("https.proxyPort", 80).intValue();
        this.setWebProxy(this.proxyHost, this.proxyPort);
    }

    @Override
    public void beginNewSession() {
        // Only probes reachability: the socket is closed at once, and later requests open their
        // own sockets through openSocket.
        SSLSocket ssl;
        this.connected = false;
        try {
            // check proxy settings, to see if we should try to connect through a proxy
            if (this.proxyHost == null) ssl = new SSLSocket(this.url.getHost(), this.port, this.sslContext);
            else ssl = new SSLSocket(this.proxyHost, this.proxyPort, this.sslContext);
            ssl.close();
            this.connected = true;
        } catch (final IOException ioex) {
            traceLog.trace("beginNewSession() - Exception thrown when trying to create socket! IP/port may be invalid: "
                    + ioex.getMessage());
            // On failure connected stays false and beginPending is left unchanged, so later posts
            // and reads fail fast.
            return;
        }
        this.beginPending = true;
    }

    /** The relay is available when an SSL connection to it (or to the proxy) opens; it is closed at once. */
    @Override
    public boolean isAvailable() {
        try {
            if (this.proxyHost == null) new SSLSocket(this.url.getHost(), this.port, this.sslContext).close();
            else new SSLSocket(this.proxyHost, this.proxyPort, this.sslContext).close();
            return true;
        } catch (final IOException ioex) {
            traceLog.trace("isAvailable() - the relay cannot be reached: " + ioex.getMessage());
            return false;
        }
    }

    @Override
    public void endSession() {
        try {
            String body;
            this.out.flush();
            // The buffer is reset before posting, so its bytes are dropped even when the post
            // fails.
            final byte[] outBytes = ((ByteArrayOutputStream) this.out).toByteArray();
            ((ByteArrayOutputStream) this.out).reset();
            body = new PEMString(Util.toASCIIString(Util.Base64Encode(outBytes))).getPemString();
            final StringBuffer urlParamsBuf = new StringBuffer("?");
            urlParamsBuf.append("request=ENDSESSION");
            urlParamsBuf.append("&response=NOREAD");
            urlParamsBuf.append("&protocol=PKIXCMP");
            final String urlParams = new String(urlParamsBuf);
            // The connected flag is not checked here; any IOException is only logged.
            this.postToServlet(body, urlParams);
            traceLog.trace("SENT ENDSESSION TO MANAGER PROXY SERVLET");
        } catch (final IOException ioex) {
            traceLog.trace("endSession() - IOException in endSession", ioex);
        }
    }

    @Override
    public void setClientCredentials(final X509Certificate aCert, final X509Certificate aCACert, final PrivateKey issuerKey) {
        // The order is leaf first, then CA; the last element becomes the trust anchor below.
        this.setClientCredentials(new X509Certificate[]{aCert, aCACert}, issuerKey);
    }

    @Override
    public void setClientCredentials(final X509Certificate[] aChain, final PrivateKey issuerKey) {
        try {
            // Cleared first so that only the chain given here is offered to the server.
            this.sslContext.clearClientCredentials();
            final iaik.x509.X509Certificate[] anIAIKChain = Util.convertCertificateChain(aChain);
            this.clientChain = anIAIKChain;
            this.sslContext.addClientCredentials(anIAIKChain, issuerKey);
            // if chainverifier not instantiated, give it root of client's
            // chain as trust anchor.
            if (this.sslContext.getChainVerifier() == null
                    || this.sslContext.getChainVerifier().getClass().getName().equalsIgnoreCase("iaik.security.ssl.ChainVerifier"))
                this.setTrustRoots(new X509Certificate[]{anIAIKChain[anIAIKChain.length - 1]}, null, null);
        } catch (final Exception ex) {
            traceLog.trace("setClientCredentials() - exception occured while clearing client credentials: " + ex.getMessage());
            throw new IllegalStateException("setClientCredentials() - client credentials could not be set: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void setTrustRoots(final X509Certificate[] aChain, final LdapDirectory ldap, final ClientSettings cliSet)
            throws CertificateException, CertificationRootException {
        final iaik.x509.X509Certificate[] anIAIKChain = Util.convertCertificateChain(aChain);

        final CertVerifier checker = new CertVerifier(anIAIKChain, ldap, cliSet);

        this.trustChain = anIAIKChain;

        // The last element of the array is the trust anchor, so an empty array throws
        // ArrayIndexOutOfBoundsException. Any verifier already set on the context is replaced.
        final EntrustChainVerifier aChainVerifier =
                new EntrustChainVerifier(checker, anIAIKChain[anIAIKChain.length - 1]);
        aChainVerifier.setCheckServerName(true);
        this.sslContext.setChainVerifier(aChainVerifier);
    }

    void postToManager(final byte[] outBytes, final boolean waitForResponse) throws IOException {
        // if debug level, then write all data sending to Server to a
        // file
        if (traceLog.isBasicTraceEnabled()) {
            // The debug file is overwritten on every post, and it is written before the connected
            // check.
            final FileOutputStream debugFile = new FileOutputStream("dataToAuthorityOverTunnel.dat");
            debugFile.write(outBytes);
            debugFile.flush();
            debugFile.close();
            traceLog.trace("postToManager() - Wrote " + outBytes.length + " bytes to debug file 'dataToAuthorityOverTunnel.dat'");
        }
        if (!this.connected) throw new IOException("postToManager() - Could not connect to " + this.url.toString());

        String body = null;
        body = new PEMString(Util.toASCIIString(Util.Base64Encode(outBytes))).getPemString();

        try {
            traceLog.trace("postToManager() - SENDING " + outBytes.length + " binary bytes to servlet");
            traceLog.trace("postToManager() - Base64 encoded " + body.length() + " bytes");
            final StringBuffer urlParamsBuf = new StringBuffer("?");
            // Cleared only after postToServlet returns. That method throws on any IOException.
            if (this.beginPending) urlParamsBuf.append("request=" + REQUEST_BEGIN);
            else urlParamsBuf.append("request=" + REQUEST_CONTINUE);
            if (waitForResponse) urlParamsBuf.append("&response=" + RESPONSE_READ);
            else urlParamsBuf.append("&response=" + RESPONSE_NOREAD);
            urlParamsBuf.append("&protocol=" + PROTOCOL_PKIXCMP);
            final String urlParams = new String(urlParamsBuf);
            this.postToServlet(body, urlParams);
            this.beginPending = false;
        } catch (final IOException ioex) {
            traceLog.trace("postToManager() - Could not POST data to servlet", ioex);
            throw ioex;
        }
    }

    byte[] readData() throws GeneralSecurityException {
        if (!this.connected)
            throw new GeneralSecurityException("Could not connect to " + this.url.toString());
        byte[] responseBytes = null;
        try {
            // An IOException from the GET is logged, and null is returned in its place.
            responseBytes = this.fetchReply();
        } catch (final IOException ioex) {
            traceLog.trace("readData() - HttpsManagerClient.readData() exception", ioex);
        }
        return responseBytes;
    }

    private void postToServlet(final String body, final String urlParams) throws IOException {
        SSLSocket ssl = null;
        try {
            ssl = this.openSocket();
            final DataOutputStream out =
                    new DataOutputStream(new BufferedOutputStream(ssl.getOutputStream(), 100000));
            out.writeBytes("POST ");
            out.writeBytes(this.url.getFile());
            out.writeBytes(urlParams + " HTTP/1.0\r\n");
            out.writeBytes("Content-Type: text/plain\r\n");
            out.writeBytes("Content-Length: " + body.length() + "\r\n");
            out.writeBytes("Host: " + this.url.getHost() + ":" + this.port + "\r\n");
            out.writeBytes("Accept: text/plain, text/html, text/*\r\n");
            if (this.extraHeaders != null) for (int i = 0; i < this.extraHeaders.size(); i++)
                out.writeBytes((String) this.extraHeaders.elementAt(i));
            // Cookie entries carry no line end, so CRLF is appended here.
            if (!this.cookies.isEmpty()) for (int i = 0; i < this.cookies.size(); i++)
                out.writeBytes(((String) this.cookies.elementAt(i)) + "\r\n");
            out.writeBytes("\r\n");
            out.writeBytes(body);
            out.flush();
            traceLog.trace("--- BEGIN REPLY FROM SERVLET ---");
            final BufferedReader in = new BufferedReader(new InputStreamReader(ssl.getInputStream()));
            String newLine = null;
            // Reads only up to the blank line that ends the response headers; any response body is
            // not read.
            do {
                newLine = in.readLine();
                traceLog.trace(newLine);
                if (newLine == null) throw new IOException("post():  No data read from servlet");
                else if (newLine.startsWith("Set-Cookie")) {
                    int end = newLine.indexOf(";");
                    if (end == -1) end = newLine.length();
                    // turns "Set-Cookie: ..." into a "Cookie: ..." request header
                    final String cookie = newLine.substring(4, end);
                    traceLog.trace("COOKIE = " + cookie);
                    // The same cookie string is never stored twice.
                    if (!this.cookies.contains(cookie)) this.cookies.addElement(cookie);
                }
            } while (newLine.length() != 0 && newLine != null);
            traceLog.trace("--- END OF REPLY FROM SERVLET ---");
        } catch (final SocketException sex) {
            if (!sex.getMessage().toLowerCase().endsWith("closed")) traceLog.trace("post() - Socket exception", sex);
            else traceLog.trace("post() - Servlet closed the socket.");
            this.closeQuietly(ssl);
            throw sex;
        } catch (final IOException ioex) {
            traceLog.trace("post() - IOException communicating with servlet", ioex);
            this.closeQuietly(ssl);
            throw ioex;
        }
        try {
            if (ssl == null)
                throw new IOException("post() - Socket could not be closed because it was null!");
            ssl.close();
        } catch (final IOException ioexClose) {
            traceLog.trace("post() - Exception closing socket", ioexClose);
            if (ssl == null)
                throw new IOException("post() - Socket is null: " + ioexClose.getMessage());
        }
    }

    /**
     * Fetches the queued reply with GET ?request=REPLY. The body must be a single Base64 line
     * right after the blank line that ends the headers.
     */
    private byte[] fetchReply() throws IOException, GeneralSecurityException {
        byte[] responseBytes = null;

        SSLSocket ssl = null;
        try {
            ssl = this.openSocket();
            final PrintWriter pw = new PrintWriter(ssl.getOutputStream(), false);
            pw.print("GET ");
            pw.print(this.url.getFile());
            pw.print("?request=REPLY HTTP/1.0\r\n");
            pw.print("Host: " + this.url.getHost() + ":" + this.port + "\r\n");
            pw.print("Accept: text/plain, text/html, text/*\r\n");
            if (this.extraHeaders != null) for (int i = 0; i < this.extraHeaders.size(); i++)
                pw.print((String) this.extraHeaders.elementAt(i));
            if (!this.cookies.isEmpty()) for (int i = 0; i < this.cookies.size(); i++)
                pw.print(((String) this.cookies.elementAt(i)) + "\r\n");
            pw.print("\r\n");
            pw.flush();
            if (traceLog.isBasicTraceEnabled()) {
                traceLog.trace("SENT GET TO MANAGER PROXY SERVLET");
                traceLog.trace("--- BEGIN CONTENTS OF GET REQUEST ---");
                traceLog.trace("GET ");
                traceLog.trace(this.url.getFile());
                traceLog.trace("?request=REPLY HTTP/1.0\r\n");
                traceLog.trace("Host: " + this.url.getHost() + ":" + this.port + "\r\n");
                traceLog.trace("Accept: text/plain, text/html, text/*\r\n");
                if (this.extraHeaders != null) for (int i = 0; i < this.extraHeaders.size(); i++)
                    traceLog.trace("readManagerTransportMessage() - " + ((String) this.extraHeaders.elementAt(i)).trim());
                if (!this.cookies.isEmpty()) for (int i = 0; i < this.cookies.size(); i++)
                    traceLog.trace("readManagerTransportMessage() - " + ((String) this.cookies.elementAt(i)));
                traceLog.trace("--- END CONTENTS OF GET REQUEST ---");
                traceLog.trace("--- START OF REPLY FROM MANAGER PROXY SERVLET ---");
            }
            final BufferedReader in = new BufferedReader(new InputStreamReader(ssl.getInputStream()));
            String newLine = null;
            newLine = in.readLine();
            if (newLine == null)
                throw new IOException("readManagerTransportMessage():  No data read from servlet");
            traceLog.trace(newLine);
            // A status line containing "No Content" returns null without reading the headers.
            if (newLine.indexOf("No Content") == -1) do {
                newLine = in.readLine();
                if (newLine == null) throw new IOException("readManagerTransportMessage():  No data read from servlet");
                traceLog.trace(newLine);
                if (newLine.length() == 0) {
                    // the line after the headers carries the Base64 encoded body
                    newLine = in.readLine();
                    traceLog.trace(newLine);
                    // If the stream ends right after the headers, null is returned. Only the first
                    // body line is decoded.
                    if (newLine != null)
                        responseBytes = Util.Base64Decode(Util.toASCIIBytes(newLine));
                    break;
                }
            } while (newLine != null);
            traceLog.trace("--- END OF REPLY FROM MANAGER PROXY SERVLET ---");
        } catch (final SocketException sex) {
            if (!sex.getMessage().toLowerCase().endsWith("closed"))
                traceLog.trace("readManagerTransportMessage() - Socket exception", sex);
            else traceLog.trace("readManagerTransportMessage() - Servlet closed the socket.");
            this.closeQuietly(ssl);
            throw sex;
        } catch (final IOException ioex) {
            traceLog.trace("readManagerTransportMessage() - IOException communicating with servlet", ioex);
            this.closeQuietly(ssl);
            throw ioex;
        }
        // Reached only when no exception was thrown; on the exception paths the socket is closed
        // in the catch blocks.
        try {
            if (ssl == null)
                throw new IOException("readManagerTransportMessage() - Socket could not be closed because it was null!");
            ssl.close();
        } catch (final IOException ioexClose) {
            traceLog.trace("readManagerTransportMessage() - Exception closing socket", ioexClose);
        }
        return responseBytes;
    }

    private void closeQuietly(final SSLSocket ssl) {
        if (ssl == null) return;
        try {
            ssl.close();
        } catch (final IOException ioexClose) {
            traceLog.trace("closeQuietly() - Exception closing socket", ioexClose);
        }
    }

    private SSLSocket openSocket() throws IOException {
        SSLSocket ssl = null;
        if (this.proxyHost == null) ssl =
                Utils.proxyConnect(this.url.getHost(), this.port, this.sslContext, this.proxyHeaders);
        else {
            final InetAddress proxyIP = InetAddress.getByName(this.proxyHost);
            // A proxy host is resolved on every socket opened, so DNS errors surface as
            // IOException at request time.
            ssl = Utils.proxyConnect(this.url.getHost(), this.port, this.sslContext, proxyIP, this.proxyPort,
                    this.proxyHeaders);
        }

        if (traceLog.isBasicTraceEnabled()) {
            if (this.sslDebugStream != null) this.sslDebugStream.close();
            this.sslDebugStream = new FileOutputStream("HttpsManagerClient_ssl.log", false);
            ssl.setDebugStream(this.sslDebugStream);
        }
        ssl.setSoTimeout(this.getSoTimeout());
        // A negative linger value turns linger off: -1 gives setSoLinger(false, 0), while 5 gives
        // setSoLinger(true, 5).
        ssl.setSoLinger(this.getSoLinger() >= 0, Math.max(this.getSoLinger(), 0));
        return ssl;
    }

    private byte[] readResponse(final boolean isReadReply) throws IOException, GeneralSecurityException {
        byte[] response = null;
        this.out.flush();
        final ByteArrayOutputStream buffer = (ByteArrayOutputStream) this.out;
        final byte[] outBytes = buffer.toByteArray();
        // If the post throws, the buffer is not reset, so the message stays queued.
        this.postToManager(outBytes, isReadReply);
        buffer.reset();
        if (isReadReply) {
            response = this.readData();
            if (response != null) {
                this.in = new ByteArrayInputStream(response);
                // The response is read only when a reply was requested; otherwise null is returned.
                traceLog.trace("readResponse() - Received " + response.length + " bytes from Authority");
            }
        }
        return response;
    }

    /** Sends the PKIXCMP message that has been written to the output
     stream, with the protocol parameter set to "PKIXCMP", and, when a reply
     is expected, reads the response from the Authority into the input stream.

     @param isReadReply <code>false</code> indicates not expecting response
     and this method must return immediately without retrieving any data from
     the Authority, otherwise it will block waiting for data to be sent from the Authority.
     @exception GeneralSecurityException The response received is invalid
     */
    @Override
    public byte[] readPKIXCMPResponse(final boolean isReadReply) throws GeneralSecurityException {
        byte[] resp = null;
        try {
            resp = this.readResponse(isReadReply);
        } catch (final IOException ioex) {
            traceLog.trace("readPKIXCMPResponse() - Exception thrown while reading PKIXCMPResponse: " + ioex.getMessage());
        }
        return resp;
    }

    /** Sends the negpollReq message that has been written to the output stream
     * to the Authority, asking for a reply.
     *
     * @exception IOException the message cannot be sent correctly
     */
    @Override
    public void readNegPollRep() throws IOException {
        // flushes the output stream (outbound) to byte array and
        // posts it, requesting a response
        this.out.flush();
        final ByteArrayOutputStream buffer = (ByteArrayOutputStream) this.out;
        final byte[] outBytes = buffer.toByteArray();
        // Posts with response=READ but issues no GET, so the reply is not read by this method.
        this.postToManager(outBytes, true);
        buffer.reset();
    }

    /** Sets the SSL web proxy host name and proxy port for HTTPS.
     *
     * setWebProxy(null, 0)   - clears the web proxy information.
     * setWebProxy(String proxyHostname, 8080)   - configures the
     * web proxy to the proxy host name.
     * When a proxy host name is given, a socket is opened on it and closed
     * again to verify the proxy exists.
     *
     * @param proxyHostname the host name or IP of the web proxy to use.
     * @param proxyPort     the port of the web proxy to use.
     * @exception UnknownHostException can't resolve DNS of the proxy.
     * @exception IOException can't open a socket on the proxy.
     */
    public void setWebProxy(final String proxyHostname, final int proxyPort) throws UnknownHostException, IOException {
        // Passing null keeps the given port but skips the connectivity test.
        this.proxyHost = proxyHostname;
        this.proxyPort = proxyPort;
        // check that we can connect to the proxy to
        // validate the proxy configuration
        if (proxyHostname != null) {
            // This is a plain TCP test of the proxy, not an SSL or CONNECT handshake.
            new Socket(this.proxyHost, this.proxyPort).close();
        }
    }

    /**
     * Adds an HTTP header to the requests sent to the servlet.
     *
     * Note: Header name is case-insensitive according to HTTP spec.
     *
     * @param headerName the name of the header field.
     * @param headerValue the value of the header field.
     * @exception IllegalArgumentException not thrown; Host, Accept, Content-Type and
     * Content-Length headers are silently ignored.
     */
    public void addHttpHeader(final String headerName, final String headerValue) throws IllegalArgumentException {
        // The list is created even when the header is then ignored.
        if (this.extraHeaders == null) this.extraHeaders = new Vector();
        // Names are compared case-insensitively. A null name throws NullPointerException, and
        // repeated names are all sent.
        if (headerName.equalsIgnoreCase("host") || headerName.equalsIgnoreCase("accept")
                || headerName.equalsIgnoreCase("content-type") || headerName.equalsIgnoreCase("content-length")) return; // ignore headers
        // this client writes itself
        else this.extraHeaders.addElement(headerName + ": " + headerValue + "\r\n");
    }

    /** Adds a proxy HTTP header used when connecting through a proxy.
     *
     * @param headerName the name of the header field.
     * @param headerValue the value of the header field.
     */
    public void addProxyHttpHeader(final String headerName, final String headerValue) {
        // This is a Hashtable, so a null name or value throws NullPointerException. The same name
        // replaces the earlier value.
        this.proxyHeaders.put(headerName, headerValue);
    }

    /** Gets the address that this object will connect to or is connected to.
     *
     * @return a String which contains the address of the Entrust Authority.
     */
    @Override
    public String getAddress() {
        return this.url.toString();
    }

    /** Gets the port connections go to: the one in the address URL, or the given one if it has none.
     *
     * @return the port of the Entrust Authority.
     */
    @Override
    public int getPort() {
        return this.port;
    }

    /** Returns the clients credentials.
     */
    @Override
    public X509Certificate[] getClientCredentials() {
        return this.clientChain;
    }

    /** Returns the clients trusted roots.
     */
    @Override
    public X509Certificate[] getTrustRoots() {
        return this.trustChain;
    }

}
