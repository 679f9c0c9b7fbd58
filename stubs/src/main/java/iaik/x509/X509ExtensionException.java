// Stand-in for the outside iaik library's iaik.x509.X509ExtensionException.
package iaik.x509;

/** An X.509 extension cannot be built or encoded. */
public class X509ExtensionException extends Exception {

    public X509ExtensionException(String message) {
        super(message);
    }
}
