package iaik.smime;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationWarningException;
import com.solrator.toolkit.exceptions.TimeStampException;
import com.solrator.toolkit.timestamp.TimeStampClient;
import com.solrator.toolkit.x509.CertVerifier;

import iaik.DebugCMS;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.utils.InternalErrorException;
import iaik.utils.LineInputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

public class SignedContent extends SMimeMultipart implements SMimeContentType {

    private static boolean debugOutput = false;

    static {
        // Debug output is on only when both the global debug mode and this class's flag are set.
        debugOutput = DebugCMS.getDebugMode() && debugOutput;
    }

    private int blockSize = 2048;

    SMimeSigned signedData;

    DataHandler dataHandler;

    boolean opaque = true;

    boolean fromPkcs7 = false;

    String smimeType;

    SMimeContentType parentContent;

    /**
     * Lets the given object set its headers on the mimePart if it is an
     * instance of <code>SMimeContentType</code>.
     *
     * @param mimePart
     *            the part where the headers have to be set
     * @param source
     *            the source of the headers
     */
    private static void applyHeaders(Part mimePart, Object source) {

        // Objects that are not SMimeContentType leave the part's headers unchanged.
        if (source instanceof SMimeContentType) {
            ((SMimeContentType) source).setHeaders(mimePart);
        }
    }

    /**
     * The smime type of signed data content.
     */
    public static final String SIGNED_DATA = "signed-data";

    public static final String CERTS_ONLY = "certs-only";

    MimeMessage mimeMessage;

    String contentTransferEncoding;

    Header[] headers;

    /**
     * Creates an empty SignedContent to which signature can be added.
     *
     * @param opaque if true, the signature is generated over the whole
     *      body part including headers. Otherwise the signature is added
     *      as separated part into a multipart/signed data structure.
     * @param smimeType the smimeType, currently one of 'null' or 'certs-only'
     */
    public SignedContent(boolean opaque, String smimeType) {

        super("signed");
        this.opaque = opaque;

        if (smimeType != null) {
            this.smimeType = smimeType.trim();
            if (this.smimeType.length() > 0) {

                // A certs-only message is flagged opaque here; setHeaders and writeTo read this
                // field.
                if (CERTS_ONLY.equals(this.smimeType)) {
                    this.opaque = true;
                }
            }
        }

        if (this.opaque) {

            // must create SMimeSigned with null parameters
            signedData = new SMimeSigned((InputStream) null, 1);

            ContentType ct = new ContentType(
                    "application", SMimeParameters.opaqueSubType, null);
            ct.setParameter("name", "smime.p7m");

            // smime-type is added only when it is non-blank after trimming. certs-only also
            // switches the file name to smime.p7c.
            if (this.smimeType != null && this.smimeType.length() > 0) {
                ct.setParameter("smime-type", this.smimeType);
                if (CERTS_ONLY.equals(this.smimeType)) {
                    ct.setParameter("name", "smime.p7c");
                }
            }

            // Replaces any content type set by the superclass constructor.
            this.contentType = ct.toString();

        } else {

            // must create SmimeSigned with null parameters
            signedData = new JMailSMimeSigned((InputStream) null, 2);
            // Detached content starts with micalg=sha1. addSigner with a digest algorithm, and
            // writeTo, replace it.
            contentType = buildContentType(AlgorithmID.sha1);
        }
    }

    /**
     * Parses the current content type, adds the protocol parameter and sets micalg for the given
     * digest. SHA-256 gives micalg=sha256, and both sha and sha1 give sha1. Any other digest
     * throws IllegalArgumentException, and a null digest fails on getName. A ParseException of the
     * stored content type is rethrown unchecked as InternalErrorException.
     */
    private String buildContentType(AlgorithmID digestAlgorithm)
                                            throws IllegalArgumentException  {

        try {
            ContentType ct = new ContentType(contentType);

            ct.setParameter("protocol", SMimeParameters.signatureContentType);
            String micalg;

            if (AlgorithmID.sha.equals(digestAlgorithm)
                    || AlgorithmID.sha1.equals(digestAlgorithm))
                micalg = "sha1";
            else if (AlgorithmID.sha224.equals(digestAlgorithm))
                micalg = "sha224";
            else if (AlgorithmID.sha256.equals(digestAlgorithm))
                micalg = "sha256";
            else if (AlgorithmID.sha384.equals(digestAlgorithm))
                micalg = "sha384";
            else if (AlgorithmID.sha512.equals(digestAlgorithm))
                micalg = "sha512";
            else if (AlgorithmID.md5.equals(digestAlgorithm))
                micalg = "md5";
            else
                throw new IllegalArgumentException(
                        "Unsupported digest algorithm" +
                        "; Found: '" + digestAlgorithm.getName()
                        + "', Supported: [" +
                        "'" + AlgorithmID.md5.getName() +
                        ", '" + AlgorithmID.sha.getName() +
                        ", '" + AlgorithmID.sha1.getName() +
                        ", '" + AlgorithmID.sha224.getName() +
                        ", '" + AlgorithmID.sha256.getName() +
                        ", '" + AlgorithmID.sha384.getName() +
                        ", '" + AlgorithmID.sha512.getName() + "']" );

            ct.setParameter("micalg", micalg);

            return ct.toString();

        } catch (ParseException ex) {
            throw new InternalErrorException(ex);
        }
    }

    /**
     * Creates a SignedContent for the given content to which signature can be added.
     *
     * @param content the content which should be signed
     * @param opaque if true, the signature is generated over the whole
     *      body part including headers. Otherwise the signature is added
     *      as separated part into a multipart/signed data structure.
     * @exception MessagingException
     */
    public SignedContent(SMimeContentType content, boolean opaque)
        throws MessagingException
    {
        this(opaque);
        setContent(content, content.getContentType());
    }

    /**
     * Creates an empty SignedContent to which signature can be added.
     *
     * @param opaque If true, the signature is generated over the whole
     *      body part including headers. Otherwise the signature is added
     *      as separated part into a multipart/signed data structure.
     */
    public SignedContent(boolean opaque) {
        this(opaque, null);
    }

    /**
     * Creates a SignedContent from a DataSource.
     *
     * @param ds The datasource to parse.
     */
    public SignedContent(DataSource ds)
        throws IOException
    {
        try {

            this.ds = ds;
            ContentType ct = new ContentType(ds.getContentType());
            contentType = ct.toString();

            // A missing smime-type parameter is taken as signed-data.
            smimeType = ct.getParameter("smime-type");

            if (smimeType == null)
                smimeType = SIGNED_DATA;

            if (ct.match("multipart/signed")) {

                opaque = false;

                String boundary = ct.getParameter("boundary");
                String micAlg = ct.getParameter("micalg");

                // micalg may list several algorithms. When none is found, the constructor fails
                // with IOException before any content is read.
                AlgorithmID[] digestAlgorithms =
                    SecurityProvider.getSecurityProvider().getMicAlgs(micAlg);

                if (digestAlgorithms == null || digestAlgorithms.length == 0) {
                    throw new IOException("Unknown MIC algorithm: " + micAlg);
                }

                LineInputStream lis = new LineInputStream(ds.getInputStream());
                try {
                // Signed content starts after the first boundary; anything before it is skipped.
                MimeBoundaryUtil.skipToNextBoundary(lis, boundary);

                // create signed data from a canonicalizing input stream
                // started after reading off the boundary
                signedData = new SMimeSigned(
                        SMimeParameters.getCanonicalizer().canonicalizeInputStream(lis, boundary),
                        digestAlgorithms);

                // Both this parse and the header loop below read from lis, so the content part has
                // to be consumed here first. Only then does the loop see the headers of the
                // signature part; moving this call after the loop would hand the signature part to
                // the content parser.
                this.dataHandler = getDataHandler();

                fromPkcs7 = false;

                // read off the headers of the next part to find its transfer encoding
                String encoding = "7bit";
                String line;
                // Reads the signature part's header lines up to the blank line that ends them, or
                // to end of stream. Matching is by substring on the lowercased line, tested in the
                // order below. With no Content-Transfer-Encoding line the encoding stays 7bit.
                do {
                    line = lis.readLine();

                    if (line == null) break;
                    String lowerLine = line.toLowerCase();
                    if (lowerLine.indexOf("content-transfer-encoding") != -1) {
                        if (lowerLine.indexOf("binary") != -1) {
                            encoding = "binary";
                        } else if (lowerLine.indexOf("base64") != -1) {
                            encoding = "base64";
                        } else if (lowerLine.indexOf("8bit") != -1) {
                            encoding = "8bit";
                        } else if (lowerLine.indexOf("quoted-printable") != -1) {
                            encoding = "quoted-printable";
                        }
                    }

                    if (debugOutput) System.out.println(line);

                } while (line.length() > 0);

                // Whatever follows those headers is the encoded signature. It is decoded with the
                // encoding found above before being parsed.
                signedData.decode(MimeUtility.decode(lis, encoding));
                } finally {
                    lis.close();
                }

            } else if (ct.match("application/x-pkcs7-mime")
                    || ct.match("application/pkcs7-mime")) {

                // get signed data and create SignedData object
                signedData = new SMimeSigned(ds.getInputStream());

                // A certs-only message has no signed content, so no data handler is created.
                if (smimeType.equals(CERTS_ONLY)) {
                    this.dataHandler = null;
                } else {
                    this.dataHandler = getDataHandler();
                }

                fromPkcs7 = true;

            } else {
                // Any other content type is rejected; contentType holds the parsed type here.
                throw new IOException("Unknown mime type: " + contentType);
            }

        } catch (MessagingException ex) {
            // Reported as IOException to fit the declared signature; the original message is not
            // carried over.
            throw new IOException("Error reading message content.");
        }
    }

    /*
     * Set in the content to be signed.
     */
    public void setDataHandler(DataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    public void setContent(Object content, java.lang.String type) {
        setDataHandler(new DataHandler(content, type));
    }

    public void setText(java.lang.String content) {
        setDataHandler(new DataHandler(content, "text/plain"));
    }

    public void setContent(Multipart content) {
        setDataHandler(new DataHandler(content, content.getContentType()));
    }

    @Override
    public void addBodyPart(BodyPart part)
        throws MessagingException
    {
        // Parts are assembled only in writeTo; adding them directly is refused.
        throw new MessagingException("No supported for SignedContent!");
    }

    @Override
    public void addBodyPart(BodyPart part, int index)
        throws MessagingException
    {
        throw new MessagingException("No supported for SignedContent!");
    }

    public void setContentContentTransferEncoding(String encoding) {
        contentTransferEncoding = encoding;
    }

    public void setContentContentHeaders(Header[] headers) {
        this.headers = headers;
    }


    /**
     * Verify the signature using the embedded certificates. Return the
     * certificate of the signer.
     *
     * @return The certificate of the signer.
     * @exception SignatureException If the signature is not valid .
     */
    public X509Certificate verify()
        throws java.security.SignatureException
    {
        return verify(0);
    }

    private Session session;

    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * Verify the signature using the embedded certificates. Return the
     * certificate of the signer.
     *
     * @param signerIndex The signer info for which to verify the signature.
     * @return The certificate of the signer.
     * @exception SignatureException If the signature is not valid .
     */
    public X509Certificate verify(int signerIndex)
        throws java.security.SignatureException
    {
        // Certs-only content has no signature to verify. A missing SignedData is reported as
        // NullPointerException rather than SignatureException.
        if (smimeType != null && smimeType.equals(CERTS_ONLY)) {
            throw new SignatureException("S/MIME message contains only certificates!");
        }

        if (signedData == null) {
            throw new NullPointerException("Cannot verify signature; no SignedData set!");
        }
        SMIMECounter.getInstance().trigger(13);
        return signedData.verify(signerIndex);
    }

    /**
     * Verify the signature of the first signer using the supplied public key.
     *
     * @param key The public key to verify the signature.
     * @exception SignatureException If the signature is not valid .
     */
    public void verify(java.security.PublicKey key)
        throws java.security.SignatureException
    {
        verify(key, 0);
    }


    /**
     * Verify the signature using the supplied public key.
     *
     * @param key The public key to verify the signature.
     * @param signerIndex The signer info for which to verify the signature.
     * @exception SignatureException If the signature is not valid .
     */
    public void verify(java.security.PublicKey key, int signerIndex)
        throws java.security.SignatureException
    {
        if (smimeType != null && smimeType.equals(CERTS_ONLY)) {
            throw new SignatureException("S/MIME message contains only certificates!");
        }

        if (signedData == null) {
            throw new NullPointerException("Cannot verify signature; no SignedData set!");
        }

        signedData.verify(key, signerIndex);
        // Counted only after verification returned without an exception; the other verify methods
        // count before verifying.
        SMIMECounter.getInstance().trigger(13);
    }

    /**
     * Verify the signature using the supplied certificate.
     *
     * @param cert The certificate to verify the signature.
     * @return The signer info which belongs to the certificate which was used
     *      to verify the signature.
     * @exception SignatureException If the signature is not valid .
     */
    public SignerInfo verify(X509Certificate cert)
        throws java.security.SignatureException
    {
        if (smimeType != null && smimeType.equals(CERTS_ONLY)) {
            throw new SignatureException("S/MIME message contains only certificates!");
        }

        if (signedData == null) {
            throw new NullPointerException("Cannot verify signature; no SignedData set!");
        }
        SMIMECounter.getInstance().trigger(13);
        return signedData.verify(cert);
    }

    /**
     * Verify the signature using the given CertVerifier.
     *
     * This method uses the given verifier to verify the signature using the
     * signers certificate at the given signer index and to validate that
     * certificate.
     *
     * @param signerIndex The signer info for which to verify the signature.
     * @param verifier the CertVerifier used for verification and validation.
     * @return the X509Certificate of the signer.
     * @exception SignatureException If the signature is not valid .
     * @exception CertificationException if the signers X509Certificate is invalid
     *      using the given CertVerifier
     * @exception TimeStampException
     * @exception RevocationWarningException
     */
    public X509Certificate verifyAndValidate(int signerIndex,
                                             CertVerifier verifier)
        throws SignatureException, CertificationException,
               TimeStampException, RevocationWarningException {

        if (CERTS_ONLY.equals(smimeType)) {
            throw new SignatureException(
                "S/MIME message contains only certificates!");
        }

        if (signedData == null) {
            throw new NullPointerException(
                "Cannot verify signature; no SignedData set!");
        }
        SMIMECounter.getInstance().trigger(13);
        return signedData.verifyAndValidate(signerIndex, verifier);
    }

    /**
     * Verify the signature using the given CertVerifier.
     *
     * This method uses the given verifier to verify the signature using the
     * given signer's certificate and to validate that certificate.
     *
     * @param cert the certificate of the signer whose signature is verified.
     * @param verifier the CertVerifier used for verification and validation.
     * @return the signer info which belongs to the given certificate.
     * @exception SignatureException If the signature is not valid .
     * @exception CertificationException if the signers X509Certificate is invalid
     *      using the given CertVerifier
     * @exception TimeStampException
     * @exception RevocationWarningException
     */
    public SignerInfo verifyAndValidate(X509Certificate cert,
                                        CertVerifier verifier)
        throws SignatureException, CertificationException,
               TimeStampException, RevocationWarningException {

        if (CERTS_ONLY.equals(smimeType)) {
            throw new SignatureException(
                "S/MIME message contains only certificates!");
        }

        if (signedData == null) {
            throw new NullPointerException(
                "Cannot verify signature; no SignedData set!");
        }
        SMIMECounter.getInstance().trigger(13);
        return signedData.verifyAndValidate(cert, verifier);
    }

    /**
     * Return the content as object.
     *
     * @return The content as object.
     */
    public Object getContent()
        throws IOException, MessagingException
    {
        return getDataHandler().getContent();
    }

    /**
     * Return the DataHandler object for the message data.
     *
     * @return The READY DataHandler object.
     */
    public DataHandler getDataHandler()
        throws MessagingException
    {
        // Parses the signed content once into a MimeMessage without a session and caches its
        // handler. For leaf content the Content-Transfer-Encoding is kept so writeTo can reapply
        // it. Multipart and message content carry their encodings on the inner parts.
        if (dataHandler == null && this.signedData != null) {
            LOG.trace("SignedContent: getDataHandler() - creating new Mime Message() from SMimeSigned");
            mimeMessage = new MimeMessage(null, signedData.getInputStream());
            dataHandler = mimeMessage.getDataHandler();

            String cType = dataHandler.getContentType();
            if (!cType.startsWith("multipart") && !cType.startsWith("message")) {
                contentTransferEncoding = mimeMessage.getHeader("Content-Transfer-Encoding", null);
            }
        }
        return dataHandler;
    }

    /**
     * Return the content of this message as stream.
     *
     * @return A stream to read the decoded content data.
     * @exception IOException
     * @exception MessagingException
     */
    public InputStream getInputStream()
            throws IOException, MessagingException {
        return getDataHandler().getInputStream();
    }

    /**
     * Returns a stream from which the contained message can be read; the
     * message is written into it by a separate writer thread.
     *
     * @return a stream with the message.
     * @exception IOException if there is no message or the pipe cannot be set up
     */
    public InputStream getContentInputStream()
            throws IOException {

        try {
            if (dataHandler == null) {
                dataHandler = getDataHandler();
            }
            // mimeMessage is set only by the parse in getDataHandler or by an opaque writeTo.
            // Content given through setContent or setDataHandler has none until then.
            if (mimeMessage == null) {
                throw new IOException("No message to read!");
            }

            // The caller reads from pipeIn while the writer thread fills pipeOut. If nothing
            // reads, that thread blocks once the pipe buffer is full.
            PipedOutputStream pipeOut = new PipedOutputStream();
            PipedInputStream pipeIn = new PipedInputStream(pipeOut);
            MimeMessageWriter messageWriter =
                new MimeMessageWriter(mimeMessage, pipeOut);

            // start message writer thread
            messageWriter.start();

            LOG.trace("SignedContent: getContentInputStream() - starting Message Pipe");
            return pipeIn;

        } catch (Exception ex) {
            // Any failure, including pipe setup, is reported as IOException carrying only the
            // message.
            throw new IOException(ex.getMessage());
        }

    }

    public void setCertificates(java.security.cert.Certificate[] certificates) {
        signedData.setCertificates(certificates);
    }

    public void setCRLs(X509CRL[] crls) {
        signedData.setCRLs(crls);
    }

    /**
     * Set the headers for the mime bodypart.
     *
     * @param bodyPart The mime bodypart.
     */
    public void setHeaders(Part bodyPart) {

        try {
            // Only opaque output gets the attachment disposition, file name and base64 encoding.
            // Detached output leaves the part's headers unchanged.
            if (opaque) {
                bodyPart.setDisposition(Part.ATTACHMENT);
                if (CERTS_ONLY.equals(smimeType)) {
                    bodyPart.setFileName("smime.p7c");
                } else {
                    bodyPart.setFileName("smime.p7m");
                }
                bodyPart.setHeader("Content-Transfer-Encoding", "base64");
            }
        } catch (MessagingException ex) {
            throw new InternalErrorException(ex);
        }
    }

    /**
     * Set the block size for writting the signature.
     *
     * @param blockSize The block size.
     */
    public void setBlockSize(int blockSize) {

        // Zero and negative sizes are all stored as 0 and passed as such to SMimeSigned.writeTo.
        if (blockSize <= 0) {
            this.blockSize = 0;
        } else {
            this.blockSize = blockSize;
        }
    }

    public java.security.cert.Certificate[] getCertificates() {
        // Null when no SignedData is set; getSignerInfos has no such check.
        return signedData == null ? null : signedData.getCertificates();
    }

    public X509CRL[] getCRLs() {
        return signedData == null ? null : signedData.getCRLs();
    }

    /**
     * The smimeType of this content.
     */
    public String getSMimeType() {
        return smimeType;
    }

    public SignerInfo[] getSignerInfos() {
        return signedData.getSignerInfos();
    }

    /**
     * Add another signer to the signed content.
     *
     * @param privateKey The signers private key.
     * @param signerCert The signers certificate.
     * @exception NoSuchAlgorithmException If the implementations of some
     *      crypto algorithm is not available.
     */
    public void addSigner(PrivateKey privateKey, X509Certificate signerCert)
        throws java.security.NoSuchAlgorithmException
               , InvalidKeyException {
        // Key usage is checked first, so no signer is added for a certificate that excludes
        // signing. The content type is not rebuilt here; writeTo adjusts micalg from the digest
        // algorithms.
        checkKeyUsage(signerCert);
        signedData.addSigner
            (privateKey, new IssuerAndSerialNumber(signerCert));
    }

    /**
     * Add another signer to the signed content.
     *
     * @param privateKey The signers private key.
     * @param signerCert The signers certificate.
     * @param certificate An additional certificate passed on to the signer; may be null.
     * @param include Flag passed on together with the additional certificate.
     * @exception NoSuchAlgorithmException If the implementations of some
     *      crypto algorithm is not available.
     */
    public void addSigner(PrivateKey privateKey, X509Certificate signerCert, X509Certificate certificate, boolean include)
        throws NoSuchAlgorithmException, InvalidKeyException {
        checkKeyUsage(signerCert);
        if (certificate == null) {
            signedData.addSigner
                (privateKey, new IssuerAndSerialNumber(signerCert));
        } else {
            signedData.addSigner
                (privateKey, new IssuerAndSerialNumber(signerCert),
                      new IssuerAndSerialNumber(certificate), include);
        }
    }

    /**
     * Add another signer to the signed content.
     *
     * @param privateKey The signers private key.
     * @param signerCert The signers certificate.
     * @param digestAlgorithm The digest algorithm to use for this signer
     * @param signatureAlgorithm The signature algorithm to use for this signer
     * @exception NoSuchAlgorithmException If the implementations of some
     *      crypto algorithm is not available.
     */
    public void addSigner(PrivateKey privateKey, X509Certificate signerCert,
                          AlgorithmID digestAlgorithm,
                          AlgorithmID signatureAlgorithm)
        throws NoSuchAlgorithmException, InvalidKeyException {

        checkKeyUsage(signerCert);
        // The signer is added before the content type is rebuilt. An unsupported digest therefore
        // leaves the signer in place while this method throws IllegalArgumentException. For
        // detached content, micalg names this signer's digest; writeTo rewrites it from all
        // signers' digests.
        signedData.addSigner(privateKey,
                             new IssuerAndSerialNumber(signerCert),
                             digestAlgorithm, signatureAlgorithm);

        if (opaque == false) {
            contentType = buildContentType(digestAlgorithm);
        }
    }


    /**
     * Add another signer to the signed content.
     *
     * @param privateKey The signers private key.
     * @param signerCert The signers certificate.
     * @param digestAlgorithm The digest algorithm to use for this signer
     * @param signatureAlgorithm The signature algorithm to use for this signer
     * @exception NoSuchAlgorithmException If the implementations of some
     *      crypto algorithm is not available.
     */
    public void addSigner(PrivateKey privateKey, X509Certificate signerCert,
                          AlgorithmID digestAlgorithm,
                          AlgorithmID signatureAlgorithm,
                          X509Certificate crt,
                          boolean signingCertificateV2)
        throws NoSuchAlgorithmException, InvalidKeyException {

        // Same order and micalg handling as the four-argument variant: the signer is added first,
        // then the detached content type is rebuilt.
        checkKeyUsage(signerCert);
        if (crt == null) {
            signedData.addSigner(privateKey,
                                 new IssuerAndSerialNumber(signerCert),
                                 digestAlgorithm, signatureAlgorithm);
        } else {
            signedData.addSigner(privateKey,
                                 new IssuerAndSerialNumber(signerCert),
                                 digestAlgorithm, signatureAlgorithm,
                                 new IssuerAndSerialNumber(crt),
                                 signingCertificateV2);
        }

        if (opaque == false) {
            contentType = buildContentType(digestAlgorithm);
        }
    }

    /**
     * Add another signer to the signed content.
     *
     * @param privateKey The signers private key.
     * @param signerCert The signers certificate.
     * @param digestAlgorithm The digest algorithm to use for this signer
     * @param signatureAlgorithm The signature algorithm to use for this signer
     * @param authenticatedAttributes The attributes to sign.
     * @exception NoSuchAlgorithmException If the implementations of some
     *      crypto algorithm is not available.
     */
    public void addSigner(PrivateKey privateKey, X509Certificate signerCert,
                          AlgorithmID digestAlgorithm,
                          AlgorithmID signatureAlgorithm,
                          Attribute[] authenticatedAttributes)
        throws NoSuchAlgorithmException, InvalidKeyException {

        // Same order and micalg handling as the four-argument variant.
        checkKeyUsage(signerCert);
        signedData.addSigner(privateKey,
                             new IssuerAndSerialNumber(signerCert),
                             digestAlgorithm, signatureAlgorithm,
                             authenticatedAttributes);

        if (opaque == false) {
            contentType = buildContentType(digestAlgorithm);
        }
    }

    /**
     * Output the mime object. This method is normally used to write a message
     * to a socket.
     *
     * @param ostream The output stream to write to.
     * @exception IOException
     * @exception MessagingException
     */
    @Override
    public void writeTo(OutputStream ostream) throws IOException, MessagingException {

        if (opaque) {

            InputStream in = null;

            try {
                if (CERTS_ONLY.equals(smimeType)) {

                    LOG.trace("SignedContent: writeTo() - SmimeType is certs-only");
                    // A certs-only message must carry at least one certificate or CRL. The
                    // IOException is rethrown as MessagingException by the catch below.
                    if ((signedData.getCertificates() == null ||
                         signedData.getCertificates().length == 0) &&
                        (signedData.getCRLs() == null ||
                         signedData.getCRLs().length == 0)) {

                        throw new IOException("Whether certificates nor crls are specified for certs-only message!");
                    }

                } else {

                    // Opaque content other than certs-only needs something to sign. setContent,
                    // setText, setDataHandler or parsing supplies the data handler.
                    if (dataHandler == null) {
                        throw new MessagingException(
                                "Cannot send message! No data handler available!");
                    }
                    String cType = dataHandler.getContentType();
                    boolean skipCopy = false;

                    // An embedded MimeMessage is signed as it stands, after saveChanges. Its own
                    // headers are kept, and the header and encoding overrides below are not
                    // applied to it.
                    if (cType.startsWith("message")) {
                        Object message = dataHandler.getContent();
                        if (message instanceof MimeMessage) {
                            mimeMessage = (MimeMessage) message;
                            mimeMessage.saveChanges();
                            skipCopy = true;
                        }
                    }

                    if (!skipCopy) {
                        mimeMessage = new MimeMessage(session);
                        LOG.trace("SignedContent: writeTo() - creating new Mime Message");
                        mimeMessage.setDataHandler(dataHandler);
                        applyHeaders(mimeMessage, dataHandler.getContent());
                        LOG.trace("SignedContent: writeTo() - setting Data Handler in new Mime Message");

                        if (cType.startsWith("message") ||
                            cType.startsWith("multipart")) {
                            // no transfer encoding here; they apply to inner parts
                        } else {
                            // these headers are default set by MimeBodypart
                            if (headers != null) {
                                for (int i = 0; i < headers.length; i++) {
                                    mimeMessage.setHeader(headers[i].getName(),
                                                          headers[i].getValue());
                                }
                            }

                            // transfer encoding is set by the application
                            if (contentTransferEncoding != null) {
                                mimeMessage.setHeader("Content-Transfer-Encoding",
                                                      contentTransferEncoding);
                            }
                        }
                        LOG.trace("SignedContent: writeTo() - save Mime Message");
                        // saveChanges must run before the two removals below, because saveChanges
                        // is what adds Message-ID and Mime-Version. The inner entity is signed and
                        // written without them.
                        mimeMessage.saveChanges();

                        // JavaMail often times stamps at this point a Message-ID header
                        // onto the message: remove it and Mime-Version header
                        mimeMessage.removeHeader("Message-ID");
                        mimeMessage.removeHeader("Mime-Version");

                        LOG.trace("SignedContent: writeTo() - remove extraneous Mime Headers");
                    }

                    // The message is serialized into the pipe by a separate thread while
                    // signedData reads it during writeTo. Writing and reading a Java pipe on one
                    // thread can block forever once the pipe buffer fills. The writer must be
                    // started and the stream set before signedData.writeTo is called.
                    PipedOutputStream pipeOut = new PipedOutputStream();
                    in = new PipedInputStream(pipeOut);
                    MimeMessageWriter messageWriter =
                        new MimeMessageWriter(mimeMessage, pipeOut);

                    // start message writer thread
                    messageWriter.start();
                    signedData.setInputStream(in);
                }

                LOG.trace("SignedContent: writeTo() - call SMimeSigned.writeTo()");
                signedData.writeTo(ostream, blockSize);
                SMIMECounter.getInstance().trigger(12);

            } catch (Exception ex) {
                throw new MessagingException(ex.toString());
            } finally {
                // Closing the read end also stops the writer thread's pipe if signing ended early.
                if (in != null) {
                    in.close();
                }
            }


        } else { // not opaque

            try {
                /*
                 * Fix the micalg in the content type header. Only when algorithm
                 * was not SHA1 (the default), since then the whole content-type header
                 * is already created.
                 */
                AlgorithmID[] digestAlgorithms = signedData.getDigestAlgorithms();
                // With exactly one digest algorithm equal to SHA-1, the micalg set by the
                // constructor is already right. Otherwise micalg is rebuilt from all signers'
                // digest algorithms, joined by commas without spaces; two signers give
                // "first,second". A null list keeps the existing header.
                if (digestAlgorithms != null && !(digestAlgorithms.length == 1 &&
                                                  digestAlgorithms[0].equals(AlgorithmID.sha1))) {

                    String micAlg = "";
                    for (int i = 0; i < digestAlgorithms.length; ++i) {
                        if (i > 0) micAlg += ",";
                        try {
                            micAlg += digestAlgorithms[i].getImplementationName();
                        } catch (NoSuchAlgorithmException ex) {
                            micAlg += digestAlgorithms[i].getAlgorithm().getName();
                        }
                    }

                    ContentType ct = new ContentType(this.contentType);
                    ct.setParameter("micalg", micAlg);
                    this.contentType = ct.toString();
                }

            } catch (ParseException ex) {
                throw new InternalErrorException(ex);
            }

            /*
             * Create the p7s body part, writing the p7s data to an
             * attachment under the name smime.p7s.
             */
            MimeBodyPart p7s = new MimeBodyPart();
            ContentType ct = new ContentType(SMimeParameters.signatureContentType);
            ct.setParameter("name", "smime.p7s");
            // The SignedData object itself is the content of the signature part. It is written
            // base64-encoded as an attachment named smime.p7s.
            p7s.setContent(signedData, ct.toString());
            p7s.setDisposition(Part.ATTACHMENT);
            p7s.setFileName("smime.p7s");
            p7s.setHeader("Content-Transfer-Encoding", "base64");

            /*
             * Create the body part holding the signed content.
             */
            SMimeBodyPart msgBody = new SMimeBodyPart(dataHandler,
                                                      (JMailSMimeSigned) signedData);


            // Lets S/MIME content set its own headers on the signed body part before the
            // type-specific handling below.
            applyHeaders(msgBody, dataHandler.getContent());

            String cType = dataHandler.getContentType();
            LOG.trace("SignedContent: writeTo() - ContentType is: " + cType);
            // Multipart content must be an SMimeMultipart so it can be prepared for signing. A
            // nested multipart/signed is written unchanged.
            if (cType.startsWith("multipart")) {
                if (!cType.startsWith("multipart/signed")) {
                    LOG.trace("SignedContent: writeTo() - ContentType is multipart/signed!");
                    Object content = dataHandler.getContent();
                    if (!(content instanceof SMimeMultipart)) {
                        throw new MessagingException("Please use SMimeMultipart instead of MimeMultipart!");
                    }
                    SMimeMultipart mpart = (SMimeMultipart) content;
                    mpart.prepareForSigning();
                }
            } else if (cType.startsWith("message")) {
                // no transfer encoding here; they apply to inner parts
            } else {
                // these headers are default set by MimeBodypart
                if (headers != null) {
                    for (int i = 0; i < headers.length; i++) {
                        msgBody.setHeader(headers[i].getName(), headers[i].getValue());
                    }
                }

                // transfer encoding is set by the application
                if (contentTransferEncoding != null) {
                    msgBody.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
                }
            }

            ((JMailSMimeSigned) signedData).signedBodyPart = msgBody;

            SMimeMultipart multiPart = new SMimeMultipart();

            multiPart.initFrom(this);
            multiPart.bindTo(this);

            // multipart/signed carries the signed content first and the signature second. This
            // works here because multiPart is a plain SMimeMultipart, not this class, which
            // refuses added parts.
            multiPart.addBodyPart(msgBody, 0);
            multiPart.addBodyPart(p7s,     1);

            LOG.trace("SignedContent: writeTo() - added bodyPart and signature to message!");

            multiPart.updateHeaders();
            multiPart.writeTo(ostream);
        }

    }


    /*
     * Check the key usage: at least one of
     * [digitalSignature, nonRepudiation] must be set.
     */
    private void checkKeyUsage(X509Certificate signerCert)
            throws InvalidKeyException {

        // Runs before any signer is added. A certificate without the key usage extension is
        // accepted; otherwise one of the two bits below must be set.
        KeyUsage keyUsage = signerCert.getKeyUsageExtension();
        if (keyUsage == null) {
            return; // ok
        }
        // 1: digitalSignature, 2: nonRepudiation
        if (keyUsage.isSet(1) ||
            keyUsage.isSet(2)) {
            return; // ok
        }
        throw new InvalidKeyException(
            "Invalid key usage: Certificate cannot be used for " +
            "signing (key usage must permit 'digitalSignature' or 'nonRepudiation')");
    }

    /**
     * Request a signature time stamp token from the TimeStampClient.
     * Does nothing if no signed data is set.
     *
     * @param client the TimeStampClient used to obtain the time stamp token
     */
    public void requestTimeStamp(TimeStampClient client) {
      // Without SignedData there is nothing to stamp, so the call is ignored.
      if( signedData == null )
        return;
      signedData.requestTimeStamp( client );
    }

    /**
     * Request a signature time stamp token from the TimeStampClient for
     * the SignerInfo identified by the given signerIndex.
     * Does nothing if no signed data is set.
     *
     * @param client the TimeStampClient used to obtain the time stamp token
     * @param signerIndex the index of the SignerInfo for which to obtain a time stamp token.
     */
    public void requestTimeStamp(TimeStampClient client,int signerIndex){
      if( signedData == null )
        return;
      signedData.requestTimeStamp( client, signerIndex );

    }

}
