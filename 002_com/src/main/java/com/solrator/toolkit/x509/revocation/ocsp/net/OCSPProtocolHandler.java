package com.solrator.toolkit.x509.revocation.ocsp.net;

import iaik.asn1.CodingException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends an OCSP request to a responder by HTTP POST (RFC 6960 appendix A) and reads its response.
 */
public class OCSPProtocolHandler {

    private final URL url;

    private int connectTimeout;

    private int readTimeout;

    private String responseMessage;

    private OCSPResponse response;

    OCSPProtocolHandler(URL url) {
        this.url = url;
    }

    public URL getResponderURL() {
        return url;
    }

    /** Sets the connect timeout in milliseconds. */
    public void setConnectTimeout(int millis) {
        this.connectTimeout = millis;
    }

    /** Sets the read timeout in milliseconds. */
    public void setReadTimeout(int millis) {
        this.readTimeout = millis;
    }

    /** The status code of a successful exchange. */
    public int getSuccessCode() {
        return HttpURLConnection.HTTP_OK;
    }

    /** The status message of the last exchange. */
    public String getResponseMessage() {
        return responseMessage;
    }

    /** The response of the last successful exchange, or null. */
    public OCSPResponse getOCSPResponse() {
        return response;
    }

    /**
     * Sends the request.
     *
     * @return the HTTP status code; the response is read when it is {@link #getSuccessCode()}.
     */
    public int sendRequest(OCSPRequest request)
            throws IOException, InterruptedException, CodingException, UnknownResponseException {
        response = null;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        request.writeTo(body);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            con.setConnectTimeout(connectTimeout);
            con.setReadTimeout(readTimeout);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/ocsp-request");
            con.setRequestProperty("Accept", "application/ocsp-response");
            con.setFixedLengthStreamingMode(body.size());
            OutputStream out = con.getOutputStream();
            body.writeTo(out);
            out.close();
            int code = con.getResponseCode();
            responseMessage = code + " " + con.getResponseMessage();
            if (code == getSuccessCode()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = con.getInputStream();
                try {
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0;) {
                        bytes.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
                response = new OCSPResponse(new ByteArrayInputStream(bytes.toByteArray()));
            }
            return code;
        } finally {
            con.disconnect();
        }
    }
}
