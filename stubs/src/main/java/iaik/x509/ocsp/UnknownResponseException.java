// Stand-in for the outside iaik library's iaik.x509.ocsp.UnknownResponseException.
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;

/** An OCSP response of a type other than the basic response; carries the type and the response bytes. */
public class UnknownResponseException extends OCSPException {

    private final ObjectID responseType;
    private final byte[] unknownResponse;

    public UnknownResponseException(String message, ObjectID responseType, byte[] unknownResponse) {
        super(message);
        this.responseType = responseType;
        this.unknownResponse = unknownResponse;
    }

    public ObjectID getResponseType() {
        return responseType;
    }

    public byte[] getUnknownResponse() {
        return unknownResponse;
    }
}
