// Stand-in for the outside iaik library's iaik.cms.CMSException.
package iaik.cms;

/** A CMS operation failed. */
public class CMSException extends Exception {

    public CMSException(String message) {
        super(message);
    }

    public CMSException(String message, Throwable cause) {
        super(message, cause);
    }
}
