// Stand-in for the outside iaik library's iaik.security.ssl.NullCompression: the null compression method.
package iaik.security.ssl;

/** No compression: records pass unchanged. */
public class NullCompression extends CompressionMethod {

    public NullCompression() {
        super(0);
    }
}
