// Stand-in for the outside iaik library's iaik.security.ssl.ClientHello: the client's hello as the server reads it.
package iaik.security.ssl;

import java.io.IOException;

/** A client hello read from the record layer, in the TLS form (768) or the SSL 2.0 form (2). */
public class ClientHello {

    private final int clientVersion;
    private final byte[] random = new byte[32];
    private final SessionID sessionId;
    private final CipherSuiteList cipherSuites = new CipherSuiteList();
    private final CompressionMethod[] compressionMethods;
    private ExtensionList extensions = new ExtensionList();

    ClientHello(RecordInput in, int format) throws IOException {
        clientVersion = in.readUint16();
        if (format == 2) {
            int specLength = in.readUint16(), idLength = in.readUint16(), challengeLength = in.readUint16();
            byte[] specs = in.readBytes(specLength);
            sessionId = new SessionID(in.readBytes(idLength));
            byte[] challenge = in.readBytes(challengeLength);
            System.arraycopy(challenge, 0, random, 32 - challenge.length, challenge.length);
            for (int i = 0; i + 2 < specs.length; i += 3) {
                if (specs[i] == 0) cipherSuites.add(CipherSuite.get(((specs[i + 1] & 0xff) << 8) | (specs[i + 2] & 0xff)));
            }
            compressionMethods = new CompressionMethod[] { new NullCompression() };
        } else {
            System.arraycopy(in.readBytes(32), 0, random, 0, 32);
            sessionId = new SessionID(in.readOpaque8());
            byte[] suites = in.readOpaque16();
            for (int i = 0; i + 1 < suites.length; i += 2) {
                cipherSuites.add(CipherSuite.get(((suites[i] & 0xff) << 8) | (suites[i + 1] & 0xff)));
            }
            byte[] methods = in.readOpaque8();
            compressionMethods = new CompressionMethod[methods.length];
            for (int i = 0; i < methods.length; i++) {
                compressionMethods[i] = methods[i] == 0 ? new NullCompression() : new CompressionMethod(methods[i] & 0xff);
            }
            if (in.remaining() > 0) extensions = ExtensionList.decode(in.readOpaque16());
        }
    }

    public int getClientVersion() {
        return clientVersion;
    }

    public byte[] getRandom() {
        return random.clone();
    }

    public SessionID getSessionId() {
        return sessionId;
    }

    public CipherSuiteList getCipherSuites() {
        return cipherSuites;
    }

    public CompressionMethod[] getCompressionMethods() {
        return compressionMethods;
    }

    public ExtensionList getExtensions() {
        return extensions;
    }
}
