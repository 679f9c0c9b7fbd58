// Stand-in for the outside iaik library's iaik.pkcs.PKCSException.
package iaik.pkcs;

/** A PKCS structure cannot be processed. */
public class PKCSException extends Exception {

    public PKCSException(String message) {
        super(message);
    }

    public PKCSException(String message, Throwable cause) {
        super(message, cause);
    }
}
