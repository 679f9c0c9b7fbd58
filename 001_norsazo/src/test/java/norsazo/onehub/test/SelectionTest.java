/*
 * Checks how RegressionTest.getTestCaseParameters discovers test cases and caps each group under
 * every filter.selection strategy. Before each test, twelve cases f01 to f12 are written under
 * input/sc/DT/S/R. All of them share one scenario, doc type, sender and receiver, so they form a
 * single group. Their timestamps rise with the number, while their input sizes follow n*5 mod 13,
 * so ordering by age and ordering by size differ. The select helper sets the strategy and cap,
 * then collects the id from each parameter array; the system properties are cloned before and
 * restored after each test.
 */
package norsazo.onehub.test;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Test discovery, grouping and the selection strategies of RegressionTest. */
public class SelectionTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private Properties saved;

	@Before
	public void twelveFilesInOneGroup() throws Exception {
		saved = (Properties) System.getProperties().clone();
		// f01..f12: f01 the oldest; sizes scrambled so that size and age orders differ.
		for (int n = 1; n <= 12; n++) {
			String name = String.format("f%02d", n);
			File test = new File(dir.getRoot(), "input/sc/DT/S/R/" + name);
			// Sizes by n: 1→5, 2→10, 3→2, 4→7, 5→12, 6→4, 7→9, 8→1, 9→6, 10→11, 11→3, 12→8. So f08
			// and f03 are the smallest and f05 and f10 the largest.
			FileUtils.writeStringToFile(new File(test, name + "_in.dat"), "x".repeat(n * 5 % 13), "UTF-8");
			FileUtils.writeStringToFile(new File(test, name + "_out.dat"), "x", "UTF-8");
			// The day of the month equals n, so f01 carries the earliest timestamp and f12 the
			// latest.
			FileUtils.writeStringToFile(new File(test, name + "_in.props"), "tn.tpa.scenario=sc\ntn.docType=DT\ntn.sender=S\ntn.receiver=R\n"
					+ "tn.tpa.channel=.*\ntn.timestamp=2024-01-" + String.format("%02d", n) + "T00:00:00Z\n", "UTF-8");
		}
		System.setProperty("test.input.dir", new File(dir.getRoot(), "input").getPath());
		System.setProperty("test.output.dir", new File(dir.getRoot(), "output").getPath());
	}

	@After
	public void restore() {
		System.setProperties(saved);
	}

	private List<String> select(String strategy, int maxPerGroup) throws Exception {
		System.setProperty("filter.selection", strategy);
		System.setProperty("filter.maxPerGroup", String.valueOf(maxPerGroup));
		List<String> ids = new ArrayList<>();
		for (Object[] parameters : RegressionTest.getTestCaseParameters()) {
			// Element 1 of each parameter array is the test id, for example "f12".
			ids.add((String) parameters[1]);
		}
		return ids;
	}

	@Test
	public void distributionKeepsEvenlySpacedFiles() throws Exception {
		// The expected lists run newest first. With a cap of two or more, both the newest and the
		// oldest file are kept; with a cap of one, only the newest.
		assertEquals(Arrays.asList("f12", "f08", "f03", "f01"), select("distribution", 4));
		assertEquals(Arrays.asList("f12", "f01"), select("distribution", 2));
		assertEquals(Arrays.asList("f12"), select("distribution", 1));
	}

	@Test
	public void sortStrategiesKeepTheFirstFiles() throws Exception {
		assertEquals(Arrays.asList("f12", "f11"), select("newest", 2));
		assertEquals(Arrays.asList("f01", "f02"), select("oldest", 2));
		assertEquals(Arrays.asList("f08", "f03"), select("smallest", 2));
		assertEquals(Arrays.asList("f05", "f10"), select("largest", 2));
		// A cap larger than the group returns all twelve cases rather than failing.
		assertEquals(12, select("newest", 20).size());
	}

	@Test
	public void filtersLeaveOtherPartnersOut() throws Exception {
		// The sender of every case is S, which matches neither alternative, so nothing is
		// selected.
		System.setProperty("filter.sender", "OTHER|T.*");
		assertEquals(0, select("newest", 20).size());
	}
}
