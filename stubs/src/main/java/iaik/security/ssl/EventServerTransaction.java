// Stand-in for the outside iaik library's finished-message class: the finished handshake message.
package iaik.security.ssl;

import java.io.IOException;
import java.security.MessageDigest;

/** The finished message: the verify data over the handshake. */
public class EventServerTransaction extends HandshakeMessage {

    private final byte[] verifyData;

    public EventServerTransaction(byte[] verifyData) {
        this.verifyData = verifyData;
    }

    EventServerTransaction(RecordInput in) throws IOException {
        this.verifyData = in.readBytes(in.remaining());
    }

    public byte[] getVerifyData() {
        return verifyData.clone();
    }

    /** Whether the verify data received equals the expected. */
    public boolean verify(byte[] expected) {
        return MessageDigest.isEqual(verifyData, expected);
    }

    @Override
    int getType() {
        return 20;
    }

    @Override
    byte[] getBody(int version) {
        return verifyData.clone();
    }
}
