// Stand-in for the outside iaik library's iaik.security.ssl.SSLClientContext: a client's settings. The client
// protocol is handed on to JSSE: this context makes the JSSE socket factory from them.
package iaik.security.ssl;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** The client side's settings: enabled suites, the chain verifier for the server's chain, client credentials. */
public class SSLClientContext extends SSLContext {

    private X509Certificate[] clientChain;
    private PrivateKey clientKey;

    public SSLClientContext() {
    }

    /** A copy of the other context's settings. */
    public SSLClientContext(SSLClientContext other) {
        super(other);
        clientChain = other.clientChain;
        clientKey = other.clientKey;
    }

    public void setEnabledCipherSuites(int group) {
        enabledSuites = new CipherSuiteList(group);
    }

    public void setChainVerifier(ChainVerifier verifier) {
        chainVerifier = verifier;
    }

    public void addClientCredentials(X509Certificate[] chain, PrivateKey key) {
        clientChain = chain;
        clientKey = key;
    }

    public void clearClientCredentials() {
        clientChain = null;
        clientKey = null;
    }

    String[] jsseProtocols() {
        List<String> protocols = new ArrayList<>();
        for (int v = minVersion; v <= maxVersion; v++) protocols.add(Utils.versionToString(v));
        return protocols.toArray(new String[0]);
    }

    String[] jsseCipherSuites() {
        List<String> names = new ArrayList<>();
        for (Enumeration e = enabledSuites.elements(); e.hasMoreElements(); ) names.add(e.nextElement().toString());
        names.add(CipherSuite.TLS_EMPTY_RENEGOTIATION_INFO_SCSV.getName());
        return names.toArray(new String[0]);
    }

    /** A JSSE socket factory whose server check is this context's chain verifier (and server name check). */
    SSLSocketFactory socketFactory(String host) throws java.io.IOException {
        try {
            KeyManager[] keyManagers = null;
            if (clientKey != null) {
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(null, null);
                store.setKeyEntry("client", clientKey, new char[0], clientChain);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(store, new char[0]);
                keyManagers = kmf.getKeyManagers();
            }
            // In this stub the server chain is checked by a JSSE trust manager that calls only the
            // context's chain verifier and, if it asks for it, the server name check, and JSSE
            // runs the client handshake; the iaik library runs its own client handshake instead.
            X509TrustManager trust = new X509TrustManager() {
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    X509Certificate[] own = new X509Certificate[chain.length];
                    for (int i = 0; i < chain.length; i++) own[i] = new iaik.x509.X509Certificate(chain[i].getEncoded());
                    if (chainVerifier != null && !chainVerifier.verifyChain(own, host)) {
                        throw new CertificateException("Server certificate chain rejected by the chain verifier");
                    }
                    if (chainVerifier != null && chainVerifier.getCheckServerName()
                            && !ChainVerifier.matchesServerName(own[0], host)) {
                        throw new CertificateException("Server certificate does not name " + host);
                    }
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    throw new CertificateException("client side only");
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            javax.net.ssl.SSLContext jsse = javax.net.ssl.SSLContext.getInstance("TLS");
            jsse.init(keyManagers, new TrustManager[] { trust }, getRandomGenerator());
            return jsse.getSocketFactory();
        } catch (java.security.GeneralSecurityException | java.io.IOException e) {
            throw new SSLException("Cannot set up the client context: " + e);
        }
    }

    @Override
    public String toString() {
        return super.toString() + (clientKey != null ? ", client credentials set" : "");
    }
}
