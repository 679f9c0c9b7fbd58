// Stand-in for the outside iaik library's iaik.security.ssl.CipherSuite: a TLS cipher suite, its code, name and the
// key exchange, bulk cipher and MAC its name gives.
package iaik.security.ssl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cipher suite, named as in the TLS specifications: {@code TLS_<key exchange>_WITH_<cipher>_<mac>}. The suites
 * below are the ones this layer implements (AES in CBC or GCM mode, RSA or ephemeral DH key exchange).
 */
public class CipherSuite {

    /** Group code for {@link CipherSuiteList#CipherSuiteList(int)} and {@code setEnabledCipherSuites}: the suites keyed by an RSA server key. */
    public static final int CS_RSA = 2;

    static final Map<Integer, CipherSuite> IMPLEMENTED = new LinkedHashMap<>();

    public static final CipherSuite TLS_RSA_WITH_AES_128_GCM_SHA256 = define(0x009C, "TLS_RSA_WITH_AES_128_GCM_SHA256");
    public static final CipherSuite TLS_DHE_RSA_WITH_AES_128_GCM_SHA256 = define(0x009E, "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256");
    public static final CipherSuite TLS_RSA_WITH_AES_256_CBC_SHA256 = define(0x003D, "TLS_RSA_WITH_AES_256_CBC_SHA256");
    public static final CipherSuite TLS_RSA_WITH_AES_128_CBC_SHA256 = define(0x003C, "TLS_RSA_WITH_AES_128_CBC_SHA256");
    public static final CipherSuite TLS_DHE_RSA_WITH_AES_256_CBC_SHA256 = define(0x006B, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256");
    public static final CipherSuite TLS_DHE_RSA_WITH_AES_128_CBC_SHA256 = define(0x0067, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256");
    public static final CipherSuite TLS_RSA_WITH_AES_256_CBC_SHA = define(0x0035, "TLS_RSA_WITH_AES_256_CBC_SHA");
    public static final CipherSuite TLS_RSA_WITH_AES_128_CBC_SHA = define(0x002F, "TLS_RSA_WITH_AES_128_CBC_SHA");
    public static final CipherSuite TLS_DHE_RSA_WITH_AES_256_CBC_SHA = define(0x0039, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA");
    public static final CipherSuite TLS_DHE_RSA_WITH_AES_128_CBC_SHA = define(0x0033, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA");

    /** The signalling suite value of RFC 5746 (secure renegotiation); never selected. */
    public static final CipherSuite TLS_EMPTY_RENEGOTIATION_INFO_SCSV = new CipherSuite(0x00FF, "TLS_EMPTY_RENEGOTIATION_INFO_SCSV");

    private final int id;
    private final String name;
    private final String keyExchange;
    private final String cipher;
    private final String mac;

    private CipherSuite(int id, String name) {
        this.id = id;
        this.name = name;
        int with = name.indexOf("_WITH_");
        if (with < 0) {
            keyExchange = "NULL";
            cipher = "NULL";
            mac = "NULL";
        } else {
            keyExchange = name.substring(name.indexOf('_') + 1, with);
            String rest = name.substring(with + 6);
            int last = rest.lastIndexOf('_');
            cipher = rest.substring(0, last);
            mac = rest.substring(last + 1);
        }
    }

    private static CipherSuite define(int id, String name) {
        CipherSuite suite = new CipherSuite(id, name);
        IMPLEMENTED.put(id, suite);
        return suite;
    }

    /** The suite with this code; a code this layer does not implement gives a suite that is never enabled. */
    static CipherSuite get(int id) {
        CipherSuite suite = IMPLEMENTED.get(id);
        if (suite != null) return suite;
        if (id == TLS_EMPTY_RENEGOTIATION_INFO_SCSV.id) return TLS_EMPTY_RENEGOTIATION_INFO_SCSV;
        return new CipherSuite(id, String.format("UNKNOWN_0x%04X", id));
    }

    /** The implemented suite with this (TLS or JSSE) name, or null. */
    static CipherSuite byName(String name) {
        for (CipherSuite suite : IMPLEMENTED.values()) {
            if (suite.name.equals(name)) return suite;
        }
        return null;
    }

    int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The key exchange, e.g. "RSA", "DHE_RSA". */
    public String getKeyExchangeAlgorithm() {
        return keyExchange;
    }

    /** The bulk cipher, e.g. "AES_128_CBC", "AES_128_GCM". */
    public String getCipherAlgorithm() {
        return cipher;
    }

    boolean isAead() {
        return cipher.endsWith("_GCM");
    }

    int getKeyLength() {
        return cipher.contains("_256_") ? 32 : 16;
    }

    /** The bytes of IV the key block gives: the block for CBC, the 4-byte salt for GCM. */
    int getIvLength() {
        return isAead() ? 4 : 16;
    }

    /** The JCA HMAC name, or null for GCM. */
    String getMacName() {
        if (isAead()) return null;
        return mac.equals("SHA") ? "HmacSHA1" : "Hmac" + mac;
    }

    int getMacLength() {
        if (isAead()) return 0;
        return mac.equals("SHA") ? 20 : mac.equals("SHA384") ? 48 : 32;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CipherSuite && ((CipherSuite) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
