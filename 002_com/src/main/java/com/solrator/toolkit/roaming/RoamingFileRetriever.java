package com.solrator.toolkit.roaming;

import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a user's files from the roaming server. Requests to the server are HTTP POSTs to its
 * URL with the query "op=&lt;operation&gt;&amp;user=&lt;profile name&gt;"; the user proves the password
 * with a verifier of the profile name and password that the server keeps since the profile was
 * registered (RoamingFileUpdater.setPasswordInfo).
 */
public class RoamingFileRetriever {

    private static final int TIMEOUT = 30000;

    private final String userName;

    private final RoamingConfiguration configuration;

    public RoamingFileRetriever(String userName, RoamingConfiguration configuration) {
        this.userName = userName;
        this.configuration = configuration;
    }

    /**
     * @exception RoamingException when the server refuses (e.g. a wrong password) or cannot be reached.
     */
    public EntrustFiles retrieveFiles(SecureStringBuffer password) throws RoamingException {
        byte[] verifier = passwordVerifier(userName, password);
        try {
            return new EntrustFiles(post(configuration.getServerURL(), "retrieve", userName, verifier));
        } catch (RoamingException e) {
            throw e;
        } catch (Exception e) {
            throw new RoamingException("Could not retrieve the roaming files of '" + userName + "'", e);
        } finally {
            SecureUtils.wipe(verifier);
        }
    }

    /** The 20-byte verifier of a profile name and password the server checks retrievals with. */
    static byte[] passwordVerifier(String userName, SecureStringBuffer password) {
        byte[] name = userName.getBytes(StandardCharsets.UTF_8);
        byte[] pwd = password.toUTF8ByteArray();
        byte[] input = new byte[name.length + 1 + pwd.length];
        System.arraycopy(name, 0, input, 0, name.length);
        System.arraycopy(pwd, 0, input, name.length + 1, pwd.length);
        ExtendedHasher hasher = new ExtendedHasher();
        try {
            hasher.setInput(input);
            return hasher.getOutput(20, 2);
        } finally {
            hasher.wipe();
            SecureUtils.wipe(pwd);
            SecureUtils.wipe(input);
        }
    }

    /**
     * Posts a request to the roaming server.
     *
     * @return the reply body.
     * @exception RoamingException when the server answers with an error status.
     * @exception IOException when it cannot be reached.
     */
    static byte[] post(URL server, String op, String user, byte[] body) throws RoamingException, IOException {
        String query = "op=" + op + (user == null ? "" : "&user=" + URLEncoder.encode(user, "UTF-8"));
        URL url = new URL(server, server.getPath() + (server.getQuery() == null ? "?" : "?" + server.getQuery() + "&") + query);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = con.getOutputStream();
            out.write(body == null ? new byte[0] : body);
            out.close();
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new RoamingException("The roaming server refused the '" + op + "' request: " + code + " " + con.getResponseMessage());
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            InputStream in = con.getInputStream();
            try {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;) {
                    reply.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            return reply.toByteArray();
        } finally {
            con.disconnect();
        }
    }
}
