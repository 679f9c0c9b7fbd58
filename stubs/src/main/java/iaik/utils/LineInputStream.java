// Stand-in for the outside iaik library's iaik.utils.LineInputStream.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A stream that can also be read line by line; reads byte by byte so no data is buffered past a line. */
public class LineInputStream extends FilterInputStream {

    public LineInputStream(InputStream in) {
        super(in);
    }

    /** The next line without its CR LF or LF ending, or null at the end of the stream. */
    public String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') line.write(b);
        if (b == -1 && line.size() == 0) return null;
        byte[] bytes = line.toByteArray();
        int len = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
        return new String(bytes, 0, len, java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
