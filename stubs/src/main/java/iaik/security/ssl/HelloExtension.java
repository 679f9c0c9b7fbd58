// Stand-in for the outside iaik library's iaik.security.ssl.HelloExtension: one extension of a hello message.
package iaik.security.ssl;

import java.util.Arrays;

/**
 * A hello extension: its type and data. For renegotiation_info (65281) the data is the renegotiated_connection
 * field, without the one-byte length the wire form puts in front of it; other extensions keep their data as sent.
 */
public class HelloExtension {

    static final int RENEGOTIATION_INFO = 65281;

    private final int type;
    private byte[] data = new byte[0];

    public HelloExtension(int type) {
        this.type = type;
    }

    static HelloExtension decode(int type, byte[] wire) throws SSLException {
        HelloExtension ext = new HelloExtension(type);
        if (type == RENEGOTIATION_INFO) {
            if (wire.length < 1 || (wire[0] & 0xff) != wire.length - 1) throw new SSLException("Bad renegotiation_info");
            ext.data = Arrays.copyOfRange(wire, 1, wire.length);
        } else {
            ext.data = wire;
        }
        return ext;
    }

    byte[] encode() {
        if (type != RENEGOTIATION_INFO) return data;
        byte[] wire = new byte[data.length + 1];
        wire[0] = (byte) data.length;
        System.arraycopy(data, 0, wire, 1, data.length);
        return wire;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return data.length;
    }

    public void setData(byte[] data) {
        this.data = data == null ? new byte[0] : data;
    }
}
