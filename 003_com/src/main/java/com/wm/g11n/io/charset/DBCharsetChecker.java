/*
 * Checks how a database connection handles characters by writing test data through a temporary
 * table and reading it back. The constructor runs the whole check: it recreates WMG11NCHARSET,
 * inserts each key/value pair from the inherited getCheckData, reads every row into a map, drops
 * the table and passes the map to analyzeCheckResult. The connection is never closed here.
 */
package com.wm.g11n.io.charset;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class DBCharsetChecker extends CharsetChecker {
    private Connection m_con = null;
    
    //prevent using default constructor
    private DBCharsetChecker() {
    }

    public DBCharsetChecker(Connection con) throws SQLException {
        m_con = con;
        init();
    }
    
    private void init() throws SQLException {
        // The order matters: the table must exist before the inserts and be read back before it is
        // dropped.
        createCharsetTable();
        populateCharsetTable();
        analyzeCharsetTable();
        dropCharsetTable();
    }
    
    private void analyzeCharsetTable() throws SQLException {
        ResultSet rs    = selectAllCharset();
        Map  checkData  = new HashMap();
        
        
        try {
            while(rs.next()) {
                // Values come back as the database returns them, so the analysis compares them
                // with what was written; a key read twice keeps its last value.
                checkData.put(rs.getString("g11n_key"),rs.getString("g11n_value"));
            }
        } finally {
            // selectAllCharset leaves its statement open, so it is taken from the result set and
            // closed here even when reading fails.
            Statement st = rs.getStatement();
            rs.close();
            st.close();
        }

        analyzeCheckResult(checkData);
    }
    
    private void populateCharsetTable() throws SQLException {
        Map checkData = getCheckData();
           
        for (Object keyObj : checkData.keySet()) {
            String key = keyObj.toString();
            insertCharset(key, checkData.get(key).toString());
        }                
    }
    
    private void createCharsetTable() throws SQLException {
        Statement st = m_con.createStatement();
        String sTableCreate = "create table WMG11NCHARSET (g11n_key varchar(255), g11n_value varchar(1000))";
        // Drops any table left from an earlier run, ignoring the error when none exists.
        try {st.execute("drop table WMG11NCHARSET");}catch(SQLException e){}
        try {
            st.execute(sTableCreate);
        } finally {
            st.close();
        }
    }
    
    private void dropCharsetTable() throws SQLException {
        Statement st = m_con.createStatement();
        String sTableDrop = "drop table WMG11NCHARSET";
        try {
            st.execute(sTableDrop);
        } finally {
            st.close();
        }
    } 
    
    /**
     * An insert failure is swallowed, so a rejected pair is just missing from the read-back map
     * instead of aborting the check.
     */
    private void insertCharset(String key, String value) throws SQLException {
        String sQ = "insert into WMG11NCHARSET values (?, ?)";
        PreparedStatement ps = m_con.prepareStatement(sQ);
        try {
            ps.setString(1,key);
            ps.setString(2, value);
            ps.executeUpdate();
        }catch(SQLException e){}finally{ps.close();}
    }

    private void updateCharset(String key, String value) throws SQLException {
        String sQ = "update WMG11NCHARSET set value=? where g11n_key = ?";
        PreparedStatement ps = m_con.prepareStatement(sQ);
        try{
            ps.setString(1,value);
            ps.setString(2,key);
            ps.executeUpdate();
        }catch(SQLException e){}
    }

    private void deleteCharset(String key) throws SQLException {
        String sQ = "delete WMG11NCHARSET where g11n_key = ?";
        PreparedStatement ps = m_con.prepareStatement(sQ);
        try{
            ps.setString(1,key);
            ps.executeUpdate();
        }catch(SQLException e){}
    }
    
    private void truncateCharset() throws SQLException {
        String sQ = "truncate table WMG11NCHARSET";
        PreparedStatement ps = m_con.prepareStatement(sQ);
        try {
            ps.executeUpdate();
        }catch(SQLException e){}
    }
    
    private ResultSet selectCharset(String key) throws SQLException {
        String sQ = "select * from WMG11NCHARSET where g11n_key = ?";
        PreparedStatement ps = m_con.prepareStatement(sQ);
        ResultSet          rs = null;
        try {
            ps.setString(1,key);
            rs = ps.executeQuery();
        }catch(SQLException e){}
        return rs;
    }    
    
    /**
     * On success the statement stays open and the caller reaches it through the result set; on
     * failure it is closed before the exception is rethrown.
     */
    private ResultSet selectAllCharset() throws SQLException {
        String sQ = "select * from WMG11NCHARSET";
        Statement st = m_con.createStatement();
        ResultSet rs = null;
        try{
            rs = st.executeQuery(sQ);
        }catch(SQLException e){ st.close(); throw e; }
 
        return rs;
    } 
}
