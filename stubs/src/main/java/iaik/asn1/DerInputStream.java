// Stand-in for the outside iaik library's iaik.asn1.DerInputStream: reads DER values one by one from a stream.
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/** A stream of DER encoded values (definite lengths). */
public class DerInputStream extends InputStream {

    private final PushbackInputStream in;

    public DerInputStream(InputStream in) {
        this.in = new PushbackInputStream(in, 1);
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    /** The tag number of the next value, or -1 at the end of the stream. */
    public int nextTag() throws IOException {
        int b = in.read();
        if (b == -1) return -1;
        in.unread(b);
        return b & 0x1f;
    }

    /** Reads a SEQUENCE and returns a stream over its components. */
    public DerInputStream readSequence() throws IOException {
        byte[] enc = readEncoding();
        if ((enc[0] & 0xff) != 0x30) {
            throw new IOException("SEQUENCE expected, found tag 0x" + Integer.toHexString(enc[0] & 0xff));
        }
        ByteArrayInputStream body = new ByteArrayInputStream(enc);
        body.skip(headerLength(enc));
        return new DerInputStream(body);
    }

    public ObjectID readObjectID() throws IOException {
        try {
            ASN1Object o = DerCoder.decode(readEncoding());
            if (o instanceof ObjectID) return (ObjectID) o;
            throw new IOException("OBJECT IDENTIFIER expected, found " + o.getAsnType().getName());
        } catch (CodingException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The whole encoding (tag, length, contents) of the next value. */
    byte[] readEncoding() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int tag = readByte(out);
        if ((tag & 0x1f) == 0x1f) {
            int b;
            do {
                b = readByte(out);
            } while ((b & 0x80) != 0);
        }
        int len = readByte(out);
        if (len == 0x80) throw new IOException("Indefinite length is not DER.");
        if ((len & 0x80) != 0) {
            int n = len & 0x7f;
            len = 0;
            for (int i = 0; i < n; i++) len = (len << 8) | readByte(out);
        }
        byte[] contents = in.readNBytes(len);
        if (contents.length < len) throw new EOFException("DER value truncated.");
        out.write(contents);
        return out.toByteArray();
    }

    private int readByte(ByteArrayOutputStream out) throws IOException {
        int b = in.read();
        if (b == -1) throw new EOFException("DER value truncated.");
        out.write(b);
        return b;
    }

    private static int headerLength(byte[] enc) {
        int i = 1;
        if ((enc[0] & 0x1f) == 0x1f) {
            while ((enc[i++] & 0x80) != 0) {
            }
        }
        int len = enc[i++] & 0xff;
        return (len & 0x80) != 0 ? i + (len & 0x7f) : i;
    }
}
