package com.solrator.toolkit.util;

import iaik.utils.Util;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Makes directory attributes available via HTTP. Attributes are queried with
 * an attribute OID and a Base64 encoded DN, such as: GET
 * /?attribute=2.5.4.36&data=&lt;Base64 DN&gt; The attribute is returned in PEM
 * form.
 */

final class AttributeHandler implements HttpConstants {

    private ClientHandler handler = null;
    private int traceLevel;

    AttributeHandler(final ClientHandler handler) {
        this.handler = handler;
        traceLevel = ProxyServer.messageTrace;
    }

    /**
     * Select an attribute, look it up in the directory, return PEMString
     */
    void serveAttribute(final String requestLine, final PrintStream out,
            final String thisRequest) throws IOException {
        String PEMCertificate = null;
        // Without a configured directory the reply is 503 and the connection is closed here, so
        // nothing below runs.
        if (ProxyServer.m_directory == null) {
            out.print("HTTP/1.0 503 Unavailable");
            handler.writeHeaders(out); // server error
            out.write(ClientHandler.CRLF);
            out.flush(); // server error done.
            out.close();
            return;
        }

        try {
            // Both parameters come from the request target, which ClientHandler has already
            // URL-decoded. The data value is Base64 text that decodes to the DN to look up.
            final String attributeOID = getQueryParam(requestLine, "attribute");
            final String name = Util.toASCIIString(Util
                    .Base64Decode(Util.toASCIIBytes(getQueryParam(requestLine,
                            "data"))));
            byte[][] result = null;
            if (traceLevel > 1) {
                ProxyServer.log("Received request for " + attributeOID
                        + " at \"" + name + "\"");
            }
            result = ProxyServer.m_directory.getAttr(name, attributeOID);
            if ((traceLevel > 1) && (result != null)) {
                ProxyServer.log("Found attribute in Directory");
                ProxyServer.log("Request from "
                        + handler.getSocket().getInetAddress()
                                .getHostAddress() + " at " + "\""
                        + new Date() + "\" (" + thisRequest + ") ");
            }

            // Every value is sent, one Base64 line each. With no result, the 200 body is the text
            // null.
            if (result != null) {
                for (int i = 0; i < result.length; i++) {
                    PEMCertificate = (PEMCertificate == null ? "" : PEMCertificate + "\r\n")
                            + new PEMString(Util.toASCIIString(Util
                            .Base64Encode(result[i]))).getPemString();
                }
            }
            out.print("HTTP/1.0 200 OK");
            handler.writeHeaders(out);
            out.write(ClientHandler.CRLF); // successful server response.
            out.println(PEMCertificate);

        } catch (Exception e) {
            out.print("HTTP/1.0 404 Not Found");
            handler.writeHeaders(out); // server error
            out.write(ClientHandler.CRLF);
        }
        out.flush();
        out.close();
    }

    /**
     * Look for the parameter in the query string. Return null if not found
     */
    private String getQueryParam(String path, String key) {
        int i = path.indexOf("?");
        if (i == -1) {
            return null;
        }
        path = path.substring(i + 1);
        final StringTokenizer st = new StringTokenizer(path, "&", false);
        while (st.hasMoreTokens()) {
            final String token = st.nextToken();
            // Keys match by prefix, so a key such as attributes=... also answers a request for
            // attribute. The first matching token wins.
            if (!token.startsWith(key)) {
                continue;
            }
            i = token.indexOf("=");
            if (i == -1) {
                continue;
            }
            // Everything after the first '=' is returned, so the token a=b=c yields b=c.
            return token.substring(i + 1, token.length());
        }
        return null;
    }
}
