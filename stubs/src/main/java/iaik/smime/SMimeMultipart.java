// Stand-in for the outside iaik library's iaik.smime.SMimeMultipart: a JavaMail MimeMultipart for S/MIME content.
package iaik.smime;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** A MIME multipart that can be prepared for signing (its parts' headers fixed before they are hashed). */
public class SMimeMultipart extends MimeMultipart {

    protected static final Log LOG = LogFactory.getLog(SMimeMultipart.class);

    /** A multipart/mixed. */
    public SMimeMultipart() {
        super();
    }

    /** A multipart of the given subtype, e.g. "signed". */
    public SMimeMultipart(String subtype) {
        super(subtype);
    }

    public SMimeMultipart(DataSource ds) throws MessagingException {
        super(ds);
    }

    /** Takes the content type (with its boundary and parameters) of another multipart. */
    public void initFrom(SMimeMultipart other) {
        contentType = other.contentType;
    }

    /** Takes the parent part of another multipart. */
    public void bindTo(SMimeMultipart other) {
        setParent(other.getParent());
    }

    /** Fixes the headers of all parts, so that what is signed is what is written. */
    public void prepareForSigning() throws MessagingException {
        updateHeaders();
    }

    @Override
    public void updateHeaders() throws MessagingException {
        super.updateHeaders();
    }

    @Override
    public void addBodyPart(BodyPart part, int index) throws MessagingException {
        super.addBodyPart(part, index);
    }
}
