/*
 * Tests Main's script runner in-process: running globbed Groovy scripts, compiling a single
 * script, splitting a glob, pushing log level changes, and the XML and CSV report listeners. It
 * uses temporary files and small JUnit fixture classes. The two script texts are package-visible
 * so JarTest can reuse them.
 */
package norsazo.onehub.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import norsazo.onehub.test.config.Config;
import norsazo.onehub.test.report.CSVTestResults;
import norsazo.onehub.test.report.JenkinsTestResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class MainTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File write(String name, String text) throws Exception {
    File file = new File(tmp.getRoot(), name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes("UTF-8"));
    return file;
  }

  /**
   * A plain JUnit script with one passing test, which writes and reads an IData through IDataMap
   * and MapUtil, and one failing assertEquals. It is written without imports.
   */
  static final String JUNIT_SCRIPT = "class Scripted {\n"
      + "  @Test void passes() { IData d = com.wm.data.IDataFactory.create(); IDataUtil.put(d.getCursor(), 'a', '1');\n"
      + "    assertEquals('1', MapUtil.getString(new IDataMap(d).getIData(), 'a')) }\n"
      + "  @Test void fails() { assertEquals('expected', 'actual') }\n"
      + "}\n";
  /**
   * An Oleaster spec with one passing and one failing "it" block.
   */
  static final String OLEASTER_SCRIPT = "@RunWith(OleasterRunner.class)\n"
      + "class Described {{\n"
      + "  describe('suite') { -> it('passes') { -> assertTrue(true) }; it('fails') { -> assertEquals(1, 2) } }\n"
      + "}}\n";

  @Test
  public void runParsesScriptsAndPrintsTheSummary() throws Exception {
    write("Scripted.groovy", JUNIT_SCRIPT);
    write("Described.groovy", OLEASTER_SCRIPT);
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    boolean passed;
    try {
      // Both scripts together give 4 tests with 2 failures. run therefore returns false and prints
      // "Result: 2/4 tests failed."; stdout is restored even if run throws.
      passed = Main.run(tmp.getRoot() + "/*.groovy");
    } finally {
      System.setOut(out);
    }
    assertFalse(passed);
    assertTrue(buffer.toString(), buffer.toString().contains("Result: 2/4 tests failed."));
  }

  @Test
  public void compileGivesARunnableScript() throws Exception {
    File script = write("calc.groovy", "assert Wm != null && Http != null; 6 * 7");
    // The script checks that the Wm and Http bindings exist, and eval returns the value of its
    // last expression.
    assertEquals(42, Main.compile(script.getPath()).eval());
  }

  @SuppressWarnings("unchecked")
  @Test
  public void findPathsSplitsTheFixedFolderFromTheGlob() throws Exception {
    write("a.groovy", "");
    write("sub/b.groovy", "");
    write("sub/c.txt", "");
    // findPaths is private, so it is reached by reflection.
    Method findPaths = Main.class.getDeclaredMethod("findPaths", String.class);
    findPaths.setAccessible(true);
    String root = tmp.getRoot().getPath();
    List<String> names = new ArrayList<>();
    for (String glob : new String[] { "/*.groovy", "/**/*.groovy", "/sub/*.txt" }) {
      for (Path path : (List<Path>) findPaths.invoke(null, root + glob)) {
        names.add(path.getFileName().toString());
      }
      names.add("|");
    }
    assertEquals("[a.groovy, |, b.groovy, |, c.txt, |]", names.toString());
  }

  @Test
  public void logLevelReachesLoggersAlreadyMade() throws Exception {
    // The logger exists before the level changes, so the test shows that loadProperties
    // reconfigures loggers already made.
    Logger logger = LogManager.getLogger("already.made");
    assertFalse(logger.isDebugEnabled());
    Properties saved = (Properties) System.getProperties().clone();
    System.setProperty(Config.PROP_LOG_LEVEL, "debug");
    try {
      Config.loadProperties(false);
      assertTrue(logger.isDebugEnabled());
    } finally {
      // Resets to info and reloads so later tests do not run with debug logging.
      System.setProperty(Config.PROP_LOG_LEVEL, "info");
      Config.loadProperties(false);
      System.setProperties(saved);
    }
  }

  /**
   * Fixture with one passing and one failing test, used by the report writer test.
   */
  public static class TwoCases {
    @Test public void passes() {}
    @Test public void fails() { org.junit.Assert.fail("boom"); }
  }

  public static class IgnoredCase {
    @Test public void passes() {}
    @org.junit.Ignore @Test public void ignored() {}
  }

  @Test
  public void xmlReportMarksAnIgnoredTestAsSkipped() throws Exception {
    ByteArrayOutputStream xml = new ByteArrayOutputStream();
    JUnitCore junit = new JUnitCore();
    junit.addListener(new JenkinsTestResults(new PrintStream(xml, true)));
    junit.run(IgnoredCase.class);
    // An @Ignore'd test appears as skipped, not as an error.
    assertTrue(xml.toString(), xml.toString().contains("errors=\"0\"") && xml.toString().contains("<skipped/>"));
  }

  @Test
  public void reportWritersReportOnlyTheScriptsOwnResults() throws Exception {
    ByteArrayOutputStream xml = new ByteArrayOutputStream();
    ByteArrayOutputStream csv = new ByteArrayOutputStream();
    JUnitCore junit = new JUnitCore();
    junit.addListener(new JenkinsTestResults(new PrintStream(xml, true)));
    junit.addListener(new CSVTestResults(new PrintStream(csv, true)));
    Result result = junit.run(TwoCases.class);
    assertEquals(1, result.getFailureCount());
    assertTrue(xml.toString(), xml.toString().contains("tests=\"2\" failures=\"1\""));
    assertTrue(xml.toString().contains("<failure message=\"boom\">"));
    // For a compiled class the CSV report holds only its header line.
    assertEquals("Sender,Receiver,DocumentType,ID,Result,Imported,Executed", csv.toString().trim());
  }
}
