/*
 * Exercises wmResourceBundleLoader and ResourceManager against real files in a temporary folder.
 * The tests cover properties bundles resolved from a registered directory, bundle classes compiled
 * from wmResourceBundleWriter output and packed into a jar, a watched directory picking up a new
 * file, and reindexing one directory while a sibling's entries stay. Both classes are called
 * through static methods, so a directory or fallback locale set in one test stays in place for the
 * later tests in the same JVM.
 */
package com.zallador.g11n.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import javax.tools.ToolProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BundleLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates any missing parent folders first. ISO-8859-1 is the encoding of .properties files,
     * and the texts written here are plain ASCII, so each char becomes exactly one byte.
     */
    private static void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes("ISO-8859-1"));
    }

    @Test
    public void directoryBundlesFallBackToTheirRoot() throws Exception {
        File dir = tmp.newFolder("props");
        write(new File(dir, "acme/Msgs.properties"), "hello=Hello\nbye=Bye\n");
        write(new File(dir, "acme/Msgs_de.properties"), "hello=Hallo\n");
        wmResourceBundleLoader.addResourceDirectory(dir.getPath(), 0);
        ResourceBundle de = wmResourceBundleLoader.getBundle("acme.Msgs", Locale.GERMANY);
        // Msgs_de defines only hello. The test expects bye to be found through the root bundle
        // Msgs.properties, so a locale bundle must chain to its root.
        assertEquals("Hallo", de.getString("hello"));
        assertEquals("Bye", de.getString("bye"));
        assertEquals("Hello", wmResourceBundleLoader.getBundle("acme.Msgs", Locale.FRANCE).getString("hello"));
        // Together, the two asserts below expect the fallback locale to change the French lookup
        // to the German text while the UK lookup still ends at the root text.
        wmResourceBundleLoader.setFallbackLocale(Locale.GERMAN);
        try {
            assertEquals("Hallo", wmResourceBundleLoader.getBundle("acme.Msgs", Locale.FRANCE).getString("hello"));
            assertEquals("Hello", wmResourceBundleLoader.getBundle("acme.Msgs", Locale.UK).getString("hello"));
        } finally {
            // Reset in a finally block because the loader is static: a failing assert would
            // otherwise leave German as the fallback for every later test.
            wmResourceBundleLoader.setFallbackLocale(null);
        }
        try {
            // An unknown base name must raise MissingResourceException, as
            // ResourceBundle.getBundle does, rather than return an empty bundle.
            wmResourceBundleLoader.getBundle("acme.Nope", Locale.FRANCE);
            fail();
        } catch (MissingResourceException expected) {
        }
        // ResourceManager is keyed by the file's relative path with slashes, not by a bundle name,
        // and returns the raw file text.
        ResourceManager.addResourceDirectory(dir.getPath(), 0);
        assertTrue(ResourceManager.getAsString("acme/Msgs.properties").startsWith("hello=Hello"));
        try {
            // Registering a path that does not exist must fail with FileNotFoundException instead
            // of being accepted quietly.
            wmResourceBundleLoader.addResourceDirectory(new File(dir, "missing").getPath(), 0);
            fail();
        } catch (java.io.FileNotFoundException expected) {
        }
    }

    @Test
    public void writtenBundleClassesLoadFromAJar() throws Exception {
        File src = tmp.newFolder("src");
        // The empty locale string produces the root class Codes and "fr" produces Codes_fr; each
        // class gets one string, one int and one long entry.
        for (String loc : new String[] {"", "fr"}) {
            wmResourceBundleWriter w = new wmResourceBundleWriter("acme", "Codes", loc);
            w.setPath(src.getPath());
            w.addString("k", loc.isEmpty() ? "value" : "valeur");
            w.addInteger("n", 7);
            w.addLong("t", 1700000000000L);
            w.write();
        }
        File cls = tmp.newFolder("cls");
        // Compiles the two generated sources. The JDK compiler must be present, because
        // ToolProvider gives null on a plain runtime, and an exit code of 0 means both files
        // compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-d", cls.getPath(),
                new File(src, "acme/Codes.java").getPath(), new File(src, "acme/Codes_fr.java").getPath()));
        File dir = tmp.newFolder("jars");
        // The jar holds only the two class files and no manifest. Only the folder containing it is
        // registered, so the loader is expected to look inside jars found in a registered
        // directory.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "codes.jar")))) {
            for (String name : new String[] {"acme/Codes.class", "acme/Codes_fr.class"}) {
                jar.putNextEntry(new ZipEntry(name));
                jar.write(Files.readAllBytes(new File(cls, name).toPath()));
            }
        }
        wmResourceBundleLoader.addResourceDirectory(dir.getPath(), 0);
        ResourceBundle fr = wmResourceBundleLoader.getBundle("acme.Codes", Locale.FRANCE);
        assertEquals("valeur", fr.getString("k"));
        // getObject must return Integer and Long objects rather than their text, so addInteger and
        // addLong are expected to keep the value types.
        assertEquals(Integer.valueOf(7), fr.getObject("n"));
        assertEquals(Long.valueOf(1700000000000L), fr.getObject("t"));
        // Italy has no Codes_it class, so the lookup is expected to end at the root value.
        assertEquals("value", wmResourceBundleLoader.getBundle("acme.Codes", Locale.ITALY).getString("k"));
    }

    @Test
    public void monitorReindexesAChangedDirectory() throws Exception {
        File dir = tmp.newFolder("watched");
        write(new File(dir, "acme/Late.properties"), "a=1\n");
        wmResourceBundleLoader.addResourceDirectory(dir.getPath(), 1);
        write(new File(dir, "acme/Later.properties"), "b=2\n");
        // Sets the new file's time stamp five seconds ahead so it differs from any time recorded
        // at registration, even on file systems with coarse time stamps.
        new File(dir, "acme/Later.properties").setLastModified(System.currentTimeMillis() + 5000);
        // Polls every 200 ms for at most five seconds, about 25 checks, and stops as soon as the
        // new file appears in the bundle list.
        long end = System.currentTimeMillis() + 5000;
        boolean seen = false;
        while (!seen && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            seen = java.util.Collections.list(wmResourceBundleLoader.getBundleList()).contains("acme/Later.properties");
        }
        // Removes the listener before asserting, using the same path string as the registration,
        // so a failure does not leave the folder watched for the rest of the run.
        ResDirMonitor.getInstance().removeDirChangeListener(dir.getPath());
        assertTrue(seen);
    }

    @Test
    public void reindexingADirectoryKeepsASiblingWithALongerName() throws Exception {
        // The path of sib is a prefix of the path of sib2. Reindexing sib must not drop entries
        // under sib2 merely because their paths start with sib's path.
        File sib2 = tmp.newFolder("sib2");
        File sib = tmp.newFolder("sib");
        write(new File(sib2, "acme/Sib2Only.properties"), "a=1\n");
        write(new File(sib, "acme/SibOnly.properties"), "b=2\n");
        ResourceManager.addResourceDirectory(sib2.getPath(), 0);
        ResourceManager.addResourceDirectory(sib.getPath(), 0);
        ResourceManager.reindexDirectory(sib.getPath());
        assertEquals("a=1\n", ResourceManager.getAsString("acme/Sib2Only.properties"));
        wmResourceBundleLoader.addResourceDirectory(sib2.getPath(), 0);
        wmResourceBundleLoader.addResourceDirectory(sib.getPath(), 0);
        wmResourceBundleLoader.reindexDirectory(sib.getPath());
        assertTrue(java.util.Collections.list(wmResourceBundleLoader.getBundleList()).contains("acme/Sib2Only.properties"));
    }
}
