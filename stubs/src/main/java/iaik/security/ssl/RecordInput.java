// Part of the stand-in for the outside iaik library's SSL layer: the record layer's reading side, which also cuts
// handshake messages out of the records and reads their fields.
package iaik.security.ssl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Reads TLS records (and a first SSL 2.0 client hello), decrypting them once a cipher is active. Handshake records
 * are gathered and handed out message by message; each message read is added to the handshake transcript.
 */
class RecordInput {

    private final DataInputStream in;
    private final RecordOutput out;
    private CipherState cipher;
    private int version;
    private int readLimit = 16384;
    private boolean first = true;
    private byte[] hs = new byte[0];
    private int hsPos;
    private ByteBuffer message = ByteBuffer.allocate(0);
    byte[] appData;
    int appPos;
    boolean closed;
    ByteArrayOutputStream transcript = new ByteArrayOutputStream();
    int lastMessageStart;

    RecordInput(InputStream in, RecordOutput out) {
        this.in = new DataInputStream(in);
        this.out = out;
    }

    void setVersion(int version) {
        this.version = version;
    }

    int getVersion() {
        return version;
    }

    /** The largest plaintext record accepted, and the largest one written. */
    void setLimits(int readLimit, int writeLimit) {
        this.readLimit = readLimit;
        out.setMaxFragment(writeLimit);
    }

    void activateCipher(KeyMaterial keys, byte[] iv, String cipherAlgorithm, CompressionMethod compression)
            throws SSLException {
        try {
            cipher = keys == null ? null : new CipherState(keys, iv, cipherAlgorithm, version, false);
        } catch (Exception e) {
            throw new SSLException("Cannot activate cipher " + cipherAlgorithm + ": " + e);
        }
    }

    /**
     * Reads the next record and returns its content type (257 for an SSL 2.0 client hello). Handshake data is
     * gathered for {@link #readHandshakeType()}, application data for the application; a fatal alert throws.
     */
    int readRecord() throws IOException {
        int b0 = in.read();
        if (b0 < 0) throw new EOFException("Connection closed by peer");
        if (first && (b0 & 0x80) != 0) {
            first = false;
            byte[] body = new byte[((b0 & 0x7f) << 8) | in.readUnsignedByte()];
            in.readFully(body);
            if (body.length < 1 || body[0] != 1) throw new SSLException("Not an SSL 2.0 client hello");
            lastMessageStart = transcript.size();
            transcript.write(body);
            message = ByteBuffer.wrap(body, 1, body.length - 1).slice();
            return 257;
        }
        first = false;
        int type = b0;
        in.readUnsignedShort(); // record version
        int length = in.readUnsignedShort();
        if (length > readLimit + 2048) {
            out.sendAlert(2, 22);
            throw new SSLException("Record too long: " + length);
        }
        byte[] fragment = new byte[length];
        in.readFully(fragment);
        if (cipher != null) {
            try {
                fragment = cipher.open(type, fragment);
            } catch (SSLException e) {
                out.sendAlert(2, 20);
                throw e;
            }
        }
        switch (type) {
        case 22:
            byte[] rest = Arrays.copyOfRange(hs, hsPos, hs.length);
            hs = CipherState.concat(rest, fragment);
            hsPos = 0;
            break;
        case 23:
            // kept behind any data not read yet (application data may arrive during a renegotiation)
            appData = appData == null ? fragment
                    : CipherState.concat(Arrays.copyOfRange(appData, appPos, appData.length), fragment);
            appPos = 0;
            break;
        case 21:
            if (fragment.length == 2 && fragment[1] == 0) {
                closed = true;
            } else if (fragment.length == 2 && fragment[0] == 2) {
                closed = true;
                throw new SSLException("Received fatal alert: " + (fragment[1] & 0xff));
            }
            break;
        default:
            break;
        }
        return type;
    }

    /** The bytes of handshake data read but not yet handed out. */
    int available() {
        return hs.length - hsPos;
    }

    /** Reads the next complete handshake message (reading more records when it spans them) and returns its type. */
    int readHandshakeType() throws IOException {
        while (available() < 4 || available() < 4 + uint24(hs, hsPos + 1)) {
            int type = readRecord();
            if (type != 22) {
                out.sendAlert(2, 10);
                throw new SSLException("Handshake message interrupted by a record of type " + type);
            }
        }
        int type = hs[hsPos] & 0xff;
        int length = uint24(hs, hsPos + 1);
        lastMessageStart = transcript.size();
        transcript.write(hs, hsPos, 4 + length);
        message = ByteBuffer.wrap(hs, hsPos + 4, length).slice();
        hsPos += 4 + length;
        return type;
    }

    /** The transcript up to, not including, the last message received. */
    byte[] transcriptBeforeLastReceived() {
        return Arrays.copyOf(transcript.toByteArray(), lastMessageStart);
    }

    private static int uint24(byte[] b, int off) {
        return ((b[off] & 0xff) << 16) | ((b[off + 1] & 0xff) << 8) | (b[off + 2] & 0xff);
    }

    // fields of the current handshake message

    int remaining() {
        return message.remaining();
    }

    int readUint8() throws SSLException {
        return readBytes(1)[0] & 0xff;
    }

    int readUint16() throws SSLException {
        byte[] b = readBytes(2);
        return ((b[0] & 0xff) << 8) | (b[1] & 0xff);
    }

    byte[] readBytes(int n) throws SSLException {
        if (n > message.remaining()) {
            out.sendAlert(2, 50);
            throw new SSLException("Handshake message too short");
        }
        byte[] b = new byte[n];
        message.get(b);
        return b;
    }

    byte[] readOpaque8() throws SSLException {
        return readBytes(readUint8());
    }

    byte[] readOpaque16() throws SSLException {
        return readBytes(readUint16());
    }

    byte[] readOpaque24() throws SSLException {
        byte[] b = readBytes(3);
        return readBytes(uint24(b, 0));
    }
}
