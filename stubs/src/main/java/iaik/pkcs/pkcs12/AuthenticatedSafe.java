// Stand-in for the outside iaik library's iaik.pkcs.pkcs12.AuthenticatedSafe (one ContentInfo of a PFX).
package iaik.pkcs.pkcs12;

/** The bags of one authenticated safe. */
public class AuthenticatedSafe {

    private final SafeBag[] bags;

    AuthenticatedSafe(SafeBag[] bags) {
        this.bags = bags;
    }

    public SafeBag[] getSafeBags() {
        return bags;
    }
}
