/*
 * Holds one TLS hello extension as a numeric type plus a byte body, and serializes it back to wire
 * form with toBytes. It can be built from received bytes, optionally led by a one-byte length, or
 * from a type alone, with setData adding a body later. The body length lives in its own field, set
 * by the constructors and setData, and toBytes sizes its output from it. describe turns the type
 * code into a readable label.
 */
package iaik.security.ssl;

class SslExtension {

    /**
     * Extension type codes as numbered in the TLS extension registry; toBytes writes the chosen
     * one as a two-byte big-endian value.
     */
    static final int SERVER_NAME = 0;

    static final int MAX_FRAGMENT_LENGTH = 1;

    static final int CLIENT_CERTIFICATE_URL = 2;

    static final int TRUSTED_CA_KEYS = 3;

    static final int TRUNCATED_HMAC = 4;

    static final int STATUS_REQUEST = 5;

    static final int USER_MAPPING = 6;

    static final int CLIENT_AUTHZ = 7;

    static final int SERVER_AUTHZ = 8;

    static final int CERT_TYPE = 9;

    static final int ELLIPTIC_CURVES = 10;

    static final int EC_POINT_FORMATS = 11;

    static final int SRP = 12;

    static final int SIGNATURE_ALGORITHMS = 13;

    static final int USE_SRTP = 14;

    static final int SESSION_TICKET = 35;

    static final int RENEGOTIATION_INFO = 65281;

    private int type;

    private byte data[];

    /**
     * Count of body bytes; stays 0, with data left null, when no body was given.
     */
    private int length = 0;

    SslExtension(int type, byte data[], boolean withLengthPrefix) throws SSLException {
        this.type = type;
        // An empty array leaves data null and length 0, so toBytes then emits only the five header
        // bytes.
        if (data.length > 0) {
            if (withLengthPrefix) {
                // data[0] holds the extension data length, which is a 1 byte
                // number!
                length = data[0] & 255;
                // Example: {2, x, y, z} gives length 2 and body {x, y}, and the trailing z is
                // dropped; {5, x} throws because only one byte follows the prefix.
                if (length > data.length - 1) {
                    throw new SSLException("Invalid extension length: " + length + " - Data length: " + data.length);
                }
                // now use the new length while copying to the correct place!
                this.data = new byte[length];
                for (int i = 0; i < length; i++) {
                    this.data[i] = data[i + 1];
                }
            } else {
                // The caller's array is kept by reference, so later changes to it show through
                // getData and toBytes.
                this.data = data;
                length = data.length;
            }
        } else {
            length = 0;
        }
    }

    SslExtension(int type) {
        this.type = type;
        length = 0;
    }

    int getType() {
        return type;
    }

    void setType(int type) {
        this.type = type;
    }

    byte[] getData() {
        return data;
    }

    int getLength() {
        return length;
    }

    void setData(byte data[]) {
        this.data = data;
        length = data.length;
    }

    byte[] toBytes() {
        // Layout: two type bytes, then a two-byte count of what follows (one prefix byte plus the
        // body), then the one-byte body length, then the body. Example: type 13 with 3 body bytes
        // gives 8 bytes, starting 0x00 0x0D 0x00 0x04 0x03.
        byte result[] = new byte[5 + length];
        result[0] = (byte) (type >> 8);
        result[1] = (byte) type;
        result[2] = (byte) ((1 + length) >> 8);
        result[3] = (byte) (1 + length);
        result[4] = (byte) length;
        if (length > 0) {
            for (int i = 0; i < data.length; i++) {
                result[i + 5] = data[i];
            }
        }
        return result;
    }

    String describe() {
        switch (type) {
        case SERVER_NAME:
            return "server name";
        case MAX_FRAGMENT_LENGTH:
            return "max fragment length";
        case CLIENT_CERTIFICATE_URL:
            return "client certificate url";
        case TRUSTED_CA_KEYS:
            return "trusted ca keys";
        case TRUNCATED_HMAC:
            return "truncated hmac";
        case STATUS_REQUEST:
            return "status request";
        case USER_MAPPING:
            return "user mapping";
        case CLIENT_AUTHZ:
            return "client authz";
        case SERVER_AUTHZ:
            return "server authz";
        case CERT_TYPE:
            return "cert type";
        case ELLIPTIC_CURVES:
            return "elliptic curves";
        case EC_POINT_FORMATS:
            return "ec point formats";
        case SRP:
            return "srp";
        case SIGNATURE_ALGORITHMS:
            return "signature algorithms";
        case USE_SRTP:
            return "use srtp";
        case SESSION_TICKET:
            return "SessionTicket";
        case RENEGOTIATION_INFO:
            return "renegotiation info";
        // Codes not listed above yield a label holding the raw number instead of failing.
        default:
            return "(unknown: " + type + ")";
        }
    }

}
