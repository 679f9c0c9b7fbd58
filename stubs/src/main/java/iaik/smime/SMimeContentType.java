// Stand-in for the outside iaik library's iaik.smime.SMimeContentType: S/MIME content that sets its own part headers.
package iaik.smime;

import javax.mail.Part;

/** S/MIME content: gives its content type and sets the headers of the part that carries it. */
public interface SMimeContentType {

    String getContentType();

    void setHeaders(Part part);
}
