// Stand-in for the outside iaik library's iaik.x509.ocsp.OCSPResponse (RFC 6960); parsing hands on to BouncyCastle.
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;

/** An OCSP response: its status (0 successful ... 6 unauthorized) and, if successful, the basic response. */
public class OCSPResponse {

    private final OCSPResp resp;
    private final BasicOCSPResponse basic;

    /** Reads a response; one of another type than the basic response is refused with UnknownResponseException. */
    public OCSPResponse(InputStream in) throws IOException, UnknownResponseException {
        resp = new OCSPResp(in);
        ResponseBytes bytes = resp.toASN1Structure().getResponseBytes();
        if (bytes != null && !bytes.getResponseType().equals(OCSPObjectIdentifiers.id_pkix_ocsp_basic)) {
            throw new UnknownResponseException("Unknown OCSP response type " + bytes.getResponseType(),
                new ObjectID(bytes.getResponseType().getId()), bytes.getResponse().getOctets());
        }
        try {
            basic = bytes == null ? null : new BasicOCSPResponse((BasicOCSPResp) resp.getResponseObject());
        } catch (org.bouncycastle.cert.ocsp.OCSPException e) {
            throw new IOException("Invalid OCSP response: " + e.getMessage(), e);
        }
    }

    public int getResponseStatus() {
        return resp.getStatus();
    }

    /** The basic response, or null if the status is not successful. */
    public BasicOCSPResponse getResponse() {
        return basic;
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(resp.getEncoded());
        out.flush();
    }
}
