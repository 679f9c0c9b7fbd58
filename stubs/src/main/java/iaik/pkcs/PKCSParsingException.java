// Stand-in for the outside iaik library's iaik.pkcs.PKCSParsingException.
package iaik.pkcs;

/** A PKCS structure cannot be parsed. */
public class PKCSParsingException extends Exception {

    public PKCSParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
