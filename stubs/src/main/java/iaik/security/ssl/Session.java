// Stand-in for the outside iaik library's iaik.security.ssl.Session: the state a TLS session keeps for resumption.
package iaik.security.ssl;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

/** A TLS session: its id, version, cipher suite, compression, master secret and the certificates exchanged. */
public class Session {

    private final SessionID sessionId;
    final long created = System.currentTimeMillis();
    int version;
    CipherSuite cipherSuite;
    CompressionMethod compressionMethod;
    X509Certificate[] localCertificates;
    X509Certificate[] peerCertificates;
    byte[] masterSecret;

    /** A new session with a random 32-byte id. */
    public Session(SecureRandom random, int version) {
        byte[] id = new byte[32];
        random.nextBytes(id);
        this.sessionId = new SessionID(id);
        this.version = version;
    }

    public SessionID getSessionId() {
        return sessionId;
    }

    public CipherSuite getCipherSuite() {
        return cipherSuite;
    }

    public CompressionMethod getCompressionMethod() {
        return compressionMethod;
    }

    public byte[] getMasterSecret() {
        return masterSecret;
    }

    @Override
    public String toString() {
        return "Session " + sessionId.asString() + " " + Utils.versionToString(version) + " " + cipherSuite;
    }
}
