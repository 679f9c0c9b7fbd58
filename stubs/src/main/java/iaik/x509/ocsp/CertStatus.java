// Stand-in for the outside iaik library's iaik.x509.ocsp.CertStatus (RFC 6960).
package iaik.x509.ocsp;

/** The status of a certificate: 0 good, 1 revoked (with RevokedInfo), 2 unknown (with UnknownInfo). */
public class CertStatus {

    public static final int GOOD = 0;
    public static final int REVOKED = 1;
    public static final int UNKNOWN = 2;

    private final int status;
    private final RevokedInfo revokedInfo;
    private final UnknownInfo unknownInfo;

    CertStatus(int status, RevokedInfo revokedInfo, UnknownInfo unknownInfo) {
        this.status = status;
        this.revokedInfo = revokedInfo;
        this.unknownInfo = unknownInfo;
    }

    public int getCertStatus() {
        return status;
    }

    public RevokedInfo getRevokedInfo() {
        return revokedInfo;
    }

    public UnknownInfo getUnknownInfo() {
        return unknownInfo;
    }
}
