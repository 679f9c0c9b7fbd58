// Stand-in for the outside iaik library's iaik.x509.ocsp.RevokedInfo (RFC 6960).
package iaik.x509.ocsp;

import iaik.x509.extensions.ReasonCode;

import java.util.Date;

/** When a certificate was revoked, and the reason if given. */
public class RevokedInfo {

    private final Date revocationTime;
    private final ReasonCode reason;

    RevokedInfo(Date revocationTime, ReasonCode reason) {
        this.revocationTime = revocationTime;
        this.reason = reason;
    }

    public Date getRevocationTime() {
        return revocationTime;
    }

    /** The reason, or null if the responder gave none. */
    public ReasonCode getRevocationReason() {
        return reason;
    }
}
