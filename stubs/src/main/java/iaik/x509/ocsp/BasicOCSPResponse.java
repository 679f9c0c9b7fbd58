// Stand-in for the outside iaik library's iaik.x509.ocsp.BasicOCSPResponse (RFC 6960); hands on to BouncyCastle.
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/** The basic OCSP response: single responses, extensions, the responder's signature and certificates. */
public class BasicOCSPResponse {

    /** id-pkix-ocsp-basic. */
    public static final ObjectID responseType = new ObjectID("1.3.6.1.5.5.7.48.1.1", "BasicOCSPResponse");

    private final BasicOCSPResp resp;

    BasicOCSPResponse(BasicOCSPResp resp) {
        this.resp = resp;
    }

    public SingleResponse[] getSingleResponses() {
        SingleResp[] all = resp.getResponses();
        SingleResponse[] result = new SingleResponse[all.length];
        for (int i = 0; i < all.length; i++) result[i] = new SingleResponse(all[i]);
        return result;
    }

    /** The single response about cert, issued by issuer. */
    public SingleResponse getSingleResponse(X509Certificate cert, X509Certificate issuer) throws OCSPException {
        for (SingleResponse s : getSingleResponses()) {
            if (s.getCertID().isCertID(cert, issuer)) return s;
        }
        throw new OCSPException("No single response for the certificate " + cert.getSubjectDN() + ".");
    }

    /** The response extension with the given OID (e.g. Nonce), or null. */
    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
        try {
            return X509Extensions.get(org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(resp.getEncoded())
                .getTbsResponseData().getResponseExtensions(), oid);
        } catch (java.io.IOException e) {
            throw new X509ExtensionInitException(e.getMessage());
        }
    }

    /** The certificates the responder sent, or null if none. */
    public X509Certificate[] getCertificates() {
        X509CertificateHolder[] certs = resp.getCerts();
        if (certs == null || certs.length == 0) return null;
        X509Certificate[] result = new X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++) result[i] = Ocsp.certificate(certs[i]);
        return result;
    }

    /** Verifies the responder's signature with the key. */
    public void verify(PublicKey key, String provider)
        throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        boolean valid;
        try {
            valid = resp.isSignatureValid(
                new JcaContentVerifierProviderBuilder().setProvider(Ocsp.provider(provider)).build(key));
        } catch (org.bouncycastle.operator.OperatorCreationException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        } catch (org.bouncycastle.cert.ocsp.OCSPException e) {
            throw new SignatureException(e.getMessage(), e);
        }
        if (!valid) throw new SignatureException("The OCSP response signature is not valid.");
    }
}
