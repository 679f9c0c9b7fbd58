// Stand-in for the outside iaik library's iaik.x509.ocsp.Request: one certificate asked about in an OCSP request.
package iaik.x509.ocsp;

/** A single request: the certificate's CertID. */
public class Request {

    private final CertID certID;

    public Request(CertID certID) {
        this.certID = certID;
    }

    public CertID getCertID() {
        return certID;
    }
}
