package com.zallador.g11n.io.charset;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * DBCharsetChecker creates, populates, and analyze the specified database table - &ldquo;
 * WMG11NCHARSET&rdquo;, to check the character set capability of the database.
 * 
 * @see CharsetChecker
 */
public class DBCharsetChecker extends CharsetChecker {

    /** database connection */
    private Connection m_con;

    /**
     * Every usable instance is bound to a connection, because construction runs the whole check.
     */
    @SuppressWarnings("unused")
    private DBCharsetChecker() {
    }

    /**
     * Create a DBCharsetChecker object, and do the DB operation
     * 
     * @exception SQLException
     *                Database access error occurs
     */
    public DBCharsetChecker(Connection con) throws SQLException {
        // Constructing the object creates, fills, reads and drops WMG11NCHARSET on this
        // connection.
        m_con = con;
        init();
    }

    /**
     * Do database operation: 1. create table 2. insert table strings 3. analyze strings
     * 4. drop table
     * 
     * @exception SQLException
     *                Database access error occurs
     */
    private void init() throws SQLException {
        // Order matters: analyze reads back what populate wrote. The drop is reached only if the
        // earlier steps did not throw, so the table can be left behind after an error.
        createCharsetTable();
        populateCharsetTable();
        analyzeCharsetTable();
        dropCharsetTable();
    }

    /**
     * Read the strings in WMG11NCHARSET and analyze them
     * 
     * @exception SQLException
     *                Database access error occurs
     */
    private void analyzeCharsetTable() throws SQLException {
        ResultSet result = selectAllCharset();
        // If a key appears in more than one row, the last row read wins.
        Map<String, String> resultMap = new HashMap<String, String>();
        try {
            while (result.next()) {
                resultMap.put(result.getString("g11n_key"), result.getString("g11n_value"));
            }
        } finally {
            Statement stmt = result.getStatement();
            result.close();
            stmt.close();
        }
        // The base class gets the values as the database stored and returned them, not the values
        // that were written.
        super.analyzeCheckResult(resultMap);
    }

    /**
     * Populate table WMG11NCHARSET with test data
     * 
     * @exception SQLException
     *                Database access error occurs
     */
    private void populateCharsetTable() throws SQLException {
        // Each entry becomes one row. A failed insert is skipped silently, so that key is simply
        // absent from the read-back map.
        Map data = super.getCheckData();
        Set keySet = data.keySet();
        Iterator keys = keySet.iterator();
        while (keys.hasNext()) {
            String key = keys.next().toString();
            insertCharset(key, data.get(key).toString());
        }
    }

    /**
     * Create a table to test the DB charset, the table is named as WMG11NCHARSET, the table
     * creation script is as below
     * 
     * create table WMG11NCHARSET (g11n_key varchar(255), g11n_value varchar(1000));
     * 
     * @exception SQLException
     *                Database access error occurs
     */
    private void createCharsetTable() throws SQLException {
        Statement stmt = m_con.createStatement();
        try {
            try {
                // Drop first so that a table left from an earlier run cannot make the create fail. A
                // failing drop is expected when the table does not exist.
                stmt.execute("drop table WMG11NCHARSET");
            } catch (SQLException e) {
                // table may not exist yet
            }
            // Keys longer than 255 or values longer than 1000 may be rejected by the database, and
            // insertCharset ignores that failure.
            stmt.execute("create table WMG11NCHARSET (g11n_key varchar(255), g11n_value varchar(1000))");
        } finally {
            stmt.close();
        }
    }

    /**
     * Delete table WMG11NCHARSET
     * 
     * @exception SQLException
     *                Database access error occurs
     */
    private void dropCharsetTable() throws SQLException {
        Statement stmt = m_con.createStatement();
        // Unlike the other row helpers, a failure here propagates out of the constructor.
        try {
            stmt.execute("drop table WMG11NCHARSET");
        } finally {
            stmt.close();
        }
    }

    /**
     * Insert a row into WMG11NCHARSET
     * 
     * @param key
     *            table key
     * @param value
     *            table value
     * @exception SQLException
     *                Database access error occurs
     */
    private void insertCharset(String key, String value) throws SQLException {
        // A new statement is prepared for every row.
        PreparedStatement stmt = m_con.prepareStatement("insert into WMG11NCHARSET values (?, ?)");
        try {
            stmt.setString(1, key);
            stmt.setString(2, value);
            stmt.executeUpdate();
        } catch (SQLException e) {
            // ignore error while inserting test strings in WMG11NCHARSET
        } finally {
            stmt.close();
        }
    }

    /**
     * Update a row in WMG11NCHARSET
     * 
     * @param key
     *            key
     * @param value
     *            value
     * @exception SQLException
     *                Database access error occurs
     */
    private void updateCharset(String key, String value) throws SQLException {
        PreparedStatement stmt = m_con.prepareStatement("update WMG11NCHARSET set g11n_value=? where g11n_key = ?");
        try {
            stmt.setString(1, value);
            stmt.setString(2, key);
            stmt.executeUpdate();
        } catch (SQLException e) {
            // errors are ignored
        }
    }

    /**
     * Delete a row in WMG11NCHARSET
     * 
     * @param key
     *            key
     * @exception SQLException
     *                Database access error occurs
     */
    private void deleteCharset(String key) throws SQLException {
        PreparedStatement stmt = m_con.prepareStatement("delete WMG11NCHARSET where g11n_key = ?");
        try {
            stmt.setString(1, key);
            stmt.executeUpdate();
        } catch (SQLException e) {
            // errors are ignored
        }
    }

    /**
     * Truncate table WMG11NCHARSET
     * 
     * @exception SQLException
     *                Database access error occurs
     */
    private void truncateCharset() throws SQLException {
        PreparedStatement stmt = m_con.prepareStatement("truncate table WMG11NCHARSET");
        try {
            stmt.executeUpdate();
        } catch (SQLException e) {
            // errors are ignored
        }
    }

    /**
     * Select a row in WMG11NCHARSET using key as parameter
     * 
     * @param key
     *            key
     * @return result set
     * @exception SQLException
     *                Database access error occurs
     */
    private ResultSet selectCharset(String key) throws SQLException {
        PreparedStatement stmt = m_con.prepareStatement("select * from WMG11NCHARSET where g11n_key = ?");
        ResultSet result = null;
        try {
            stmt.setString(1, key);
            result = stmt.executeQuery();
        } catch (SQLException e) {
            // null is returned on error
        }
        return result;
    }

    /**
     * Select all rows in WMG11NCHARSET
     * 
     * @return result set
     * @exception SQLException
     *                Database access error occurs
     */
    private ResultSet selectAllCharset() throws SQLException {
        Statement stmt = m_con.createStatement();
        ResultSet result = null;
        try {
            result = stmt.executeQuery("select * from WMG11NCHARSET");
        } catch (SQLException e) {
            // the statement is closed and the error is passed on
            stmt.close();
            throw e;
        }
        return result;
    }
}
