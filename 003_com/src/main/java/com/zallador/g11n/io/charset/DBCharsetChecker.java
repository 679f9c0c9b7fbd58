/*
 * Detects the database charset by a round trip through a scratch table WMG11NCHARSET on the given
 * connection. The constructor runs init, which creates the table, inserts each key-value pair from
 * getCheckData, reads every row back into a map, passes that map to analyzeCheckResult and finally
 * drops the table. The steps depend on this order, and the connection is used only while the
 * constructor runs.
 */
package com.zallador.g11n.io.charset;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The class DBCharsetChecker detects the charset used by a database by storing
 * check data through JDBC and analyzing what is read back.
 */

public class DBCharsetChecker extends CharsetChecker
{
	private Connection       m_con;

	private DBCharsetChecker(){};

	/**
	 * This function is the Constructor
	 * @param con A JDBC connection to a database in which we'll save data. 
	 */
	public DBCharsetChecker(Connection con) throws java.sql.SQLException{ 
		m_con = con;
		// Any SQLException from the four steps propagates out of the constructor, so no checker is
		// returned.
		init();
	};

    private void init() throws java.sql.SQLException {
    	createCharsetTable();
    	// If populating or analyzing throws, dropCharsetTable is skipped and the table remains
    	// until the next createCharsetTable drops it.
    	populateCharsetTable();
    	analyzeCharsetTable();
    	dropCharsetTable();
    }
    
    private void analyzeCharsetTable() throws java.sql.SQLException{
    	ResultSet rs = selectAllCharset();
    	// Keys come from g11n_key, so if two rows share a key, the last one read wins.
    	Map userValues = new HashMap();
    	try {
    		while(rs.next())
    			userValues.put(rs.getString("g11n_key"), rs.getString("g11n_value"));
    	} finally {
    		// The statement is taken before rs is closed, so the statement opened in
    		// selectAllCharset is also closed, even when reading fails.
    		Statement st = rs.getStatement();
    		rs.close();
    		if (st != null)
    			st.close();
    	}
    	analyzeCheckResult(userValues);
    }
    
    private void populateCharsetTable() throws java.sql.SQLException{
    	Map checkValues = getCheckData();
    	Iterator iter = checkValues.keySet().iterator();
    	while(iter.hasNext()) {
    		String curr = iter.next().toString();
    		insertCharset(curr,checkValues.get(curr).toString());
    	}
    }
    
	private void createCharsetTable() throws java.sql.SQLException{
		Statement sta = m_con.createStatement();
		try {
			// Drops any leftover table first so that create does not fail on it; the error is
			// ignored because usually there is no table to drop.
			sta.execute("drop table WMG11NCHARSET");	
		} catch (java.sql.SQLException e) {};
		try {
			sta.execute("create table WMG11NCHARSET (g11n_key varchar(255), g11n_value varchar(1000))");
		} finally {
			sta.close();
		}
	}

	private void dropCharsetTable() throws java.sql.SQLException{
		Statement sta = m_con.createStatement();
		try {
			sta.execute("drop table WMG11NCHARSET");
		} finally {
			sta.close();
		}
	}

   	private void insertCharset(String g11n_key, String g11n_value) 
   		throws java.sql.SQLException {
   		PreparedStatement pStmt = m_con.prepareStatement("insert into WMG11NCHARSET values (?, ?)");
   		try {
   			pStmt.setString(1, g11n_key);
   			pStmt.setString(2, g11n_value);
   			// A failed insert is swallowed, so that key is simply absent from the map that is read
   			// back.
   			pStmt.executeUpdate();
   		} catch (java.sql.SQLException e) {
   		} finally {
   			pStmt.close();
   		}
  	}

	private void updateCharset(String g11n_key, String g11n_value) 
		throws java.sql.SQLException {
		PreparedStatement pStmt = m_con.prepareStatement("update WMG11NCHARSET set value=? where g11n_key = ?");
		try {
			pStmt.setString(1, g11n_value);
			pStmt.setString(2, g11n_key);
			pStmt.executeUpdate();
		} catch (java.sql.SQLException e) {};
	}

	private void deleteCharset(String g11n_key) 
		throws java.sql.SQLException {
		PreparedStatement pStmt = m_con.prepareStatement("delete WMG11NCHARSET where g11n_key = ?");
		try {
			pStmt.setString(1, g11n_key);
			pStmt.executeUpdate();
		} catch (java.sql.SQLException e) {};
	}

	private void truncateCharset() 
		throws java.sql.SQLException {
		PreparedStatement pStmt = m_con.prepareStatement("truncate table WMG11NCHARSET");
		try {
			pStmt.executeUpdate();
		} catch (java.sql.SQLException e) {};
	}

	private ResultSet selectCharset(String g11n_key) 
		throws java.sql.SQLException {
		PreparedStatement pStmt = m_con.prepareStatement("select * from WMG11NCHARSET where g11n_key = ?");
		ResultSet rs = null;
		try {
			pStmt.setString(1, g11n_key);
			rs = pStmt.executeQuery();
		} catch (java.sql.SQLException e) {};
		return rs;
	}

	private ResultSet selectAllCharset()
		throws java.sql.SQLException {
		Statement pStmt = m_con.createStatement();
		ResultSet rs = null;
		try {
			// A failed query closes the statement and passes the exception on.
			rs = pStmt.executeQuery("select * from WMG11NCHARSET");
		} catch (java.sql.SQLException e) {
			// On success the statement stays open on purpose; analyzeCharsetTable closes it
			// through rs.getStatement().
			pStmt.close();
			throw e;
		}
		return rs;		
	}
}
