// Stand-in for the outside iaik library's iaik.security.ssl.SSLException: a failure of the SSL/TLS layer.
package iaik.security.ssl;

import java.io.IOException;

/** A failure of the SSL/TLS protocol: a refused handshake, a bad record, an alert from the peer. */
public class SSLException extends IOException {

    private static final long serialVersionUID = 1L;

    public SSLException(String message) {
        super(message);
    }
}
