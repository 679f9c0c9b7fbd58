/*
 * Writes the regression run as CSV once JUnit reports that the run has finished. The parent
 * listener records each test's outcome under the bracketed part of its display name. Each key in
 * the regression properties map that matches a recorded test becomes one row: sender, receiver,
 * document type, id, pass flag and two timestamps.
 */
package norsazo.onehub.test.report;

import norsazo.onehub.test.RegressionTest;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.runner.Result;

public class CSVTestResults extends RegressionTestListener {
    private static Log log  = LogFactory.getLog(CSVTestResults.class);

    public CSVTestResults(PrintStream writer) {
        super(writer);
    }

    public CSVTestResults(String pathStr) throws FileNotFoundException {
        super(pathStr);
    }

    @Override
    public void testRunFinished(Result result) {
        super.testRunFinished(result);
        log.info("Writing CSV Report");
        // Null when no RegressionTest ran (a script run): then there are no regression rows.
        Map<String,Properties> propertiesMap = RegressionTest.getPropertiesMap();
        if (propertiesMap == null) {
            propertiesMap = Collections.emptyMap();
        }
        writer.println("Sender,Receiver,DocumentType,ID,Result,Imported,Executed");
        // getTest adds an empty entry for any unknown key, so the isEmpty check skips properties
        // whose test never reached this listener.
        for (String testKey : propertiesMap.keySet()) {
            Map<String,Object> test = getTest(testKey);
            if (test != null && !test.isEmpty()) {
                Properties testProps = propertiesMap.get(testKey);
                if (testProps == null) {
                    continue;
                }
                // Result is true only when the recorded passed value prints as true; a missing
                // flag prints as "null" and so gives false.
                String line = "" + testProps.get("tn.sender") + "," + testProps.get("tn.receiver") + "," + testProps.get("tn.docType") + "," +
                        testProps.get("test.id") + "," + String.valueOf(test.get("passed")).equalsIgnoreCase("true") + ","
                        + testProps.get("tn.timestamp") + "," + testProps.get("test.timestamp");
                writer.println(line);
            }
        }
    }

}
