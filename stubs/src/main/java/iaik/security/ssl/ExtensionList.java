// Stand-in for the outside iaik library's iaik.security.ssl.ExtensionList: the extensions of a hello message.
package iaik.security.ssl;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/** The extensions of a hello, by type, in the order added. */
public class ExtensionList {

    private final Map<Integer, HelloExtension> extensions = new LinkedHashMap<>();

    public void add(HelloExtension extension) {
        extensions.put(extension.getType(), extension);
    }

    public boolean contains(int type) {
        return extensions.containsKey(type);
    }

    public HelloExtension get(int type) {
        return extensions.get(type);
    }

    boolean isEmpty() {
        return extensions.isEmpty();
    }

    /** The extensions block: a two-byte length, then each extension's type, length and data. */
    byte[] encode() {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        for (HelloExtension ext : extensions.values()) {
            HandshakeMessage.putInt(block, ext.getType(), 2);
            HandshakeMessage.putOpaque(block, ext.encode(), 2);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HandshakeMessage.putOpaque(out, block.toByteArray(), 2);
        return out.toByteArray();
    }

    /** Reads the extensions block (without its length) of a client hello. */
    static ExtensionList decode(byte[] block) throws SSLException {
        ExtensionList list = new ExtensionList();
        int pos = 0;
        while (pos + 4 <= block.length) {
            int type = ((block[pos] & 0xff) << 8) | (block[pos + 1] & 0xff);
            int length = ((block[pos + 2] & 0xff) << 8) | (block[pos + 3] & 0xff);
            if (pos + 4 + length > block.length) break;
            list.add(HelloExtension.decode(type, java.util.Arrays.copyOfRange(block, pos + 4, pos + 4 + length)));
            pos += 4 + length;
        }
        if (pos != block.length) throw new SSLException("Malformed hello extensions");
        return list;
    }
}
