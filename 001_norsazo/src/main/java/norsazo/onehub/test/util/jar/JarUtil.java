package norsazo.onehub.test.util.jar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Reads the jar the program runs from. Used before logging is configured, so it reports problems
 * on System.err only.
 */
public class JarUtil {

  /**
   * Returns the jar this class was loaded from, or null when it runs from a classes folder.
   */
  private static File getJarFile() {
    try {
      File file = new File(JarUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      return file.isFile() ? file : null;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Extracts the jar stored under <tt>entry</tt> in the running jar to a temporary file and sets
   * a class loader over it, parented on the current one, as the thread's context class loader.
   * Without a running jar or without the entry nothing changes.
   */
  public static void addJarEntryToClasspath(String entry) {
    File jarFile = getJarFile();
    if (jarFile == null) {
      return;
    }
    try (JarFile jar = new JarFile(jarFile)) {
      JarEntry jarEntry = jar.getJarEntry(entry);
      if (jarEntry == null) {
        return;
      }
      File target = File.createTempFile("onehub-test-", "-" + new File(entry).getName());
      target.deleteOnExit();
      try (InputStream in = jar.getInputStream(jarEntry)) {
        Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      Thread thread = Thread.currentThread();
      thread.setContextClassLoader(new URLClassLoader(new URL[] { target.toURI().toURL() },
          thread.getContextClassLoader()));
    } catch (IOException e) {
      System.err.println("Could not add " + entry + " to the classpath: " + e);
    }
  }

  /**
   * Returns a main attribute of the running jar's manifest, or null when there is none.
   */
  public static String getManifestAttribute(String name) {
    File jarFile = getJarFile();
    if (jarFile == null) {
      return null;
    }
    try (JarFile jar = new JarFile(jarFile)) {
      Manifest manifest = jar.getManifest();
      return manifest == null ? null : manifest.getMainAttributes().getValue(name);
    } catch (IOException e) {
      return null;
    }
  }
}
