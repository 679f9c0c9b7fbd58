// Stand-in for the outside iaik library's iaik.security.ssl.ChainVerifier: checks the certificate chain a peer sends.
package iaik.security.ssl;

import java.security.Principal;
import java.security.cert.X509Certificate;

/**
 * Checks a peer's certificate chain: each certificate is within its validity and signed by the next one. This base
 * verifier holds no trusted roots (subclasses bring them); on a client it also checks, when asked, that the server's
 * certificate names the host connected to.
 */
public class ChainVerifier {

    private boolean checkServerName;

    public void setCheckServerName(boolean checkServerName) {
        this.checkServerName = checkServerName;
    }

    boolean getCheckServerName() {
        return checkServerName;
    }

    /** The subjects of the trusted roots, sent in a certificate request; null when there are none. */
    public Principal[] getTrustedPrincipalsArray() {
        return null;
    }

    /** Whether the chain (peer's certificate first) holds together; a missing or empty chain fails. */
    public boolean verifyChain(X509Certificate[] chain, Object transport) {
        if (chain == null || chain.length == 0) return false;
        try {
            for (int i = 0; i < chain.length; i++) {
                chain[i].checkValidity();
                if (i + 1 < chain.length) chain[i].verify(chain[i + 1].getPublicKey());
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether the certificate names this host, by a DNS or IP subject alternative name or the subject's CN. */
    static boolean matchesServerName(X509Certificate cert, String host) {
        try {
            if (cert.getSubjectAlternativeNames() != null) {
                for (java.util.List<?> name : cert.getSubjectAlternativeNames()) {
                    if (host.equalsIgnoreCase(String.valueOf(name.get(1)))) return true;
                }
            }
            for (String rdn : cert.getSubjectX500Principal().getName().split(",")) {
                if (rdn.trim().equalsIgnoreCase("CN=" + host)) return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
