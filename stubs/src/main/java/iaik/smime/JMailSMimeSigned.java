// Stand-in for the outside iaik library's iaik.smime.JMailSMimeSigned: detached SignedData over a JavaMail body part.
package iaik.smime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/** SignedData whose content is a body part, signed in its canonical form (lines ending CR LF). */
public class JMailSMimeSigned extends SMimeSigned {

    /** The body part to sign; when set, it is the content. */
    public MimeBodyPart signedBodyPart;

    public JMailSMimeSigned(InputStream content, int mode) {
        super(content, mode);
    }

    @Override
    protected byte[] content() throws IOException {
        if (signedBodyPart == null) return super.content();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            signedBodyPart.writeTo(out);
        } catch (MessagingException e) {
            throw new IOException("Cannot write the signed part: " + e.getMessage(), e);
        }
        return SMimeParameters.getCanonicalizer().canonicalize(out.toByteArray());
    }
}
