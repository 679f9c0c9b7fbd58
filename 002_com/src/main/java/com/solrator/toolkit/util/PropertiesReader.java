package com.solrator.toolkit.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a properties file (key = value lines) into Properties.
 */
public class PropertiesReader {

    public static Properties load(InputStream in) throws IOException {
        Properties properties = new Properties();
        properties.load(in);
        return properties;
    }
}
