// Stand-in for the outside iaik library's iaik.security.ssl.SSLServerContext: a server's keys, certificates and
// client-authentication settings.
package iaik.security.ssl;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * The server side's settings. Credentials are kept by type: 1 an RSA signing key, 2 a DSA key, 3 and 4 static DH keys
 * certified by RSA and DSA, 257 an RSA key for the RSA key exchange.
 */
public class SSLServerContext extends SSLContext {

    /** With a TrustDecider: the certificate types and authorities a certificate request names. */
    byte[] trustedCertificateTypes;
    Principal[] trustedPrincipals;

    private final Map<Integer, KeyAndCert> credentials = new HashMap<>();
    private final Map<Integer, KeyPair> temporaryKeys = new HashMap<>();
    private boolean requestClientCertificate;

    public SSLServerContext() {
    }

    public void addServerCredentials(KeyAndCert credentials, int type) {
        this.credentials.put(type, credentials);
    }

    /** The credentials of this type, or null. */
    public KeyAndCert getServerCredentials(int type) {
        return credentials.get(type);
    }

    /** The chain of the credentials of this type (a NullPointerException when there are none). */
    public X509Certificate[] getCertificateChain(int type) {
        return getServerCredentials(type).getCertificateChain();
    }

    public PrivateKey getPrivateKey(int type) {
        return getServerCredentials(type).getPrivateKey();
    }

    public void setChainVerifier(ChainVerifier verifier) {
        chainVerifier = verifier;
    }

    public void setSessionManager(SessionManager manager) {
        sessionManager = manager;
    }

    public void setRequestClientCertificate(boolean request) {
        requestClientCertificate = request;
    }

    public boolean getRequestClientCertificate() {
        return requestClientCertificate;
    }

    /** The client certificate types a request may ask for: RSA and DSA signing. */
    public int[] getAllowedCertificateTypes() {
        return new int[] { 1, 2 };
    }

    /**
     * A key pair made once per context and kept: type 0 a 512-bit RSA key (export), 1 a 1024-bit RSA key, any other
     * type a 2048-bit DH key.
     */
    public synchronized Object getTemporaryKeyPair(Object transport, int type) {
        KeyPair pair = temporaryKeys.get(type);
        if (pair == null) {
            try {
                KeyPairGenerator gen = KeyPairGenerator.getInstance(type <= 1 ? "RSA" : "DH");
                gen.initialize(type == 0 ? 512 : type == 1 ? 1024 : 2048, getRandomGenerator());
                pair = gen.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot make a temporary key: " + e, e);
            }
            temporaryKeys.put(type, pair);
        }
        return pair;
    }

    @Override
    public String toString() {
        return super.toString() + ", credentials of types " + credentials.keySet() + ", client certificate "
                + (requestClientCertificate ? "requested" : "not requested");
    }
}
