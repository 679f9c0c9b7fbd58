package cryptoki;

/**
 * Stand-in for a PKCS#11 (Cryptoki) library's failure: the CK_RV code a function returned.
 */
public class CryptokiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final long rv;

    public CryptokiException(long rv, String message) {
        super(message + " (CK_RV 0x" + Long.toHexString(rv) + ")");
        this.rv = rv;
    }

    public long getRv() {
        return rv;
    }
}
