// Stand-in for the outside iaik library's iaik.smime.SMimeParameters: S/MIME content types and the canonicalizer.
package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** S/MIME settings. */
public final class SMimeParameters {

    /** The subtype of application/pkcs7-mime (opaque signed data). */
    public static final String opaqueSubType = "pkcs7-mime";

    /** The content type of a detached signature part. */
    public static final String signatureContentType = "application/pkcs7-signature";

    private static final Canonicalizer CANONICALIZER = new Canonicalizer();

    private SMimeParameters() {
    }

    public static Canonicalizer getCanonicalizer() {
        return CANONICALIZER;
    }

    /** Brings MIME content to canonical form: lines end with CR LF. */
    public static final class Canonicalizer {

        /**
         * Reads a signed multipart part up to and including the next boundary line and returns it in canonical
         * form; the line break before the boundary belongs to the boundary.
         */
        public InputStream canonicalizeInputStream(InputStream in, String boundary) throws IOException {
            LineInputStream lines = in instanceof LineInputStream ? (LineInputStream) in : new LineInputStream(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            String delimiter = "--" + boundary;
            boolean first = true;
            String line;
            while ((line = lines.readLine()) != null && !line.startsWith(delimiter)) {
                if (!first) out.write('\r');
                if (!first) out.write('\n');
                out.write(line.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
                first = false;
            }
            return new ByteArrayInputStream(out.toByteArray());
        }

        /** The bytes with every bare LF turned into CR LF. */
        public byte[] canonicalize(byte[] data) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 64);
            for (int i = 0; i < data.length; i++) {
                if (data[i] == '\n' && (i == 0 || data[i - 1] != '\r')) out.write('\r');
                out.write(data[i]);
            }
            return out.toByteArray();
        }
    }
}
