// Stand-in for the outside iaik library's iaik.utils.RFC2253NameParserException.
package iaik.utils;

/** A string is not an RFC 2253 distinguished name. Unchecked: name getters may raise it too. */
public class RFC2253NameParserException extends RuntimeException {

    public RFC2253NameParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
