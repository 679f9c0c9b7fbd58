// Stand-in for the outside iaik library's iaik.utils.Base64Exception.
package iaik.utils;

/** Base64 data cannot be decoded. Unchecked: HttpsDirectoryClientJSSE decodes without catching it. */
public class Base64Exception extends RuntimeException {

    public Base64Exception(String message) {
        super(message);
    }
}
