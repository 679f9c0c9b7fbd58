// Stand-in for the outside iaik library's iaik.asn1.CodingException.
package iaik.asn1;

/** ASN.1 encoding or decoding failed. */
public class CodingException extends Exception {

    public CodingException(String message) {
        super(message);
    }

    public CodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
