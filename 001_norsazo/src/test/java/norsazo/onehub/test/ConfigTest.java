/*
 * Checks where Config takes each setting from and how it resolves bracketed date patterns. Config
 * writes its results into the system properties, so each test saves them beforehand and restores
 * them afterwards.
 */
package norsazo.onehub.test;

import static org.junit.Assert.assertEquals;

import norsazo.onehub.test.config.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Where Config takes each setting from. */
public class ConfigTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private Properties saved;

	@Before
	public void save() {
		saved = (Properties) System.getProperties().clone();
	}

	@After
	public void restore() {
		System.setProperties(saved);
	}

	@Test
	public void systemPropertyThenUpperCaseNameThenFileThenDefault() throws Exception {
		File props = dir.newFile("test.properties");
		// Backslashes are turned into slashes because a properties file treats a backslash as an
		// escape.
		FileUtils.writeStringToFile(props, "wm.host=filehost\nwm.port=1111\nwm.user=fileuser\nignore.xml.9=//A\n"
				+ "test.input.dir=" + dir.getRoot().getPath().replace('\\', '/') + "\ntest.output.dir=out/[yyyy]\n", "UTF-8");
		// These keys are cleared so leftovers from the environment cannot decide the outcome.
		for (String key : new String[] { "wm.port", "wm.user", "filter.selection", "test.output.dir", "WM_USER", "FILTER_SELECTION" }) {
			System.clearProperty(key);
		}
		System.setProperty("test.props", props.getPath());
		System.setProperty("wm.host", "sysprop");
		System.setProperty("WM_HOST", "upper");
		System.setProperty("WM_PORT", "2222");
		System.setProperty("ignore.xml.9", "//B");
		Config.loadProperties(true);
		assertEquals("sysprop", System.getProperty("wm.host"));
		// wm.port is not set as a system property, but WM_PORT is, and it wins over the file's
		// 1111.
		assertEquals("2222", System.getProperty("wm.port"));
		assertEquals("fileuser", System.getProperty("wm.user"));
		assertEquals("newest", System.getProperty("filter.selection"));
		// A system property beats the file's value for the same key (//A).
		assertEquals("//B", System.getProperty("ignore.xml.9"));
		assertEquals("out/" + new SimpleDateFormat("yyyy").format(new Date()), System.getProperty("test.output.dir"));
	}

	@Test
	public void onlyTheFirstBracketedDateIsResolved() {
		// Only "[yyyy]" becomes the current year; "[MM]" stays literal.
		assertEquals("out/" + new SimpleDateFormat("yyyy").format(new Date()) + "/x/[MM]", Config.resolveDatePattern("out/[yyyy]/x/[MM]"));
	}

	@Test(expected = FileNotFoundException.class)
	public void namedPropertiesFileMustExist() throws Exception {
		// A properties file named by test.props that does not exist raises FileNotFoundException
		// instead of being skipped.
		System.setProperty("test.props", new File(dir.getRoot(), "missing.properties").getPath());
		Config.loadProperties(false);
	}
}
