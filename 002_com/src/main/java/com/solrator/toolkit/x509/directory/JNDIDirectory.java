package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.LdapDirectory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * An LDAP directory read through JNDI (the JDK's LDAP provider): entries' attribute values by
 * distinguished name, over LDAP or, with SSL enabled, LDAPS trusting the given certificates.
 */
public class JNDIDirectory implements LdapDirectory {

    private final String host;

    private final int port;

    private final LDAPSConfig ldapsConfig = new LDAPSConfig();

    private int connectionTimeout = 30000;

    private int searchTimeout = 30000;

    private String user;

    private String method = "none";

    private char[] password;

    private X509Certificate[] clientChain;

    private PrivateKey clientKey;

    public JNDIDirectory(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** The SSL settings of the connection. */
    public LDAPSConfig getLDAPSConfig() {
        return ldapsConfig;
    }

    /** @return "ldap://host:port", or "ldaps://host:port" with SSL enabled. */
    public String getURL() {
        return (ldapsConfig.sslEnabled ? "ldaps://" : "ldap://") + host + ":" + port;
    }

    /** Sets the connect timeout in milliseconds. */
    public void setConnectionTimeout(int millis) {
        this.connectionTimeout = millis;
    }

    /** Sets the timeout of each read in milliseconds. */
    public void setSearchTimeout(int millis) {
        this.searchTimeout = millis;
    }

    /**
     * Sets how the connection authenticates.
     *
     * @param user the distinguished name bound as.
     * @param method "none" or "simple".
     * @param password the password, or null.
     * @exception NamingException when the method is not supported.
     */
    public void setAuthentication(String user, String method, SecureStringBuffer password) throws NamingException {
        if (method == null || !(method.equals("none") || method.equals("simple"))) {
            throw new NamingException("Unsupported authentication method '" + method + "'");
        }
        this.user = user;
        this.method = method;
        this.password = password == null ? null : password.toCharArray();
    }

    public void setClientCredentials(X509Certificate clientCert, X509Certificate caCert, PrivateKey clientPrivateKey) {
        this.clientChain = new X509Certificate[]{clientCert, caCert};
        this.clientKey = clientPrivateKey;
    }

    public boolean isAvailable() {
        try {
            open().close();
            return true;
        } catch (NamingException e) {
            return false;
        }
    }

    /**
     * @return the values of the attribute, or null when the entry or the attribute is absent.
     */
    public byte[][] getAttr(String dn, String attribute) throws NamingException {
        DirContext ctx = open(attribute);
        try {
            Attributes attrs = ctx.getAttributes(dn, new String[]{attribute});
            Attribute a = attrs.get(attribute);
            if (a == null) {
                NamingEnumeration all = attrs.getAll();
                // the attribute asked for, under the name the directory gives it: with options, e.g.
                // userCertificate;binary, and by its name when it was asked for by OID
                if (all.hasMore()) {
                    a = (Attribute) all.next();
                }
            }
            if (a == null) {
                return null;
            }
            List values = new ArrayList();
            for (NamingEnumeration e = a.getAll(); e.hasMore();) {
                Object v = e.next();
                values.add(v instanceof byte[] ? (byte[]) v : String.valueOf(v).getBytes("UTF-8"));
            }
            return (byte[][]) values.toArray(new byte[0][]);
        } catch (NameNotFoundException e) {
            return null;
        } catch (IOException e) {
            throw new NamingException(e.toString());
        } finally {
            ctx.close();
        }
    }

    private DirContext open() throws NamingException {
        return open(null);
    }

    private DirContext open(String binaryAttribute) throws NamingException {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, getURL());
        env.put("com.sun.jndi.ldap.connect.timeout", Integer.toString(connectionTimeout));
        env.put("com.sun.jndi.ldap.read.timeout", Integer.toString(searchTimeout));
        if (binaryAttribute != null) {
            env.put("java.naming.ldap.attributes.binary", binaryAttribute + " " + binaryAttribute + ";binary");
        }
        env.put(Context.SECURITY_AUTHENTICATION, method);
        if (!"none".equals(method)) {
            env.put(Context.SECURITY_PRINCIPAL, user);
            env.put(Context.SECURITY_CREDENTIALS, password == null ? new char[0] : password);
        }
        if (ldapsConfig.sslEnabled) {
            env.put("java.naming.ldap.factory.socket", SocketFactoryOfThread.class.getName());
            SocketFactoryOfThread.CURRENT.set(sslFactory());
            try {
                return new InitialDirContext(env);
            } finally {
                SocketFactoryOfThread.CURRENT.remove();
            }
        }
        return new InitialDirContext(env);
    }

    // An SSL socket factory trusting the configured certificates (the JDK's when there are none)
    // and authenticating with the client credentials when they are set.
    private SSLSocketFactory sslFactory() throws NamingException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore trust = null;
            if (!ldapsConfig.trustCerts.isEmpty()) {
                trust = KeyStore.getInstance(KeyStore.getDefaultType());
                trust.load(null, null);
                for (int i = 0; i < ldapsConfig.trustCerts.size(); i++) {
                    trust.setCertificateEntry("trust" + i, (X509Certificate) ldapsConfig.trustCerts.get(i));
                }
            }
            tmf.init(trust);
            KeyManagerFactory kmf = null;
            if (clientKey != null && clientChain != null) {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                keys.load(null, null);
                keys.setKeyEntry("client", clientKey, new char[0], clientChain);
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, new char[0]);
            }
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return ctx.getSocketFactory();
        } catch (Exception e) {
            NamingException ne = new NamingException("Could not set up LDAPS: " + e);
            ne.setRootCause(e);
            throw ne;
        }
    }

    /** The SSL settings of an LDAPS connection. */
    public static class LDAPSConfig {

        private boolean sslEnabled;

        private final List trustCerts = new ArrayList();

        public void setSSLEnabled(boolean enabled) {
            this.sslEnabled = enabled;
        }

        /** Adds certificates the server's certificate chain may end with. */
        public void addTrustCerts(X509Certificate[] certs) {
            for (int i = 0; certs != null && i < certs.length; i++) {
                trustCerts.add(certs[i]);
            }
        }
    }

    /**
     * The socket factory JNDI makes LDAPS connections with: JNDI loads it by class name and
     * calls getDefault(), which gives the factory of the directory opening the connection on
     * this thread.
     */
    public static class SocketFactoryOfThread extends SocketFactory {

        static final ThreadLocal CURRENT = new ThreadLocal();

        private final SSLSocketFactory factory;

        private SocketFactoryOfThread(SSLSocketFactory factory) {
            this.factory = factory;
        }

        public static SocketFactory getDefault() {
            SSLSocketFactory f = (SSLSocketFactory) CURRENT.get();
            return new SocketFactoryOfThread(f == null ? (SSLSocketFactory) SSLSocketFactory.getDefault() : f);
        }

        public Socket createSocket() throws IOException {
            return factory.createSocket();
        }

        public Socket createSocket(String host, int port) throws IOException {
            return factory.createSocket(host, port);
        }

        public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            return factory.createSocket(host, port, local, localPort);
        }

        public Socket createSocket(InetAddress host, int port) throws IOException {
            return factory.createSocket(host, port);
        }

        public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
            return factory.createSocket(host, port, local, localPort);
        }
    }
}
