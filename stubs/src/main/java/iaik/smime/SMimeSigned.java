// Stand-in for the outside iaik library's iaik.smime.SMimeSigned: CMS SignedData for S/MIME, handing signing and
// verification on to BouncyCastle's CMS.
package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmIDs;
import iaik.asn1.structures.Attribute;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignerInfo;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * S/MIME signed data. Mode IMPLICIT (1) carries the content inside the SignedData (application/pkcs7-mime),
 * EXPLICIT (2) signs content that travels beside it (multipart/signed). Signing happens in writeTo.
 */
public class SMimeSigned {

    public static final int IMPLICIT = 1;
    public static final int EXPLICIT = 2;

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    /** JCA digest names by OID. */
    private static final Map<String, String> DIGESTS = new HashMap<>();

    static {
        DIGESTS.put(ObjectID.Algorithms.md5.getID(), "MD5");
        DIGESTS.put(ObjectID.Algorithms.id_sha1.getID(), "SHA1");
        DIGESTS.put(ObjectID.Algorithms.id_sha224.getID(), "SHA224");
        DIGESTS.put(ObjectID.Algorithms.id_sha256.getID(), "SHA256");
        DIGESTS.put(ObjectID.Algorithms.id_sha384.getID(), "SHA384");
        DIGESTS.put(ObjectID.Algorithms.id_sha512.getID(), "SHA512");
    }

    /** A signer to add when the data is written. */
    private static final class Signer {
        PrivateKey key;
        X509Certificate cert;
        String digestOid;
        String signatureOid;
        Attribute[] attributes;
        X509Certificate signingCertificate;
        boolean signingCertificateV2;
        Object timeStampClient;
    }

    private final int mode;
    private InputStream input;
    private byte[] content;
    private CMSSignedData signedData;
    private final List<Signer> signers = new ArrayList<>();
    private List<ASN1Object> detachedDigestAlgorithms;
    private Certificate[] certificates;
    private X509CRL[] crls;

    /** Data to sign: content (may be set later with setInputStream) and mode IMPLICIT or EXPLICIT. */
    public SMimeSigned(InputStream content, int mode) {
        this.input = content;
        this.mode = mode;
    }

    /** Parses received SignedData that carries its content (application/pkcs7-mime). */
    public SMimeSigned(InputStream signedData) throws IOException {
        this.mode = IMPLICIT;
        decode(signedData);
    }

    /**
     * Received detached content, in canonical form, and the digest algorithms (AlgorithmIDs) named for it; the
     * signature follows with decode.
     */
    public SMimeSigned(InputStream content, ASN1Type[] digestAlgorithms) throws IOException {
        this.mode = EXPLICIT;
        this.content = content.readAllBytes();
        detachedDigestAlgorithms = new ArrayList<>();
        try {
            for (ASN1Type alg : digestAlgorithms) detachedDigestAlgorithms.add(alg.toASN1Object());
        } catch (CodingException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Reads the SignedData (DER or BER ContentInfo) from the stream. */
    public void decode(InputStream in) throws IOException {
        try {
            signedData = content != null && mode == EXPLICIT
                ? new CMSSignedData(new CMSProcessableByteArray(content), in)
                : new CMSSignedData(in);
            if (mode == IMPLICIT && signedData.getSignedContent() != null) {
                content = (byte[]) signedData.getSignedContent().getContent();
            }
            certificates = null;
            crls = null;
        } catch (CMSException e) {
            throw new IOException("Invalid SignedData: " + e.getMessage(), e);
        }
    }

    public void setInputStream(InputStream in) {
        this.input = in;
        this.content = null;
    }

    /** The content: the signed content of received data, or the content to sign. */
    public InputStream getInputStream() {
        try {
            // The stub buffers the whole content in memory, so verify works whether or not this
            // stream has been read. This differs from the toolkit's streaming SMimeSigned, where
            // the content stream must be read to its end before verify is called.
            return new ByteArrayInputStream(content());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The content bytes to sign or verify. */
    protected byte[] content() throws IOException {
        if (content == null) {
            content = input == null ? new byte[0] : input.readAllBytes();
        }
        return content;
    }

    public void setCertificates(Certificate[] certificates) {
        this.certificates = certificates;
    }

    /** The certificates given or, for received data, carried. */
    public Certificate[] getCertificates() {
        if (certificates == null && signedData != null) {
            List<Certificate> list = new ArrayList<>();
            for (X509CertificateHolder h : signedData.getCertificates().getMatches(null)) list.add(certificate(h));
            certificates = list.toArray(new Certificate[0]);
        }
        return certificates;
    }

    public void setCRLs(X509CRL[] crls) {
        this.crls = crls;
    }

    public X509CRL[] getCRLs() {
        if (crls == null && signedData != null) {
            List<X509CRL> list = new ArrayList<>();
            try {
                for (X509CRLHolder h : signedData.getCRLs().getMatches(null)) list.add(new X509CRL(h.getEncoded()));
            } catch (IOException | CRLException e) {
                throw new IllegalStateException(e);
            }
            crls = list.toArray(new X509CRL[0]);
        }
        return crls;
    }

    private static X509Certificate certificate(X509CertificateHolder h) {
        try {
            return new X509Certificate(h.getEncoded());
        } catch (IOException | CertificateException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a signer with SHA-1 and the key's signature algorithm. */
    public void addSigner(PrivateKey key, IssuerAndSerialNumber signer) throws NoSuchAlgorithmException {
        addSigner(key, signer, ObjectID.Algorithms.id_sha1.getID(), null, null);
    }

    /** Adds a signer with SHA-1 that also signs an ESS signing certificate attribute for another certificate. */
    public void addSigner(PrivateKey key, IssuerAndSerialNumber signer, IssuerAndSerialNumber signingCertificate,
        boolean signingCertificateV2) throws NoSuchAlgorithmException {
        Signer s = addSigner(key, signer, ObjectID.Algorithms.id_sha1.getID(), null, null);
        s.signingCertificate = signingCertificate.getCertificate();
        s.signingCertificateV2 = signingCertificateV2;
    }

    /** Adds a signer with the given digest and signature AlgorithmIDs. */
    public void addSigner(PrivateKey key, IssuerAndSerialNumber signer, ASN1Type digestAlgorithm,
        ASN1Type signatureAlgorithm) throws NoSuchAlgorithmException {
        addSigner(key, signer, AlgorithmIDs.oid(digestAlgorithm), AlgorithmIDs.oid(signatureAlgorithm), null);
    }

    /** Adds a signer that also signs an ESS signing certificate (v1 or v2) attribute for another certificate. */
    public void addSigner(PrivateKey key, IssuerAndSerialNumber signer, ASN1Type digestAlgorithm,
        ASN1Type signatureAlgorithm, IssuerAndSerialNumber signingCertificate, boolean signingCertificateV2)
        throws NoSuchAlgorithmException {
        Signer s = addSigner(key, signer, AlgorithmIDs.oid(digestAlgorithm), AlgorithmIDs.oid(signatureAlgorithm), null);
        s.signingCertificate = signingCertificate.getCertificate();
        s.signingCertificateV2 = signingCertificateV2;
    }

    /** Adds a signer that also signs the given attributes. */
    public void addSigner(PrivateKey key, IssuerAndSerialNumber signer, ASN1Type digestAlgorithm,
        ASN1Type signatureAlgorithm, Attribute[] attributes) throws NoSuchAlgorithmException {
        addSigner(key, signer, AlgorithmIDs.oid(digestAlgorithm), AlgorithmIDs.oid(signatureAlgorithm), attributes);
    }

    private Signer addSigner(PrivateKey key, IssuerAndSerialNumber signer, String digestOid, String signatureOid,
        Attribute[] attributes) throws NoSuchAlgorithmException {
        if (!DIGESTS.containsKey(digestOid)) throw new NoSuchAlgorithmException("Unsupported digest algorithm " + digestOid);
        Signer s = new Signer();
        s.key = key;
        s.cert = signer.getCertificate();
        s.digestOid = digestOid;
        s.signatureOid = signatureOid;
        s.attributes = attributes;
        signers.add(s);
        return s;
    }

    /** The JCA signature name for a digest, a key and an optional signature OID. */
    private static String signatureName(Signer s) {
        String digest = DIGESTS.get(s.digestOid);
        if (ObjectID.Algorithms.id_rsassa_pss.getID().equals(s.signatureOid)) return digest + "withRSAandMGF1";
        String alg = s.key.getAlgorithm();
        if (alg.equals("EC") || alg.equals("ECDSA")) return digest + "withECDSA";
        if (alg.equals("RSASSA-PSS")) return digest + "withRSAandMGF1";
        return digest + "with" + alg;
    }

    /** The digest algorithms of the signers (AlgorithmIDs). */
    public <T extends ASN1Type> T[] getDigestAlgorithms() {
        List<ASN1Object> algs = new ArrayList<>();
        if (!signers.isEmpty()) {
            List<String> seen = new ArrayList<>();
            for (Signer s : signers) {
                if (!seen.contains(s.digestOid)) algs.add(algorithm(s.digestOid));
                seen.add(s.digestOid);
            }
        } else if (signedData != null) {
            try {
                for (AlgorithmIdentifier id : signedData.getDigestAlgorithmIDs()) {
                    algs.add(DerCoder.decode(id.getEncoded(ASN1Encoding.DER)));
                }
            } catch (IOException | CodingException e) {
                throw new IllegalStateException(e);
            }
        } else if (detachedDigestAlgorithms != null) {
            algs.addAll(detachedDigestAlgorithms);
        }
        try {
            return AlgorithmIDs.array(algs);
        } catch (CodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ASN1Object algorithm(String oid) {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new ObjectID(oid));
        seq.addComponent(new NULL());
        return seq;
    }

    /** The signers of received or written data. */
    public SignerInfo[] getSignerInfos() {
        if (signedData == null) return new SignerInfo[0];
        Collection<SignerInformation> all = signedData.getSignerInfos().getSigners();
        List<SignerInfo> list = new ArrayList<>();
        for (SignerInformation s : all) list.add(new SignerInfo(s));
        return list.toArray(new SignerInfo[0]);
    }

    private SignerInformation signer(int index) throws SignatureException {
        if (signedData == null) throw new SignatureException("No SignedData to verify.");
        List<SignerInformation> all = new ArrayList<>(signedData.getSignerInfos().getSigners());
        if (index < 0 || index >= all.size()) throw new SignatureException("No signer " + index + ".");
        return all.get(index);
    }

    /** Verifies the signature of a signer with its certificate carried in the data; returns that certificate. */
    public X509Certificate verify(int signerIndex) throws SignatureException {
        SignerInformation signer = signer(signerIndex);
        @SuppressWarnings("unchecked")
        Collection<X509CertificateHolder> found = signedData.getCertificates().getMatches(signer.getSID());
        if (found.isEmpty()) throw new SignatureException("The signer's certificate is not in the message.");
        X509Certificate cert = certificate(found.iterator().next());
        check(signer, cert.getPublicKey());
        return cert;
    }

    /** Verifies the signature of a signer with the given key. */
    public void verify(PublicKey key, int signerIndex) throws SignatureException {
        check(signer(signerIndex), key);
    }

    /** Verifies the signature of the signer the certificate names; returns that signer. */
    public SignerInfo verify(X509Certificate cert) throws SignatureException {
        if (signedData == null) throw new SignatureException("No SignedData to verify.");
        for (SignerInformation s : signedData.getSignerInfos().getSigners()) {
            if (s.getSID().match(holder(cert))) {
                check(s, cert.getPublicKey());
                return new SignerInfo(s);
            }
        }
        throw new SignatureException("No signer for the certificate " + cert.getSubjectDN() + ".");
    }

    private static X509CertificateHolder holder(X509Certificate cert) throws SignatureException {
        try {
            return new X509CertificateHolder(cert.getEncoded());
        } catch (IOException | CertificateEncodingException e) {
            throw new SignatureException(e.getMessage(), e);
        }
    }

    private static void check(SignerInformation signer, PublicKey key) throws SignatureException {
        try {
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(key))) {
                throw new SignatureException("Signature verification failed.");
            }
        } catch (CMSException | OperatorCreationException e) {
            throw new SignatureException("Signature verification failed: " + e.getMessage(), e);
        }
    }

    /**
     * Verifies a signer's signature with its carried certificate, then validates the certificate with the verifier
     * (the toolkit's CertVerifier, called through its validate(X509Certificate) method); returns the certificate.
     */
    public X509Certificate verifyAndValidate(int signerIndex, Object verifier) throws SignatureException {
        X509Certificate cert = verify(signerIndex);
        validate(verifier, cert);
        return cert;
    }

    /** Verifies the signature of the certificate's signer, then validates the certificate with the verifier. */
    public SignerInfo verifyAndValidate(X509Certificate cert, Object verifier) throws SignatureException {
        SignerInfo info = verify(cert);
        validate(verifier, cert);
        return info;
    }

    private static void validate(Object verifier, X509Certificate cert) {
        try {
            Method validate = verifier.getClass().getMethod("validate", X509Certificate.class);
            validate.invoke(verifier, cert);
        } catch (InvocationTargetException e) {
            SMimeSigned.<RuntimeException>rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(verifier.getClass().getName() + " has no validate(X509Certificate)", e);
        }
    }

    /** Passes on the verifier's own (possibly checked) exception unchanged. */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void rethrow(Throwable t) throws E {
        throw (E) t;
    }

    /** Asks for a signature time stamp for every signer when the data is written. */
    public void requestTimeStamp(Object client) {
        for (Signer s : signers) s.timeStampClient = client;
    }

    /**
     * Asks for a signature time stamp for one signer when the data is written: the client (the toolkit's
     * TimeStampClient) is called through getTimeStampToken(byte[] signatureValue) and returns the DER time stamp
     * token, which goes into the signer's unsigned attributes (RFC 3161 signatureTimeStampToken).
     */
    public void requestTimeStamp(Object client, int signerIndex) {
        signers.get(signerIndex).timeStampClient = client;
    }

    /** Signs (if signers were added) and writes the DER SignedData; blockSize is not used for DER. */
    public void writeTo(OutputStream out, int blockSize) throws IOException {
        if (!signers.isEmpty() || signedData == null) sign();
        // The blockSize argument is ignored here and the output is always definite-length DER,
        // unlike the IAIK toolkit's writeTo(out, blockSize), which writes BER and splits the
        // content into octet strings of that block size.
        out.write(signedData.getEncoded(ASN1Encoding.DER));
        out.flush();
    }

    /** Writes the SignedData (as the content of an application/pkcs7-signature or -mime part). */
    public void writeTo(OutputStream out) throws IOException {
        writeTo(out, 0);
    }

    private void sign() throws IOException {
        try {
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            for (Signer s : signers) {
                ContentSigner cs = new JcaContentSignerBuilder(signatureName(s)).setProvider(BC).build(s.key);
                JcaSignerInfoGeneratorBuilder b = new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(BC).build());
                AttributeTable extra = signedAttributes(s);
                if (extra != null) b.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(extra));
                gen.addSignerInfoGenerator(b.build(cs, s.cert));
            }
            List<java.security.cert.X509Certificate> certs = new ArrayList<>();
            if (certificates != null) {
                for (Certificate c : certificates) certs.add((java.security.cert.X509Certificate) c);
            }
            gen.addCertificates(new JcaCertStore(certs));
            if (crls != null && crls.length > 0) gen.addCRLs(new JcaCRLStore(java.util.Arrays.asList(crls)));
            // without signers (certs-only) the SignedData carries no content
            CMSSignedData data = gen.generate(new CMSProcessableByteArray(content()), mode == IMPLICIT && !signers.isEmpty());
            signedData = timeStamp(data);
            signers.clear();
        } catch (OperatorCreationException | CMSException | CertificateEncodingException | CRLException
            | NoSuchAlgorithmException e) {
            throw new IOException("Cannot sign: " + e.getMessage(), e);
        }
    }

    private static AttributeTable signedAttributes(Signer s) throws IOException, NoSuchAlgorithmException,
        CertificateEncodingException {
        Hashtable<ASN1ObjectIdentifier, org.bouncycastle.asn1.cms.Attribute> table = new Hashtable<>();
        if (s.attributes != null) {
            for (Attribute a : s.attributes) {
                org.bouncycastle.asn1.cms.Attribute bc =
                    org.bouncycastle.asn1.cms.Attribute.getInstance(DerCoder.encode(a.toASN1Object()));
                table.put(bc.getAttrType(), bc);
            }
        }
        if (s.signingCertificate != null) {
            byte[] enc = s.signingCertificate.getEncoded();
            org.bouncycastle.asn1.cms.Attribute a = s.signingCertificateV2
                ? new org.bouncycastle.asn1.cms.Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(new SigningCertificateV2(
                        new ESSCertIDv2(MessageDigest.getInstance("SHA-256").digest(enc)))))
                : new org.bouncycastle.asn1.cms.Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate,
                    new DERSet(new SigningCertificate(new ESSCertID(MessageDigest.getInstance("SHA-1").digest(enc)))));
            table.put(a.getAttrType(), a);
        }
        return table.isEmpty() ? null : new AttributeTable(table);
    }

    /** Adds the time stamp tokens the signers' clients return for their signature values. */
    private CMSSignedData timeStamp(CMSSignedData data) throws CMSException, IOException {
        List<SignerInformation> stamped = new ArrayList<>();
        boolean any = false;
        int i = 0;
        for (SignerInformation si : data.getSignerInfos().getSigners()) {
            Object client = i < signers.size() ? signers.get(i).timeStampClient : null;
            i++;
            if (client == null) {
                stamped.add(si);
                continue;
            }
            byte[] token;
            try {
                Method m = client.getClass().getMethod("getTimeStampToken", byte[].class);
                token = (byte[]) m.invoke(client, (Object) si.getSignature());
            } catch (InvocationTargetException e) {
                throw new IOException("Time stamp request failed: " + e.getCause(), e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IOException(client.getClass().getName() + " has no getTimeStampToken(byte[])", e);
            }
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new org.bouncycastle.asn1.cms.Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                new DERSet(ASN1Primitive.fromByteArray(token))));
            AttributeTable unsigned = si.getUnsignedAttributes() == null ? new AttributeTable(v)
                : si.getUnsignedAttributes().add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                    ASN1Primitive.fromByteArray(token));
            stamped.add(SignerInformation.replaceUnsignedAttributes(si, unsigned));
            any = true;
        }
        return any ? CMSSignedData.replaceSigners(data, new SignerInformationStore(stamped)) : data;
    }
}
