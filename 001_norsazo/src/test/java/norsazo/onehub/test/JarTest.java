/*
 * Launches the built jar as a separate JVM, in a temporary working folder set up like a user's:
 * conf/log4j2.xml plus report and tests folders. It then checks exit codes, console output and the
 * written XML reports. The scripts come from MainTest's shared script texts.
 */
package norsazo.onehub.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts target/onehub-test.jar as its users do, from a working folder holding conf/log4j2.xml.
 * Runs in the package phase, after the jar is built.
 */
public class JarTest {
  @ClassRule
  public static TemporaryFolder work = new TemporaryFolder();

  @BeforeClass
  public static void workingFolder() throws Exception {
    new File(work.getRoot(), "conf").mkdirs();
    new File(work.getRoot(), "report").mkdirs();
    new File(work.getRoot(), "tests").mkdirs();
    Files.copy(Paths.get("conf/log4j2.xml"), work.getRoot().toPath().resolve("conf/log4j2.xml"));
    // Adds a test checking that a toolkit class and a g11n utility can be reached from inside the
    // jar.
    String toolkit = "  @Test void toolkitAndG11n() {\n"
        + "    assertNotNull(Class.forName('com.solrator.toolkit.util.SystemPropertiesAction'))\n"
        + "    assertEquals(1, com.zallador.g11n.util.ArrayUtils.getIndex(['a', 'b'] as String[], 'b')) }\n";
    // Replacing "}\n}" inserts the extra method before the class's closing brace. Scripted then
    // has 3 tests and Described 2, giving 5 tests with 2 failures.
    Files.write(work.getRoot().toPath().resolve("tests/Scripted.groovy"),
        MainTest.JUNIT_SCRIPT.replace("}\n}", "}\n" + toolkit + "}").getBytes("UTF-8"));
    Files.write(work.getRoot().toPath().resolve("tests/Described.groovy"), MainTest.OLEASTER_SCRIPT.getBytes("UTF-8"));
  }

  /**
   * Builds "java -jar onehub-test.jar args" with the current JVM and merges stderr into stdout. It
   * reads all output before waitFor, so the child cannot block on a full pipe. Failures show the
   * output as the assertion message.
   */
  private static String run(int exitCode, String... args) throws Exception {
    String[] command = new String[args.length + 3];
    command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    command[1] = "-jar";
    command[2] = new File("target/onehub-test.jar").getAbsolutePath();
    System.arraycopy(args, 0, command, 3, args.length);
    Process process = new ProcessBuilder(command).directory(work.getRoot()).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
    assertEquals(output, exitCode, process.waitFor());
    return output;
  }

  @Test
  public void helpVersionExamplesAndBadOptions() throws Exception {
    assertTrue(run(0, "-?").contains("USAGE"));
    assertTrue(run(0, "-v").contains("v1.0.0"));
    assertTrue(run(0, "-e").contains("@RunWith(OleasterRunner.class)"));
    // With no arguments the jar prints an error and exits with 255.
    assertTrue(run(255).contains("ERROR: Must specify either test class or test scripts"));
    assertTrue(run(255, "-x").contains("ERROR: Unrecognized option: -x"));
  }

  @Test
  public void classRunsACompiledTestByName() throws Exception {
    // Runs a compiled test class by name. Log level ERROR must hide the listener's INFO lines, and
    // all 14 tests must pass.
    String output = run(0, "-c", "norsazo.onehub.test.util.edi.EDIFilterTest", "-l", "ERROR", "-r", "edi.xml");
    String xml = new String(Files.readAllBytes(work.getRoot().toPath().resolve("edi.xml")), "UTF-8");
    assertTrue(output + xml, xml.contains("tests=\"14\" failures=\"0\"") && !output.contains("INFO  RegressionTestListener"));
  }

  @Test
  public void scriptsRunWithReportsAndLogLevel() throws Exception {
    String output = run(0, "-s", "tests/*.groovy", "-r", "result.xml", "-l", "debug");
    assertTrue(output, output.contains("DEBUG Config - Log Level:       debug"));
    String xml = new String(Files.readAllBytes(work.getRoot().toPath().resolve("result.xml")), "UTF-8");
    // Test case names must carry the script class, and no case may be named "null".
    assertTrue(xml, xml.contains("tests=\"5\" failures=\"2\"") && xml.contains("<testcase name=\"passes(Scripted)\"") && !xml.contains("name=\"null\""));
    // The CSV report goes into the report folder created in workingFolder.
    assertTrue(new File(work.getRoot(), "report/results.csv").exists());
  }

  @Test
  public void toolkitScriptsRunOnTheEmbeddedToolkit() throws Exception {
    // Uses scripts from the sibling module's test resources, resolved to an absolute folder
    // followed by a glob.
    String scripts = new File("../002_com/src/test/resources/scripts").getCanonicalPath() + "/Toolkit*.groovy";
    run(0, "-s", scripts, "-r", "toolkit.xml");
    String xml = new String(Files.readAllBytes(work.getRoot().toPath().resolve("toolkit.xml")), "UTF-8");
    assertTrue(xml, xml.contains("tests=\"1\" failures=\"0\""));
  }
}
