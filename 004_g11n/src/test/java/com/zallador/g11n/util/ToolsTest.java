/*
 * Runs the registry generator and the property file converter as separate JVMs and checks their
 * output files and exit codes. It also checks the escaping, word wrapping, surrogate handling, XML
 * entity decoding and line-ending helpers in memory.
 */
package com.zallador.g11n.util;

import static org.junit.Assert.*;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Vector;
import com.zallador.g11n.text.WordWrapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Starts a child JVM from the same Java home with this test run's class path, so it runs the
     * classes under test. The child inherits the working directory, so the relative src/ paths in
     * the tests resolve against the module folder.
     */
    private static Process java(String main, String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = main;
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Output is merged and discarded because nothing reads it; an unread pipe could fill and
        // block the child. The method waits for exit so the caller can read exitValue.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        p.waitFor();
        return p;
    }

    @Test
    public void registryToolRegeneratesTheShippedData() throws Exception {
        File out = tmp.newFile("IanaRegistryData.java");
        // Regenerates the registry data from the shipped registry text and compares it with the
        // checked-in source, so any difference in the generator's output fails the test.
        assertEquals(0, java("com.zallador.g11n.util.data.IanaLanguageRegistryUtils",
                "src/main/resources/com/zallador/g11n/util/data/language-subtag-registry.txt", out.getPath()).exitValue());
        assertEquals(new String(Files.readAllBytes(new File("src/main/java/com/zallador/g11n/util/data/IanaRegistryData.java").toPath())),
                new String(Files.readAllBytes(out.toPath())));
    }

    @Test
    public void propertyFileConverterWritesBundleSources() throws Exception {
        File props = tmp.newFile("msgs.properties");
        Files.write(props.toPath(), "greeting=Hello\ncount=42\n".getBytes("ISO-8859-1"));
        File dir = tmp.newFolder("out");
        // Turns a properties file into bundle source. The package becomes folders and the tag
        // de-DE becomes the suffix _de_DE; -convertInts is expected to turn "42" into an Integer
        // entry while the greeting stays a string.
        assertEquals(0, java("com.zallador.g11n.util.tools.PropertyFileConverter",
                props.getPath(), "com.example", "Messages", "de-DE", "-convertInts", "-dir", dir.getPath()).exitValue());
        String src = new String(Files.readAllBytes(new File(dir, "com/example/Messages_de_DE.java").toPath()));
        assertTrue(src.contains("{\"count\", new Integer(42)}"));
        assertTrue(src.contains("{\"greeting\", \"Hello\"}"));
        // A class name starting with a digit is not a valid Java identifier, so the tool must exit
        // with code 1.
        assertEquals(1, java("com.zallador.g11n.util.tools.PropertyFileConverter",
                props.getPath(), "com.example", "9Messages", "de").exitValue());
    }

    @Test
    public void textHelpers() {
        // native2ascii writes upper-case hex escapes, and ascii2native must also read lower-case
        // ones.
        assertEquals("Gr\\u00FC\\u00DFe", encodingUtils.native2ascii("Gr\u00fc\u00dfe"));
        assertEquals("Gr\u00fc\u00dfe", encodingUtils.ascii2native("Gr\\u00fc\\u00dfe"));
        // A one-pixel image provides FontMetrics without a display, and the Dialog logical font is
        // present on every JRE.
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics(new Font("Dialog", Font.PLAIN, 12));
        Vector<String> lines = new WordWrapper(fm, Locale.ENGLISH).breakString("The quick brown fox jumps over the lazy dog", 80);
        assertTrue(lines.size() > 1);
        // The lines must join back to the exact input, so the spaces at break points stay in the
        // lines. Only the trimmed text must fit the 80-pixel width.
        assertEquals("The quick brown fox jumps over the lazy dog", String.join("", lines));
        for (String line : lines) assertTrue(line, fm.stringWidth(line.trim()) <= 80);
    }

    @Test
    public void encodingHelpersKeepEveryChar() throws Exception {
        assertArrayEquals(new int[] {0xD800, 0x10000}, encodingUtils.getScalarArray("\uD800\uD800\uDC00"));
        // Only the numeric reference &#x00e9; is decoded; a bare & and ; stay as they are.
        assertEquals("Tom & Jerry; caf\u00e9", encodingUtils.XmlNumericDecode("Tom & Jerry; caf&#x00e9;"));
        // Only CR LF becomes LF. The final lone CR stays, so "a\r\nb\r" gives "a\nb\r".
        assertEquals("a\nb\r", new String(encodingUtils.dos2unix("a\r\nb\r".getBytes("ISO-8859-1")), "ISO-8859-1"));
    }
}
