// Stand-in for the outside iaik library's iaik.security.ssl.CertificateVerify: the client's proof of its key.
package iaik.security.ssl;

import java.io.IOException;
import java.security.PublicKey;

/** certificate_verify: the client's signature over the handshake messages before it. */
public class CertificateVerify {

    private final int[] hashAndSig;
    private final byte[] signature;

    CertificateVerify(RecordInput in) throws IOException {
        hashAndSig = in.getVersion() >= SSLContext.TLS12 ? new int[] { in.readUint8(), in.readUint8() } : null;
        signature = in.readOpaque16();
    }

    /** Whether the signature verifies with the client certificate's key over the handshake so far. */
    public boolean verify(PublicKey key, Handshake handshake) {
        if (hashAndSig != null && (hashAndSig[0] < 1 || hashAndSig[0] > 6 || hashAndSig[1] < 1 || hashAndSig[1] > 3)) {
            return false;
        }
        return HandshakeMessage.verifySignature(key, handshake.reader.transcriptBeforeLastReceived(), hashAndSig, signature);
    }
}
