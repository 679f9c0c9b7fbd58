// Stand-in for the outside iaik library's server-hello writer: the server hello a server sends.
package iaik.security.ssl;

import java.io.ByteArrayOutputStream;

/** The server hello: version, a fresh random, the session's id, cipher suite and compression, extensions. */
public class HandshakeWriter extends HandshakeMessage {

    private final Session session;
    private final byte[] random = new byte[32];
    private ExtensionList extensions;

    public HandshakeWriter(Session session, SSLContext context) {
        this.session = session;
        context.getRandomGenerator().nextBytes(random);
        int time = (int) (System.currentTimeMillis() / 1000);
        for (int i = 0; i < 4; i++) random[i] = (byte) (time >>> (24 - 8 * i));
    }

    public byte[] getRandom() {
        return random.clone();
    }

    public void setExtensions(ExtensionList extensions) {
        this.extensions = extensions;
    }

    @Override
    int getType() {
        return 2;
    }

    @Override
    byte[] getBody(int version) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putInt(out, session.version, 2);
        out.write(random, 0, 32);
        putOpaque(out, session.getSessionId().getBytes(), 1);
        putInt(out, session.getCipherSuite().getID(), 2);
        putInt(out, session.getCompressionMethod().getID(), 1);
        if (extensions != null && !extensions.isEmpty()) {
            byte[] block = extensions.encode();
            out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }
}
