/*
 * Checks charset detection against two live PostgreSQL databases, then checks the analysis step
 * alone by feeding it what a store in a known charset would keep. The database test expects
 * DBCharsetChecker to report a list of lowercase charset names. It also expects the checker to
 * drop its WMG11NCHARSET table once done and to fail with SQLException on a closed connection.
 */
package com.zallador.g11n.io.charset;

import static org.junit.Assert.*;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

/** Needs PostgreSQL on 127.0.0.1 with the g11n_utf8 and g11n_latin1 databases that .ci/run sets up. */
public class WmCharsetCheckerTest {

    /**
     * System properties can override the base URL and the password; the database name is appended
     * to the URL, and the user is always g11n.
     */
    private static Connection connect(String db) throws SQLException {
        String url = System.getProperty("g11n.db.url", "jdbc:postgresql://127.0.0.1:5432/");
        return DriverManager.getConnection(url + db, "g11n", System.getProperty("g11n.db.password", "g11n"));
    }

    @Test
    public void checksTheCharsetOfARealDatabase() throws Exception {
        try (Connection utf8 = connect("g11n_utf8"); Connection latin1 = connect("g11n_latin1")) {
            DBCharsetChecker u = new DBCharsetChecker(utf8);
            assertEquals(Arrays.asList("utf-8"), u.getCheckResult());
            assertTrue(u.isUnicode());
            DBCharsetChecker l = new DBCharsetChecker(latin1);
            assertEquals(Arrays.asList("iso-8859-1"), l.getCheckResult());
            assertFalse(l.isUnicode());
            // The check must leave no table behind, so querying it has to throw.
            try {
                latin1.createStatement().executeQuery("select * from WMG11NCHARSET");
                fail("the check table is dropped");
            } catch (SQLException e) {
            }
            latin1.close();
            try {
                // Construction itself has to fail on a closed connection, so the check runs inside
                // the constructor.
                new DBCharsetChecker(latin1);
                fail();
            } catch (SQLException e) {
            }
        }
    }

    /** What a store in the given charset hands back: only the samples it can hold. */
    private static Map<String, String> storedIn(CharsetChecker c, String charset) {
        // A sample is kept only when encoding and decoding it in the charset gives it back
        // unchanged, as a column in that charset would store it.
        Charset cs = Charset.forName(charset);
        Map<String, String> m = new HashMap<String, String>();
        for (Map.Entry<String, String> e : c.getCheckData().entrySet()) {
            if (new String(e.getValue().getBytes(cs), cs).equals(e.getValue())) m.put(e.getKey(), e.getValue());
        }
        return m;
    }

    @Test
    public void picksTheWidestMatchingCharsetOfEachGroup() {
        CharsetChecker c = new CharsetChecker();
        assertEquals(Arrays.asList("windows-1252"), c.analyzeCheckResult(storedIn(c, "windows-1252")));
        assertEquals(Arrays.asList("windows-1254"), c.analyzeCheckResult(storedIn(c, "windows-1254")));
        assertEquals(Arrays.asList("gbk"), c.analyzeCheckResult(storedIn(c, "GBK")));
        assertEquals(Arrays.asList("windows-31j"), c.analyzeCheckResult(storedIn(c, "windows-31j")));
        // For KOI8-R the analyzer must name none of the wider charsets it knows and fall back to
        // us-ascii; an empty map gives an empty list.
        assertEquals(Arrays.asList("us-ascii"), c.analyzeCheckResult(storedIn(c, "KOI8-R")));
        assertEquals(Collections.emptyList(), c.analyzeCheckResult(new HashMap<String, String>()));
    }
}
