package com.solrator.toolkit.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Reads a properties file (key = value lines) whose keys are found regardless of case: a
 * configuration written with "crl.requireCRL" is read back under "crl.requirecrl".
 */
public class PropertiesReader {

    /** The properties of the stream (which is left open), keys in lower case; lookups ignore case. */
    public static Properties load(InputStream in) throws IOException {
        Properties read = new Properties();
        read.load(in);
        Properties properties = new Properties() {
            public String getProperty(String key) {
                return super.getProperty(key.toLowerCase(Locale.ROOT));
            }

            public String getProperty(String key, String defaultValue) {
                return super.getProperty(key.toLowerCase(Locale.ROOT), defaultValue);
            }
        };
        for (Iterator it = read.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            properties.setProperty(((String) e.getKey()).toLowerCase(Locale.ROOT), (String) e.getValue());
        }
        return properties;
    }
}
