package com.solrator.toolkit.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import org.junit.Test;

public class PropertiesReaderTest {

    @Test
    public void keysWrittenInAnyCaseAreReadBack() throws Exception {
        Properties p = PropertiesReader.load(new ByteArrayInputStream(
            "crl.requireCRL = true\nConfig0.AIAChecking = false\n".getBytes("ISO-8859-1")));
        assertEquals("true", p.getProperty("crl.requirecrl"));
        assertEquals("false", p.getProperty("Config0" + ".aiachecking"));
        assertEquals("default", p.getProperty("crl.revstores", "default"));
    }
}
