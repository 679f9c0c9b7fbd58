package com.solrator.toolkit.x509.revocation.ocsp.net;

import com.solrator.toolkit.exceptions.UnknownURLProtocolException;
import com.solrator.toolkit.x509.revocation.OCSPConfiguration;

import java.net.URL;

/**
 * Gives the protocol handler that sends OCSP requests to a responder URL: HTTP and HTTPS.
 */
public class OCSPProtocolHandlerFactory {

    /**
     * @exception UnknownURLProtocolException when requests cannot be sent over the URL's protocol.
     */
    public static OCSPProtocolHandler getOCSPProtocolHandler(URL url, OCSPConfiguration configuration)
            throws UnknownURLProtocolException {
        String p = url == null ? null : url.getProtocol();
        if (!"http".equalsIgnoreCase(p) && !"https".equalsIgnoreCase(p)) {
            throw new UnknownURLProtocolException("OCSP requests cannot be sent to " + url);
        }
        OCSPProtocolHandler handler = new OCSPProtocolHandler(url);
        if (configuration != null) {
            handler.setConnectTimeout(configuration.getConnectTimeout());
            handler.setReadTimeout(configuration.getReadTimeout());
        }
        return handler;
    }
}
