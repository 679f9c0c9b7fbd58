package com.solrator.toolkit.util;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.LdapDirectory;

import iaik.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * A small LDAP client that gets directory attributes from a web server (the directory proxy) over
 * HTTP: GET ?attribute=&lt;attribute&gt;&amp;data=&lt;Base64 DN&gt;, answered with the attribute
 * values in Base64, one per line.
 */
public class HttpDirectoryClient implements LdapDirectory {

    /** URL of the server. */
    protected URL m_url;

    /** Port of the server. */
    protected int m_port;

    /** The web proxy to go through, or null. */
    protected String m_proxyIP;

    protected int m_proxyPort;

    static TraceLog traceLog = TraceLogFactory.getInstance()
            .getTraceLogInstance("com.solrator.toolkit.util.HttpDirectoryClient", "HttpDirectoryClient");

    /**
     * @param host the HTTP URL of the server
     * @param port the server's port; 0 or less takes the URL's (80 if it names none)
     */
    public HttpDirectoryClient(String host, int port) throws MalformedURLException, UnknownHostException,
            IOException {
        this(host, port, true);
    }

    /**
     * @param useProxySettings whether the proxy is taken from http.proxyHost and http.proxyPort
     */
    public HttpDirectoryClient(String host, int port, boolean useProxySettings) throws MalformedURLException,
            UnknownHostException, IOException {
        m_url = new URL(host);
        m_port = port > 0 ? port : (m_url.getPort() > 0 ? m_url.getPort() : 80);
        if (useProxySettings && System.getProperty("http.proxyHost") != null) {
            setWebProxy(System.getProperty("http.proxyHost"), Integer.getInteger("http.proxyPort", 80).intValue());
        }
    }

    /** Copy constructor. */
    public HttpDirectoryClient(HttpDirectoryClient other) {
        m_url = other.m_url;
        m_port = other.m_port;
        m_proxyIP = other.m_proxyIP;
        m_proxyPort = other.m_proxyPort;
    }

    /** Sets the web proxy to go through; a null host means none. */
    public void setWebProxy(String proxyHost, int proxyPort) {
        m_proxyIP = proxyHost;
        m_proxyPort = proxyPort;
    }

    private Socket openSocket() throws IOException {
        return m_proxyIP == null ? new Socket(m_url.getHost(), m_port) : new Socket(m_proxyIP, m_proxyPort);
    }

    public byte[][] getAttr(String dn, String attribute) throws NamingException {
        Socket socket;
        try {
            socket = openSocket();
        } catch (IOException e) {
            NamingException nmExc = new CommunicationException("Could not connect to directory host");
            nmExc.setRootCause(e);
            throw nmExc;
        }
        return fetchAttributes(socket, dn, attribute, true, m_proxyIP != null);
    }

    public boolean isAvailable() {
        try {
            openSocket().close();
        } catch (IOException e) {
            traceLog.trace("Exception occured: ", e, TraceLevel.FINEST);
            return false;
        }
        return true;
    }

    /** Plain HTTP carries no client credentials: they are ignored. */
    public void setClientCredentials(X509Certificate clientCert, X509Certificate caCert, PrivateKey clientPrivateKey) {
    }

    /**
     * Sends the attribute request on the socket and reads the reply.
     *
     * @param closeSocket whether the socket is closed afterwards
     * @param absoluteUri whether the request names the whole URL (as a web proxy needs)
     * @return the attribute values, or null when the server found none
     * @throws NamingException when the entry is not found (404) or the exchange fails
     */
    byte[][] fetchAttributes(Socket socket, String dn, String attribute, boolean closeSocket, boolean absoluteUri)
            throws NamingException {
        try {
            String data = new PEMString(Util.toASCIIString(Util.Base64Encode(Util.toASCIIBytes(dn == null ? "" : dn))))
                    .getPemString();
            String path = m_url.getPath().length() == 0 ? "/" : m_url.getPath();
            String target = (absoluteUri ? "http://" + m_url.getHost() + ":" + m_port : "") + path + "?attribute="
                    + (attribute == null ? "" : attribute) + "&data=" + URLEncoder.encode(data, "US-ASCII");
            OutputStream out = socket.getOutputStream();
            out.write(Util.toASCIIBytes("GET " + target + " HTTP/1.0\r\nHost: " + m_url.getHost() + ":" + m_port
                    + "\r\nAccept: text/plain, text/html, text/*\r\n\r\n"));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                reply.write(buffer, 0, n);
            }
            String text = Util.toASCIIString(reply.toByteArray());
            traceLog.trace("Data from Server: " + text, TraceLevel.FINEST);
            String[] status = text.substring(0, Math.max(0, text.indexOf('\n'))).trim().split(" ");
            if (status.length < 2 || !status[1].equals("200")) {
                String line = String.join(" ", status);
                throw status.length > 1 && status[1].equals("404") ? new NameNotFoundException(line)
                        : new CommunicationException("Directory server answered: " + line);
            }
            int body = text.indexOf("\r\n\r\n");
            List<byte[]> values = new ArrayList<byte[]>();
            for (String line : text.substring(body < 0 ? text.length() : body + 4).split("\n")) {
                line = line.trim();
                if (line.length() > 0 && !line.equals("null")) {
                    values.add(Util.Base64Decode(Util.toASCIIBytes(line)));
                }
            }
            return values.isEmpty() ? null : values.toArray(new byte[0][]);
        } catch (NamingException e) {
            throw e;
        } catch (Exception e) {
            NamingException nmExc = new CommunicationException("IO error communicating with the directory server");
            nmExc.setRootCause(e);
            throw nmExc;
        } finally {
            if (closeSocket) {
                try {
                    socket.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
