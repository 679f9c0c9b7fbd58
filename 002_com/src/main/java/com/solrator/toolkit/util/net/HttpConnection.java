package com.solrator.toolkit.util.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Runs an HTTP request with connect and read timeouts and reads the whole reply body.
 */
public class HttpConnection {

    private final int connectTimeout;

    private final int readTimeout;

    /**
     * @param connectTimeout the connect timeout in milliseconds (0 for none).
     * @param readTimeout the read timeout in milliseconds (0 for none).
     */
    public HttpConnection(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Sends the prepared request of the connection and reads the reply.
     *
     * @return the reply body.
     * @exception IOException when the connection fails or the reply status is not 2xx.
     */
    public byte[] get(HttpURLConnection connection) throws IOException {
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            throw new IOException("HTTP status " + code + " " + connection.getResponseMessage() + " from " + connection.getURL());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        try {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return body.toByteArray();
    }
}
