// Part of the stand-in for the outside iaik library's iaik.smime: the JavaMail content handler (named in
// META-INF/mailcap) that writes S/MIME signed content into a part and reads it back as a stream.
package iaik.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;

/** Writes SMimeSigned data and S/MIME multiparts; gives received content as its decoded stream. */
public class SMimeContentHandler implements DataContentHandler {

    private static final DataFlavor FLAVOR = new ActivationDataFlavor(InputStream.class, "application/pkcs7-mime",
        "S/MIME");

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {FLAVOR};
    }

    @Override
    public Object getTransferData(DataFlavor flavor, DataSource ds) throws IOException {
        return getContent(ds);
    }

    @Override
    public Object getContent(DataSource ds) throws IOException {
        return ds.getInputStream();
    }

    @Override
    public void writeTo(Object obj, String mimeType, OutputStream out) throws IOException {
        if (obj instanceof SMimeSigned) {
            ((SMimeSigned) obj).writeTo(out);
        } else if (obj instanceof Multipart) {
            try {
                ((Multipart) obj).writeTo(out);
            } catch (MessagingException e) {
                throw new IOException(e.getMessage(), e);
            }
        } else if (obj instanceof InputStream) {
            ((InputStream) obj).transferTo(out);
        } else {
            throw new IOException("Cannot write " + obj.getClass().getName() + " as " + mimeType);
        }
    }
}
