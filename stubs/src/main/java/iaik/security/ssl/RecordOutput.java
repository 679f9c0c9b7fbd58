// Part of the stand-in for the outside iaik library's SSL layer: the record layer's writing side, alerts included.
package iaik.security.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Buffers what is written and sends it as records of a content type (application data unless set otherwise),
 * encrypting once a cipher is active; alerts go out at once.
 */
class RecordOutput {

    private final OutputStream out;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private CipherState cipher;
    private int version = SSLContext.TLS10;
    private int contentType = 23;
    private int maxFragment = 16384;

    RecordOutput(OutputStream out) {
        this.out = out;
    }

    int getContentType() {
        return contentType;
    }

    void setContentType(int contentType) {
        this.contentType = contentType;
    }

    void setVersion(int version) {
        this.version = version;
    }

    void setMaxFragment(int maxFragment) {
        this.maxFragment = maxFragment;
    }

    void activateCipher(KeyMaterial keys, byte[] iv, String cipherAlgorithm, CompressionMethod compression)
            throws SSLException {
        try {
            cipher = keys == null ? null : new CipherState(keys, iv, cipherAlgorithm, version, true);
        } catch (Exception e) {
            throw new SSLException("Cannot activate cipher " + cipherAlgorithm + ": " + e);
        }
    }

    synchronized void write(byte[] b, int off, int len) {
        buffer.write(b, off, len);
    }

    synchronized void writeByte(int b) {
        buffer.write(b);
    }

    /** Sends what is buffered as records of this type. */
    synchronized void flush(int type) throws IOException {
        byte[] data = buffer.toByteArray();
        buffer.reset();
        for (int off = 0; off < data.length; off += maxFragment) {
            writeRecord(type, Arrays.copyOfRange(data, off, Math.min(data.length, off + maxFragment)));
        }
        out.flush();
    }

    /** Sends what is buffered as records of the current content type. */
    void flush() throws IOException {
        flush(contentType);
    }

    /** Sends an alert (level 1 warning, 2 fatal); a connection already gone is not an error here. */
    synchronized void sendAlert(int level, int description) {
        try {
            writeRecord(21, new byte[] { (byte) level, (byte) description });
            out.flush();
        } catch (IOException e) {
            // the peer may have closed already
        }
    }

    private void writeRecord(int type, byte[] plain) throws IOException {
        byte[] fragment = plain;
        if (cipher != null) {
            try {
                fragment = cipher.seal(type, plain);
            } catch (Exception e) {
                throw new SSLException("Cannot encrypt record: " + e);
            }
        }
        byte[] header = { (byte) type, (byte) (version >> 8), (byte) version, (byte) (fragment.length >> 8),
                (byte) fragment.length };
        out.write(header);
        out.write(fragment);
    }
}
