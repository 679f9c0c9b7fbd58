// Stand-in for the outside iaik library's iaik.x509.ocsp.SingleResponse (RFC 6960); hands on to BouncyCastle.
package iaik.x509.ocsp;

import iaik.x509.extensions.ReasonCode;

import java.util.Date;

import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;

/** The status of one certificate in an OCSP response. */
public class SingleResponse {

    private final SingleResp resp;

    SingleResponse(SingleResp resp) {
        this.resp = resp;
    }

    public CertID getCertID() {
        return new CertID(resp.getCertID());
    }

    public CertStatus getCertStatus() {
        Object s = resp.getCertStatus();
        if (s == null) return new CertStatus(CertStatus.GOOD, null, null);
        if (s instanceof RevokedStatus) {
            RevokedStatus r = (RevokedStatus) s;
            return new CertStatus(CertStatus.REVOKED, new RevokedInfo(r.getRevocationTime(),
                r.hasRevocationReason() ? new ReasonCode(r.getRevocationReason()) : null), null);
        }
        return new CertStatus(CertStatus.UNKNOWN, null, new UnknownInfo());
    }

    public Date getThisUpdate() {
        return resp.getThisUpdate();
    }

    /** The next update time, or null if none is given. */
    public Date getNextUpdate() {
        return resp.getNextUpdate();
    }
}
