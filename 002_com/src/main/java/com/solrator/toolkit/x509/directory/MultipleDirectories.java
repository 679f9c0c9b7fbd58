package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.x509.LdapDirectory;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

/**
 * Several directories standing for one another, from an Entrust.ini whose directory address is a
 * list ("Server=host1+389,host2+389" in [Entrust Settings], or "SecureLDAPServer" when
 * [Directory Connection Settings] SecureLDAP=1): each read goes to them in turn until one answers.
 */
public class MultipleDirectories implements LdapDirectory {

    private final List directories = new ArrayList();

    /**
     * @param ini the settings file.
     * @param trustCerts the certificates LDAPS servers are trusted by, or null.
     * @exception ParseException when an address is not "host+port".
     */
    public MultipleDirectories(IniFile ini, X509Certificate[] trustCerts) throws ParseException {
        boolean ssl = "1".equals(ini.getString("Directory Connection Settings", "SecureLDAP"));
        String list = ini.getString("Entrust Settings", ssl ? "SecureLDAPServer" : "Server", "");
        int connectTimeout = ini.getInt("Directory Connection Settings", "DirectoryConnectTimeLimit", 30) * 1000;
        int searchTimeout = ini.getInt("Directory Connection Settings", "DirectoryOperationTimeLimit", 30) * 1000;
        String[] addresses = list.trim().length() == 0 ? new String[0] : list.split(",");
        int offset = 0;
        for (int i = 0; i < addresses.length; i++) {
            String a = addresses[i].trim();
            int plus = a.indexOf('+');
            if (plus <= 0 || plus == a.length() - 1) {
                throw new ParseException("Directory address '" + a + "' is not <IP>+<Port>", offset);
            }
            int port;
            try {
                port = Integer.parseInt(a.substring(plus + 1).trim());
            } catch (NumberFormatException e) {
                throw new ParseException("The port of directory address '" + a + "' must be an integer", offset + plus + 1);
            }
            JNDIDirectory d = new JNDIDirectory(a.substring(0, plus).trim(), port);
            d.getLDAPSConfig().setSSLEnabled(ssl);
            if (trustCerts != null && trustCerts.length > 0) {
                d.getLDAPSConfig().addTrustCerts(trustCerts);
            }
            d.setConnectionTimeout(connectTimeout);
            d.setSearchTimeout(searchTimeout);
            directories.add(d);
            offset += addresses[i].length() + 1;
        }
    }

    /** The values from the first directory that answers; a directory that fails hands on to the next. */
    public byte[][] getAttr(String dn, String attribute) throws NamingException {
        NamingException failure = null;
        for (int i = 0; i < directories.size(); i++) {
            try {
                return ((LdapDirectory) directories.get(i)).getAttr(dn, attribute);
            } catch (NamingException e) {
                failure = e;
            }
        }
        throw failure != null ? failure : new NamingException("No directory is configured");
    }

    /** Whether one of the directories can be reached. */
    public boolean isAvailable() {
        for (int i = 0; i < directories.size(); i++) {
            if (((LdapDirectory) directories.get(i)).isAvailable()) {
                return true;
            }
        }
        return false;
    }

    public void setClientCredentials(X509Certificate clientCert, X509Certificate caCert, PrivateKey clientPrivateKey) {
        for (int i = 0; i < directories.size(); i++) {
            ((LdapDirectory) directories.get(i)).setClientCredentials(clientCert, caCert, clientPrivateKey);
        }
    }
}
