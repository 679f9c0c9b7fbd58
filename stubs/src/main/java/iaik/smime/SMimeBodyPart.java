// Stand-in for the outside iaik library's iaik.smime.SMimeBodyPart: the signed content part of a multipart/signed.
package iaik.smime;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/** A body part holding the content that a JMailSMimeSigned signs. */
public class SMimeBodyPart extends MimeBodyPart {

    public SMimeBodyPart(DataHandler dataHandler, JMailSMimeSigned signedData) throws MessagingException {
        setDataHandler(dataHandler);
    }
}
