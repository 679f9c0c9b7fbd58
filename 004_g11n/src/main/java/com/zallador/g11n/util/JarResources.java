package com.zallador.g11n.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads entries of a jar (zip) archive by name.
 */
public class JarResources {

    private final String jarFileName;

    public JarResources(String jarFileName) {
        this.jarFileName = jarFileName;
    }

    /** The bytes of the entry, or null when the archive or the entry cannot be read. */
    public byte[] getResource(String name) {
        try (ZipFile zf = new ZipFile(jarFileName)) {
            ZipEntry ze = zf.getEntry(name);
            if (ze == null) {
                return null;
            }
            try (InputStream in = zf.getInputStream(ze)) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
