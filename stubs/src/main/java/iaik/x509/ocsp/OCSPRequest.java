// Stand-in for the outside iaik library's iaik.x509.ocsp.OCSPRequest (RFC 6960); building and signing hand on to
// BouncyCastle.
package iaik.x509.ocsp;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmIDs;
import iaik.asn1.structures.GeneralName;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** An OCSP request: the certificates asked about, optional requestor name, extensions and signature. */
public class OCSPRequest {

    private Request[] requests = new Request[0];
    private GeneralName requestorName;
    private final X509Extensions extensions = new X509Extensions();
    private X509Certificate[] certificates;
    private OCSPReq signed;

    public void setRequestList(Request[] requests) {
        this.requests = requests;
        signed = null;
    }

    public void setRequestorName(GeneralName name) {
        this.requestorName = name;
        signed = null;
    }

    /** Adds a request extension (e.g. Nonce, AcceptableResponses). */
    public void addExtension(V3Extension extension) throws X509ExtensionException {
        extensions.addExtension(extension);
        signed = null;
    }

    /** The certificates sent with a signed request. */
    public void setCertificates(X509Certificate[] certificates) {
        this.certificates = certificates;
    }

    private OCSPReqBuilder builder() throws X509ExtensionException {
        OCSPReqBuilder b = new OCSPReqBuilder();
        for (Request r : requests) b.addRequest(r.getCertID().id);
        if (requestorName != null) {
            b.setRequestorName(org.bouncycastle.asn1.x509.GeneralName.getInstance(
                DerCoder.encode(requestorName.toASN1Object())));
        }
        if (extensions.hasExtensions()) {
            b.setRequestExtensions(Extensions.getInstance(DerCoder.encode(extensions.toASN1Object())));
        }
        return b;
    }

    /** Signs the request with the key, the signature AlgorithmID (iaik's or the toolkit's) naming the algorithm. */
    public void sign(Object signatureAlgorithm, PrivateKey key, String provider)
        throws NoSuchAlgorithmException, InvalidKeyException, OCSPException {
        try {
            String name = new org.bouncycastle.operator.DefaultAlgorithmNameFinder().getAlgorithmName(
                new AlgorithmIdentifier(new ASN1ObjectIdentifier(AlgorithmIDs.oid(signatureAlgorithm))));
            X509CertificateHolder[] chain = new X509CertificateHolder[certificates == null ? 0 : certificates.length];
            for (int i = 0; i < chain.length; i++) chain[i] = Ocsp.holder(certificates[i]);
            signed = builder().build(new JcaContentSignerBuilder(name).setProvider(Ocsp.provider(provider)).build(key),
                chain);
        } catch (X509ExtensionException e) {
            throw new OCSPException(e.getMessage(), e);
        } catch (org.bouncycastle.operator.OperatorCreationException e) {
            throw new InvalidKeyException("Cannot sign the OCSP request: " + e.getMessage(), e);
        } catch (org.bouncycastle.cert.ocsp.OCSPException e) {
            throw new OCSPException(e.getMessage(), e);
        }
    }

    /** The DER encoding (signed if sign was called). */
    public byte[] getEncoded() throws IOException {
        try {
            return (signed != null ? signed : builder().build()).getEncoded();
        } catch (X509ExtensionException | org.bouncycastle.cert.ocsp.OCSPException e) {
            throw new IOException("Cannot encode the OCSP request: " + e.getMessage(), e);
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(getEncoded());
        out.flush();
    }
}
