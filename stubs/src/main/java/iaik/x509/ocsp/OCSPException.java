// Stand-in for the outside iaik library's iaik.x509.ocsp.OCSPException.
package iaik.x509.ocsp;

/** An OCSP structure cannot be built, parsed or processed. */
public class OCSPException extends Exception {

    public OCSPException(String message) {
        super(message);
    }

    public OCSPException(String message, Throwable cause) {
        super(message, cause);
    }
}
