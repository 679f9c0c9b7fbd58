// Stand-in for the outside iaik library's iaik.security.ssl.CipherSuiteList: an ordered list of cipher suites.
package iaik.security.ssl;

import java.util.Enumeration;
import java.util.Vector;

/** An ordered list of cipher suites, most preferred first. */
public class CipherSuiteList {

    private final Vector<CipherSuite> suites = new Vector<>();

    public CipherSuiteList() {
    }

    /**
     * The implemented suites of a group: {@link CipherSuite#CS_RSA} gives those keyed by an RSA server key (RSA and
     * DHE_RSA key exchange); any other code gives every implemented suite.
     */
    public CipherSuiteList(int group) {
        for (CipherSuite suite : CipherSuite.IMPLEMENTED.values()) {
            if (group != CipherSuite.CS_RSA || suite.getKeyExchangeAlgorithm().endsWith("RSA")) {
                suites.add(suite);
            }
        }
    }

    public void add(CipherSuite suite) {
        if (!suites.contains(suite)) suites.add(suite);
    }

    public boolean contains(CipherSuite suite) {
        return suites.contains(suite);
    }

    public Enumeration elements() {
        return suites.elements();
    }

    public int size() {
        return suites.size();
    }

    @Override
    public String toString() {
        return suites.toString();
    }
}
