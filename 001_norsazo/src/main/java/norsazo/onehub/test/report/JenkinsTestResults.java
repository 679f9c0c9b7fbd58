/*
 * Collects each test's status and timing from JUnit callbacks into an ordered map, then prints the
 * whole run as one JUnit-style XML testsuite when the run finishes. testStarted creates each
 * entry, and testFailure and testIgnored update an entry or create it if it is missing.
 * testFinished turns an entry that is still started into passed and sets its duration.
 * testRunFinished calls the header, suite and footer printers in that order; header and footer are
 * empty hooks here.
 */
package norsazo.onehub.test.report;

import groovy.xml.XmlUtil;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * JUnit listener that writes the test results as a JUnit XML test suite, including
 * a <properties> section and system out/err for every test case.
 */
public class JenkinsTestResults extends RunListener {

	private final PrintStream writer;
	/**
	 * Keyed by full display name; insertion order makes the XML list test cases in the order they
	 * started.
	 */
	private Map<String, Map<String, String>> tests = new LinkedHashMap<String, Map<String,String>>();

	public JenkinsTestResults(PrintStream writer) {
		super();
		this.writer = writer;
	}

	/**
	 * Returns the text inside the last [...] in the display name, e.g. "test[3](Foo)" gives "3",
	 * or the whole display name when there are no brackets, e.g. "addsUp(Sample)".
	 */
	private String getTestName(String description) {
		Pattern bracketPattern = Pattern.compile("\\[(.*?)\\]");
		Matcher m = bracketPattern.matcher(description);
		String testName = description;
		while (m.find()) {
			testName = m.group(1);
		}
		return testName;
	}

  @Override
  public void testRunFinished(Result result) {
		printHeader(result.getRunTime());
		printFailures(result);
		printFooter(result);
  }

	@Override
	public void testStarted(Description description) throws Exception {
		System.out.println("** TEST STARTED **"+description.getDisplayName());
		Map<String, String> test = new LinkedHashMap<String, String>();
		test.put("name", description.getDisplayName());
		test.put("status", "started");
		long startTime = System.currentTimeMillis();
		test.put("startTime", Long.toString(startTime));
		tests.put(description.getDisplayName(), test);
	}

	@Override
	public void testFinished(Description description) {
		System.out.println("** TEST FINISHED ** "+description.getDisplayName());
		Map<String, String> test = tests.get(description.getDisplayName());
		// A failure reported before finish has already set the status to failed, so only an
		// untouched started test becomes passed.
		if (test.get("status").equalsIgnoreCase("started"))
			test.put("status", "passed");
		long endTime = System.currentTimeMillis();
		test.put("endTime", Long.toString(endTime));
		long startTime = Long.valueOf(test.get("startTime")).longValue();
		test.put("time", Long.toString(endTime-startTime));
	}

	@Override
	public void testFailure(Failure failure) {
		System.out.println("** TEST FAILED ** "+failure.getDescription().getDisplayName());
		Map<String, String> test = getOrCreateTest(failure.getDescription().getDisplayName());
		test.put("status", "failed");
		test.put("failureMessage", failure.getMessage());
		long endTime = System.currentTimeMillis();
		test.put("endTime", Long.toString(endTime));
		// For a failure that arrives without testStarted, getOrCreateTest has just set startTime,
		// so the time is near zero.
		long startTime = Long.valueOf(test.get("startTime")).longValue();
		test.put("time", Long.toString(endTime-startTime));
	}

	@Override
	public void testIgnored(Description description) {
		System.out.println("** TEST IGNORED **");
		// JUnit does not call testStarted for ignored tests, so the entry is created here with
		// time 0.
		Map<String, String> test = getOrCreateTest(description.getDisplayName());
		test.put("status", "ignored");
	}

	private Map<String, String> getOrCreateTest(String name) {
		Map<String, String> test = tests.get(name);
		if (test == null) {
			test = new LinkedHashMap<String, String>();
			test.put("name", name);
			test.put("startTime", Long.toString(System.currentTimeMillis()));
			test.put("time", "0");
			tests.put(name, test);
		}
		return test;
	}
	
	private PrintStream getWriter() {
		return writer;
	}

	/**
	 * No-op hook that testRunFinished calls first; a subclass can override it to print before the
	 * suite.
	 */
	protected void printHeader(long runTime) {
	}

	protected void printFailures(Result result) {

		String hostname = "";
		try {
			// Falls back to "unknown" when the local host name cannot be resolved.
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			hostname = "unknown";
		}
		// Run time is in milliseconds, and dividing by 1000.0 writes seconds, e.g. 2500 ms becomes
		// 2.5. The error count is fixed at 0 because every failure is counted under failures.
		getWriter().println("<testsuite name=\"akznonobel.onehub.test.RegressionTest\" timestamp=\"2012-12-13T12:12:12\" " +
				"hostname=\""+hostname+"\" " +
				"tests=\""+result.getRunCount()+"\" " +
				"failures=\""+result.getFailureCount()+"\" " + 
				"errors=\"0\" " + 
				"time=\""+ (Float.valueOf(result.getRunTime()).floatValue() / 1000.0)+"\" >");

		getWriter().println("  <properties>");
		getWriter().println("    <property name=\"???\" value=\"str1234\" />");
		getWriter().println("  </properties>");
		
		for (String descriptionStr : tests.keySet()) {
			Map<String, String> test = tests.get(descriptionStr);
			// The testcase name is the last bracketed part of the display name, escaped for XML;
			// time is the stored millisecond string converted to seconds.
			getWriter().println("  <testcase "+
					"name=\""+XmlUtil.escapeXml(getTestName(descriptionStr))+"\" " +
					"class=\"akznonobel.onehub.test.RegressionTest\" "+
					"time=\""+ (Float.valueOf(test.get("time")).floatValue() / 1000.0)+"\" >");
			// Failed cases carry the failure message both as an attribute and as element text.
			if (test.get("status").equalsIgnoreCase("failed")) {
				getWriter().println("    <failure message=\""+XmlUtil.escapeXml(test.get("failureMessage"))+"\">");
				getWriter().println(XmlUtil.escapeXml(test.get("failureMessage")));
				getWriter().println("    </failure>");
			}
			if (test.get("status").equalsIgnoreCase("ignored")) {
				getWriter().println("    <skipped/>");
			}
			// The failure message, not captured console output, is what gets written as
			// system-out.
			getWriter().println("    <system-out>"+XmlUtil.escapeXml(test.get("failureMessage"))+"</system-out>");

			if (test.get("systemErr") != null)
				getWriter().println("    <system-err>"+test.get("systemErr")+"</system-err>");
			
			getWriter().println("  </testcase>");
		}
		
		getWriter().println("</testsuite>");
	}

	protected void printFailure(Failure failure, String prefix) {
	}

	protected void printFooter(Result result) {
	}
}
