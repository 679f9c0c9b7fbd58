package com.solrator.toolkit.keystore;

import com.solrator.toolkit.util.HttpManagerClient;
import com.solrator.toolkit.util.HttpsDirectoryClient;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.directory.JNDIDirectory;

import java.io.IOException;

/**
 * The connections a keystore INI file (the one the Entrust KeyStore loads) names: the directory
 * in its 'Ldap' section and the CA in its 'Authority' section, each as "host+port", or reached
 * through an HTTP(S) tunnel whose URL is given in 'LdapTunnel' / 'AuthorityTunnel'.
 */
public final class KSIniFileCreator {

    private static final int HTTP_PORT = 80;
    private static final int HTTPS_PORT = 443;

    private KSIniFileCreator() {
    }

    private static String host(String address) {
        int plus = address.indexOf('+');
        return (plus < 0 ? address : address.substring(0, plus)).trim();
    }

    private static int port(String address) throws IOException {
        if (address.indexOf('+') < 0) {
            throw new IOException("Invalid address '" + address + "', expected <host>+<port>");
        }
        try {
            return Integer.parseInt(address.substring(address.indexOf('+') + 1).trim());
        } catch (RuntimeException e) {
            throw new IOException("Invalid address '" + address + "', expected <host>+<port>");
        }
    }

    /** The directory the keystore names, or null when it names none. */
    public static LdapDirectory getDirectoryFromKeystore(IniFile keystore) throws IOException {
        String tunnel = keystore.getString("Ldap", "LdapTunnel");
        if (tunnel.length() > 0) {
            return new HttpsDirectoryClient(tunnel, HTTPS_PORT);
        }
        String server = keystore.getString("Ldap", "LdapServer");
        if (server.length() == 0) {
            return null;
        }
        return new JNDIDirectory(host(server), port(server));
    }

    /** The transport to the CA the keystore names, or null when it names none. */
    public static ManagerTransport getManagerFromKeystore(IniFile keystore) throws IOException {
        String authority = keystore.getString("Authority", "Authority");
        String tunnel = keystore.getString("Authority", "AuthorityTunnel");
        if (tunnel.length() > 0) {
            return authority.length() > 0 ? new HttpManagerClient(tunnel, HTTP_PORT, authority) : new HttpManagerClient(tunnel, HTTP_PORT);
        }
        if (authority.length() == 0) {
            return null;
        }
        return new ManagerTransport(host(authority), port(authority));
    }
}
