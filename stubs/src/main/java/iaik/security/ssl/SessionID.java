// Stand-in for the outside iaik library's SSL session identifier: the bytes of a TLS session id.
package iaik.security.ssl;

import java.util.Arrays;

/** A session id as sent in the hellos (0 to 32 bytes). */
public class SessionID {

    private final byte[] id;

    SessionID(byte[] id) {
        this.id = id.clone();
    }

    public boolean isEmpty() {
        return id.length == 0;
    }

    byte[] getBytes() {
        return id.clone();
    }

    /** The id in hexadecimal. */
    public String asString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : id) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SessionID && Arrays.equals(((SessionID) o).id, id);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(id);
    }

    @Override
    public String toString() {
        return asString();
    }
}
