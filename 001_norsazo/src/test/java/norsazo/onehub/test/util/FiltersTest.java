/*
 * Pins the behaviour of the comparison filters and the discovery helpers the regression run relies
 * on: XPathFilter, JSONFilter, EDIFilter, FlatFileFilter, MimeUtil and TestCaseFileFilter. Ignore
 * rules are read from numbered system properties such as ignore.xml.N, ignore.json.N and
 * ignore.edi.N. Each test sets its own rules, and the snapshot cloned before each test is restored
 * after it, so rules never carry over. File-based cases write into a TemporaryFolder.
 */
package norsazo.onehub.test.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import norsazo.onehub.test.util.edi.EDIFilter;
import norsazo.onehub.test.util.file.MimeUtil;
import norsazo.onehub.test.util.file.TestCaseFileFilter;
import norsazo.onehub.test.util.flatfile.FlatFileFilter;
import norsazo.onehub.test.util.json.JSONFilter;
import norsazo.onehub.test.util.xml.NoDTDDocumentBuilderFactory;
import norsazo.onehub.test.util.xml.XPathFilter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the regression comparisons and test discovery rest on. */
public class FiltersTest {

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
	public void ignoredXmlNodesAreReplacedWithoutLoadingTheDtd() throws Exception {
		// This is the standard JAXP property for choosing the DocumentBuilderFactory; it makes
		// parsing use NoDTDDocumentBuilderFactory, so the DOCTYPE's missing.dtd is never fetched.
		System.setProperty("javax.xml.parsers.DocumentBuilderFactory", NoDTDDocumentBuilderFactory.class.getName());
		String xml = "<!DOCTYPE a SYSTEM \"missing.dtd\"><a at=\"1\"><d>x</d><d>y</d><k>z</k></a>";
		// With no ignore rules the text comes back unchanged, DOCTYPE included.
		assertEquals(xml, XPathFilter.clearIgnoredNodes(xml));
		System.setProperty("ignore.xml.1", "//d");
		System.setProperty("ignore.xml.2", "/a/@at");
		// Element text and attribute values matched by the rules become --IGNORED--, k is left
		// alone, and the expected output no longer has the DOCTYPE.
		assertEquals("<a at=\"--IGNORED--\"><d>--IGNORED--</d><d>--IGNORED--</d><k>z</k></a>", XPathFilter.clearIgnoredNodes(xml));
	}

	@Test
	public void ignoredJsonValuesAreReplacedThroughArrays() {
		String json = "{\"h\":{\"t\":1},\"items\":[{\"id\":2,\"q\":3},{\"id\":4}]}";
		assertEquals(json, JSONFilter.clearIgnoredNodes(json));
		System.setProperty("ignore.json.1", "h/t");
		System.setProperty("ignore.json.2", "items/id");
		// A path that matches nothing must leave the rest of the result untouched.
		System.setProperty("ignore.json.3", "no/such");
		assertEquals("{\"h\":{\"t\":\"--IGNORED--\"},\"items\":[{\"id\":\"--IGNORED--\",\"q\":3},{\"id\":\"--IGNORED--\"}]}",
				JSONFilter.clearIgnoredNodes(json).replaceAll("\\s", ""));
	}

	@Test
	public void ignoredEdiFieldsAreCleared() {
		System.setProperty("ignore.edi.1", "UNB,4");
		// A non-numeric field index is used here, and the BGM segment is expected to stay
		// unchanged.
		System.setProperty("ignore.edi.2", "BGM,x");
		// Counting the segment tag as field 0, field 4 of UNB is "240102:1000"; only its content
		// is removed, leaving "++".
		assertEquals("UNB+UNOC:3+A+B++7'BGM+220'", EDIFilter.clearIgnoredFields("UNB+UNOC:3+A+B+240102:1000+7'BGM+220'"));
	}

	@Test
	public void flatFileDateIsTodayAsSixDigits() {
		String today = new SimpleDateFormat("yyMMdd").format(new Date());
		// The six-digit date starts right after "HDR|", at index 4.
		assertEquals(4, FlatFileFilter.indexOfCurrentDate("HDR|" + today + "|X"));
		assertEquals(-1, FlatFileFilter.indexOfCurrentDate("HDR|000101|X"));
	}

	@Test
	public void fileTypesComeFromTheFirstBytes() throws Exception {
		// A leading byte-order mark or space must not hide the type, and both the UNA and ISA
		// openings map to application/edi. Anything unrecognised falls back to text/plain.
		String[][] cases = { { "\uFEFF<a/>", "text/xml" }, { " {\"a\":1}", "application/json" }, { "UNA:+.? '", "application/edi" },
				{ "ISA*00*", "application/edi" }, { "HDR|1", "text/plain" } };
		for (String[] c : cases) {
			File file = dir.newFile();
			FileUtils.writeStringToFile(file, c[0], "UTF-8");
			assertEquals(c[0], c[1], MimeUtil.getFileType(file));
		}
		// A file that does not exist yields application/octet-stream rather than an exception.
		assertEquals("application/octet-stream", MimeUtil.getFileType(new File(dir.getRoot(), "missing")));
	}

	@Test
	public void testCaseFilesAreChosenByPathAndFilters() {
		TestCaseFileFilter filter = new TestCaseFileFilter(".*", "orders", "X.*", ".*", "GLOBEX");
		// Only the _in.dat file of a case is accepted. A different receiver, a different scenario
		// folder, or a path too short to hold every folder level is rejected.
		assertTrue(filter.accept(new File("/in/orders/X12/ACME/GLOBEX/t1/t1_in.dat")));
		assertFalse(filter.accept(new File("/in/orders/X12/ACME/GLOBEX/t1/t1_out.dat")));
		assertFalse(filter.accept(new File("/in/orders/XML/ACME/OTHER/t1/t1_in.dat")));
		assertFalse(filter.accept(new File("/in/invoices/X12/ACME/GLOBEX/t1/t1_in.dat")));
		assertFalse(filter.accept(new File("/GLOBEX/t1/t1_in.dat")));
	}
}
