// Stand-in for the outside iaik library's iaik.smime.MimeBoundaryUtil.
package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.IOException;

/** Boundary handling for multipart parsing. */
public final class MimeBoundaryUtil {

    private MimeBoundaryUtil() {
    }

    /** Reads lines up to and including the next "--boundary" line. */
    public static void skipToNextBoundary(LineInputStream in, String boundary) throws IOException {
        String delimiter = "--" + boundary;
        String line;
        while ((line = in.readLine()) != null) {
            if (line.startsWith(delimiter)) return;
        }
        throw new IOException("Boundary " + boundary + " not found.");
    }
}
