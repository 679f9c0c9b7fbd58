package com.solrator.toolkit.util;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Reads the trusted certificates an INI settings file (Entrust.ini) holds in its
 * "PEM Certificates" section, one Base64 certificate per entry.
 */
public class IniCertReader {

    /** The section holding the certificates. */
    static final String SECTION = "PEM Certificates";

    /**
     * @param ini the settings file.
     * @param maxLength values longer than this many characters are skipped.
     * @return the certificates read; entries that are not certificates are skipped.
     */
    public static X509Certificate[] readPEMCerts(IniFile ini, int maxLength) {
        List certs = new ArrayList();
        Vector entries = ini.getSection(SECTION);
        for (int i = 0; i < entries.size(); i++) {
            String entry = (String) entries.elementAt(i);
            String value = entry.substring(entry.indexOf('=') + 1);
            if (value.length() > maxLength) {
                continue;
            }
            try {
                certs.add(new X509Certificate(Util.Base64Decode(Util.toASCIIBytes(value))));
            } catch (Exception e) {
                // not a certificate
            }
        }
        return (X509Certificate[]) certs.toArray(new X509Certificate[0]);
    }
}
