/*
 * Runs the whole regression suite, a Groovy script and a raw HTTP post, each against a local HTTP
 * server from TNServer.start. The first test copies the regression fixtures and conf into a
 * temporary folder and launches Main in a second JVM, passing the server's port as -Dwm.port. It
 * then judges the run only by the files it leaves: result.xml, report/results.csv and
 * mismatches/actual. The other two tests set the wm.* connection properties in this JVM and
 * restore a cloned snapshot of all system properties afterwards. Each test stops the server in a
 * finally block.
 */
package norsazo.onehub.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import norsazo.onehub.test.client.Http;
import norsazo.onehub.test.util.collections.MapUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.tn.TNServer;

/** The regression run and a script, each against the TN stand-in on 127.0.0.1. */
public class RegressionJobsTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void regressionFolderRunsFromTheProgramsStart() throws Exception {
		File work = dir.getRoot();
		// The run writes result.xml, report and mismatches relative to its working directory, so
		// working on a copy keeps those outputs out of the source tree.
		FileUtils.copyDirectory(new File("src/test/resources/regression"), work);
		FileUtils.copyDirectory(new File("conf"), new File(work, "conf"));
		new File(work, "report").mkdir();
		// Port 0 lets the operating system choose a free port; the real port is read back from
		// getAddress() and handed to the child process.
		HttpServer server = TNServer.start(0, new File(work, "doctypes.properties"), new File(work, "output"));
		try {
			// The child uses this JVM's java binary and class path, so Main and RegressionTest
			// resolve exactly as they do here. Relative paths resolve inside the copy, and stdout
			// and stderr are merged into run.log for diagnosis.
			Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					"-Dwm.port=" + server.getAddress().getPort(), Main.class.getName(), "-c", RegressionTest.class.getName(), "-r", "result.xml")
					.directory(work).redirectErrorStream(true).redirectOutput(new File(work, "run.log")).start();
			// waitFor returns false if the process is still running after 120 seconds, which fails
			// the test; the exit code itself is never checked.
			assertTrue(run.waitFor(120, TimeUnit.SECONDS));
		} finally {
			server.stop(0);
		}
		String result = FileUtils.readFileToString(new File(work, "result.xml"), StandardCharsets.UTF_8);
		// The whole result text is the assertion message, so a mismatch shows the full report.
		assertTrue(result, result.contains("tests=\"10\" failures=\"5\""));
		List<String> passed = new ArrayList<>();
		List<String> rows = FileUtils.readLines(new File(work, "report/results.csv"), StandardCharsets.UTF_8);
		assertEquals(rows.toString(), 11, rows.size()); // the header and a row for every test
		for (String line : rows) {
			// A row counts as passed when it contains ",true,", and its fourth comma-separated
			// column is taken as the test id.
			if (line.contains(",true,")) {
				passed.add(line.split(",")[3]);
			}
		}
		// The order of the CSV rows is not asserted, so the ids are sorted before they are
		// compared with an alphabetical list.
		Collections.sort(passed);
		// Five passes plus the five failures in result.xml account for all ten tests.
		assertEquals(Arrays.asList("edi1", "ff1", "json1", "x12a", "xml1"), passed);
		// The four mismatches (XML, EDI, JSON, flat file) are copied; the unrecognised document has no output.
		assertEquals(4, new File(work, "mismatches/actual").list().length);
	}

	@Test
	public void scriptUsesWmHttpMapUtilAndIDataMap() throws Exception {
		// The snapshot is restored in the finally block, so the wm.* values set here cannot leak
		// into other tests.
		Properties saved = (Properties) System.getProperties().clone();
		File output = dir.newFolder("output");
		HttpServer server = TNServer.start(0, new File("src/test/resources/regression/doctypes.properties"), output);
		try {
			System.setProperty("wm.host", "127.0.0.1");
			System.setProperty("wm.port", String.valueOf(server.getAddress().getPort()));
			System.setProperty("wm.user", "Administrator");
			System.setProperty("wm.pass", "manage");
			assertTrue(Main.run("src/test/resources/scripts/TnScript.groovy"));
		} finally {
			server.stop(0);
			System.setProperties(saved);
		}
		// Exactly one file must reach the server's output folder, meaning the script sent one
		// document.
		assertEquals(1, output.list().length);
	}

	@Test
	public void httpSendsAStringBodyWithoutAContentType() throws Exception {
		Properties saved = (Properties) System.getProperties().clone();
		HttpServer server = TNServer.start(0, new File("src/test/resources/regression/doctypes.properties"), dir.newFolder("output"));
		try {
			System.setProperty("wm.host", "127.0.0.1");
			System.setProperty("wm.port", String.valueOf(server.getAddress().getPort()));
			System.setProperty("wm.user", "Administrator");
			System.setProperty("wm.pass", "manage");
			Map<String, Object> response = Http.post("/invoke/oh.runtime.pub.services:receive").body("UNB+UNOC:3+ACME+GLOBEX'").execute();
			// The literal 200 is boxed to an Integer for assertEquals(Object, Object), so the map
			// must hold an Integer; a Long 200 would not be equal.
			assertEquals(200, MapUtil.get(response, "status/code"));
		} finally {
			server.stop(0);
			System.setProperties(saved);
		}
	}
}
