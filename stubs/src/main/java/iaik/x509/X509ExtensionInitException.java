// Stand-in for the outside iaik library's iaik.x509.X509ExtensionInitException.
package iaik.x509;

/** An X.509 extension cannot be decoded from its encoding. */
public class X509ExtensionInitException extends X509ExtensionException {

    public X509ExtensionInitException(String message) {
        super(message);
    }
}
