/*
 * Fetches a CRL over HTTP or HTTPS from each URI name of a distribution point in turn. The whole
 * body is read into memory, with the same connect and read timeout. The body is then decoded as a
 * single CRL through DirectoryCRLRS.addCRLs. The first URI that yields a CRL is returned, and a
 * failure on one URI is traced before the next URI is tried.
 */
package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.List;

/**
 * The CRL at an HTTP distribution point (a URI name of the distribution point), fetched each
 * time it is asked for; the memory cache before it keeps what was fetched.
 */
public class HttpCRLRS extends RevocationStore {

    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 10000;

    public HttpCRLRS(ValidationInfo info) {
    }

    public GeneralName getCrlsByType(List found, CRLType type, GeneralNames names) {
        if (names == null) {
            return null;
        }
        for (Enumeration e = names.getNames(); e.hasMoreElements();) {
            GeneralName name = (GeneralName) e.nextElement();
            if (name.getType() != GeneralName.uniformResourceIdentifier) {
                continue;
            }
            String uri = String.valueOf(name.getName());
            if (!uri.regionMatches(true, 0, "http:", 0, 5) && !uri.regionMatches(true, 0, "https:", 0, 6)) {
                continue;
            }
            try {
                URLConnection con = new URL(uri).openConnection();
                con.setConnectTimeout(TIMEOUT);
                con.setReadTimeout(TIMEOUT);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = con.getInputStream();
                try {
                    byte[] buf = new byte[4096];
                    // Reads until read returns -1 at the end of the stream.
                    for (int n; (n = in.read(buf)) > 0;) {
                        bytes.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
                // The body is wrapped as a one-element array for the shared decoder; a body that
                // is not a CRL adds nothing, and the loop moves on.
                if (DirectoryCRLRS.addCRLs(new byte[][]{bytes.toByteArray()}, found)) {
                    return name;
                }
            } catch (Exception ex) {
                // Any failure, whether a malformed URL, a timeout, an HTTP error raised by
                // getInputStream or bad data, is only traced; if no URI works, the result is null.
                RevocationChecker.LOG.trace("Could not fetch the CRL at '" + uri + "'", ex);
            }
        }
        return null;
    }

    public String getName() {
        return "HTTP distribution points";
    }
}
