// Stand-in for the outside iaik library's trust-decider interface: decides on a peer's certificate in place of the
// ChainVerifier.
package iaik.security.ssl;

/** Decides whether a peer presenting this certificate message is trusted. */
public interface TrustDecider {

    boolean isTrustedPeer(SSLCertificate certificate);
}
