// Stand-in for the outside iaik library's iaik.smime.MimeMessageWriter: writes a message into a pipe on its own thread.
package iaik.smime;

import java.io.IOException;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/** A thread that writes a MIME message to a stream and closes it. */
public class MimeMessageWriter extends Thread {

    private final MimeMessage message;
    private final OutputStream out;

    public MimeMessageWriter(MimeMessage message, OutputStream out) {
        this.message = message;
        this.out = out;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            message.writeTo(out);
        } catch (IOException | MessagingException e) {
            // the reader sees the stream end early
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }
}
