// Stand-in for the outside iaik library's iaik.security.ssl.SSLContext: the settings an SSL connection runs with.
package iaik.security.ssl;

import java.io.OutputStream;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.Enumeration;

/**
 * The settings shared by the connections of one side: enabled cipher suites and compression methods, the
 * protocol versions allowed (TLS 1.0 to TLS 1.2), the chain verifier, the session manager and the debug stream.
 */
public class SSLContext {

    /** Protocol version codes: major byte, minor byte. */
    static final int TLS10 = 0x0301, TLS11 = 0x0302, TLS12 = 0x0303;

    CipherSuiteList enabledSuites = new CipherSuiteList(0);
    ChainVerifier chainVerifier = new ChainVerifier();
    SessionManager sessionManager = new SessionManager();
    SecureRandom random = new SecureRandom();
    PrintStream debugStream;
    int minVersion = TLS10;
    int maxVersion = TLS12;

    SSLContext() {
    }

    /** A copy of the other context's settings (the session manager and verifier are shared). */
    SSLContext(SSLContext other) {
        enabledSuites = other.enabledSuites;
        chainVerifier = other.chainVerifier;
        sessionManager = other.sessionManager;
        random = other.random;
        debugStream = other.debugStream;
        minVersion = other.minVersion;
        maxVersion = other.maxVersion;
    }

    public ChainVerifier getChainVerifier() {
        return chainVerifier;
    }

    public CipherSuiteList getEnabledCipherSuiteList() {
        return enabledSuites;
    }

    public void setEnabledCipherSuiteList(CipherSuiteList suites) {
        enabledSuites = suites;
    }

    public CompressionMethod[] getEnabledCompressionMethods() {
        return new CompressionMethod[] { new NullCompression() };
    }

    public int getMaximumAllowedProtocolVersion() {
        return maxVersion;
    }

    public boolean isAllowedProtocolVersion(int version) {
        return version >= minVersion && version <= maxVersion;
    }

    public SecureRandom getRandomGenerator() {
        return random;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void setDebugStream(OutputStream out) {
        debugStream = out == null ? null : out instanceof PrintStream ? (PrintStream) out : new PrintStream(out, true);
    }

    /**
     * The list re-sorted, keeping the order within each kind: block ciphers first when {@code blockFirst}, else
     * stream ciphers (and null ciphers) first.
     */
    public static CipherSuiteList sortCipherSuites(CipherSuiteList list, boolean blockFirst) {
        CipherSuiteList first = new CipherSuiteList(), second = new CipherSuiteList();
        for (Enumeration e = list.elements(); e.hasMoreElements(); ) {
            CipherSuite suite = (CipherSuite) e.nextElement();
            String cipher = suite.getCipherAlgorithm();
            boolean stream = cipher.startsWith("RC4") || cipher.equals("NULL");
            ((stream ^ blockFirst) ? first : second).add(suite);
        }
        for (Enumeration e = second.elements(); e.hasMoreElements(); ) first.add((CipherSuite) e.nextElement());
        return first;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": versions " + Utils.versionToString(minVersion) + " to "
                + Utils.versionToString(maxVersion) + ", cipher suites " + enabledSuites;
    }
}
