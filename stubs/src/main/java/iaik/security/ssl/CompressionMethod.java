// Stand-in for the outside iaik library's iaik.security.ssl.CompressionMethod: a TLS compression method by code.
package iaik.security.ssl;

/** A record compression method as offered in a hello; this layer only applies the null method. */
public class CompressionMethod {

    private final int id;

    CompressionMethod(int id) {
        this.id = id;
    }

    int getID() {
        return id;
    }

    public String getName() {
        return id == 0 ? "NULL" : id == 1 ? "DEFLATE" : "UNKNOWN_" + id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompressionMethod && ((CompressionMethod) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return getName();
    }
}
