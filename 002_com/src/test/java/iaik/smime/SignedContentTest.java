/*
 * Exercises S/MIME signing with SignedContent end to end. One self-signed RSA certificate is
 * built. Then, for opaque false and true, signedMessage signs a fixed text into MIME bytes, read
 * parses them back, and the test checks that verify returns that certificate and that the text
 * survives. The non-opaque message is also altered in its raw bytes, and verify must then throw
 * SignatureException. A separate test checks the content type of a certs-only structure.
 */
package iaik.smime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SignatureException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class SignedContentTest {

    /**
     * Built from empty properties because messages here are only written to and parsed from byte
     * arrays, never sent.
     */
    private static final Session SESSION = Session.getInstance(new Properties());

    /**
     * Text, certificates and signer are set before the content goes into the message. setHeaders
     * then lets the content set its headers on it, and saveChanges updates the headers before
     * writeTo serializes the message.
     */
    private static byte[] signedMessage(boolean opaque, KeyPair kp, X509Certificate cert) throws Exception {
        SignedContent sc = new SignedContent(opaque);
        sc.setText("Pay 100 to Alice");
        sc.setCertificates(new X509Certificate[] {cert});
        sc.addSigner(kp.getPrivate(), cert);
        MimeMessage msg = new MimeMessage(SESSION);
        msg.setSubject("signed");
        msg.setContent(sc, sc.getContentType());
        sc.setHeaders(msg);
        msg.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        msg.writeTo(out);
        return out.toByteArray();
    }

    private static SignedContent read(byte[] message) throws Exception {
        MimeMessage msg = new MimeMessage(SESSION, new ByteArrayInputStream(message));
        return new SignedContent(msg.getDataHandler().getDataSource());
    }

    @Test
    public void certsOnlyIsAlwaysOpaque() throws Exception {
        // Even with opaque false, the certs-only type must come out as an application type naming
        // smime.p7c.
        String type = new SignedContent(false, SignedContent.CERTS_ONLY).getContentType();
        assertTrue(type, type.startsWith("application/") && type.contains("smime.p7c"));
    }

    @Test
    public void signsWritesReadsAndVerifiesAndATamperedMessageFails() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=Signer,O=Test");
        Date now = new Date();
        // Issuer equals subject, and the serial is 7. Validity runs from 60000 ms (one minute)
        // before now to 86400000 ms (24 hours) after it, so a small clock difference cannot make
        // the certificate not yet valid.
        byte[] encoded = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(7), new Date(now.getTime() - 60000),
            new Date(now.getTime() + 86400000L), name, kp.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
        X509Certificate cert = new X509Certificate(encoded);

        for (boolean opaque : new boolean[] {false, true}) {
            byte[] message = signedMessage(opaque, kp, cert);
            SignedContent received = read(message);
            assertEquals(cert, received.verify());
            assertTrue(((String) received.getContent()).contains("Pay 100 to Alice"));

            // ISO-8859-1 maps each byte to one char and back, so turning "Pay 100" into the
            // equally long "Pay 900" changes only the digit byte and leaves every other byte
            // intact.
            String text = new String(message, "ISO-8859-1");
            // Only the non-opaque form is altered, because there the text travels beside the
            // signature rather than inside the signed structure.
            if (!opaque) {
                byte[] tampered = text.replace("Pay 100", "Pay 900").getBytes("ISO-8859-1");
                try {
                    read(tampered).verify();
                    fail("tampered content verified");
                } catch (SignatureException expected) {
                }
            }
        }
    }
}
