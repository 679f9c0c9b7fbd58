// Stand-in for the outside iaik library's iaik.x509.ocsp.UnknownInfo (RFC 6960: the status is unknown).
package iaik.x509.ocsp;

/** The responder does not know the certificate; carries no information. */
public class UnknownInfo {

    @Override
    public String toString() {
        return "";
    }
}
