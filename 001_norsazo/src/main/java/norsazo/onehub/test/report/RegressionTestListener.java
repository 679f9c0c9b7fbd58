/*
 * Records each test's start, finish, duration and pass or fail state in a map keyed by the last
 * bracketed part of its display name, so subclasses can read outcomes through getTest after the
 * run. testStarted stamps the start time, and testFailure marks the entry failed with its message
 * and trace. testFinished marks any entry without a failure as passed and computes its duration.
 */
package norsazo.onehub.test.report;

import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

public class RegressionTestListener extends RunListener {
  protected PrintStream writer;
    private Map<String,Map<String,Object>> tests = new HashMap<>();
    private ArrayList<Map<String,Object>> testsSucceeded = new ArrayList<>();
    private ArrayList<Map<String,Object>> testsFailed = new ArrayList<>();
    private Result result;

    private static Gson gson = new Gson();

    private static Log log = LogFactory.getLog(RegressionTestListener.class);

    public RegressionTestListener() {
        writer = System.out;
    }

    public RegressionTestListener(PrintStream writer) {
        this.writer = writer;
    }

    /**
     * Opens the file at pathStr for writing, creating or truncating it; throws
     * FileNotFoundException if it cannot be opened.
     */
    public RegressionTestListener(String pathStr) throws FileNotFoundException {
        this (new PrintStream(pathStr));
    }

    /**
     * Creates and stores an empty map on a miss, so lookups never return null and unseen keys
     * leave an empty entry behind.
     */
    public Map<String,Object> getTest(String description) {
        Map<String,Object> test = tests.get(description);
        if (test == null) {
            test = new HashMap<>();
            tests.put(description,test);
        }
        return test;
    }

    public Map<String,Object> getTest(Description description) {
        return getTest(getTestName(description));
    }

    /**
     * Returns the text in the last [...] of the display name, e.g. "test[3](Foo)" gives "3", and
     * null when there are no brackets.
     */
    public String getTestName(Description description) {
        String displayName = description.getDisplayName();
        Pattern bracketPattern = Pattern.compile("\\[(.*?)\\]");
        Matcher m = bracketPattern.matcher(displayName);
        String testName = null;
        while (m.find()) {
            testName = m.group(1);
        }
        return testName;
    }

    @Override
    public void testRunStarted(Description description) {
        log.info("testRunStarted: " + description);
    }

    @Override
    public void testStarted(Description description) {
        Map<String, Object> test = getTest(description);
        test.put("started",System.currentTimeMillis());
    }

    @Override
    public void testFailure(Failure failure) {
        log.info("Test failed");
        System.out.println(failure.getMessage());
        Map<String,Object> test = getTest(failure.getDescription());
        test.put("passed",false);
        test.put("message",failure.getMessage());
        test.put("trace",failure.getTrace());
        testsFailed.add(test);
    }

    @Override
    public void testFinished(Description description) {
        Map<String,Object> test = getTest(description);
        // JUnit reports a failure before testFinished, so a null passed flag means the test did
        // not fail.
        if (test.get("passed") == null) {
            test.put("passed",true);
            testsSucceeded.add(test);
        }
        test.put("finished",System.currentTimeMillis());
        // Both values are milliseconds from System.currentTimeMillis, e.g. started 1000 and
        // finished 1350 give a duration of 350.
        test.put("duration",((Long) test.get("finished") - (Long) test.get("started")));
        log.info("Duration: " + test.get("duration") + " ms");
    }

    @Override
    public void testRunFinished(Result result) {
        this.result = result;
        log.info("testRunFinished: " + result);
    }
}
