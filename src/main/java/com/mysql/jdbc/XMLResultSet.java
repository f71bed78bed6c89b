/*
 * Extends the MySQL result set so that string reads of certain columns return XML rather than the
 * raw stored value. getString looks up the column's table and name in the result metadata and
 * picks one of three paths. A column registered in xml_col_def holds a key, and JDBCXMLReader
 * rebuilds the whole document from it. A column named with the XML$ prefix is resolved through
 * XmlPartReader to the single value an XPath selects. Any other column reads like a normal MySQL
 * column. The connection passed to the four-argument constructor is kept for these extra lookups.
 */
package com.mysql.jdbc;

import execute.JDBCXMLReader;
import execute.SelectHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

/**
 * Virtual extension to {@link com.mysql.jdbc.ResultSet ResultSet}
 * providing the XML support for the {@link com.mysql.jdbc.Connection Connection}
 * implementation for MySQL.
 *
 */
public class XMLResultSet extends com.mysql.jdbc.ResultSet {

    protected String id_xml_col_def;
    protected String xml_form_inst_id_xml_form_inst;
    protected Connection conn;

    public XMLResultSet(long updateCount, long updateID) {
        super(updateCount, updateID);
    }

    public XMLResultSet(String catalog, Field[] fields, RowData tuples, Connection conn) throws java.sql.SQLException {
        super(catalog, fields, tuples, conn);
        // Kept here because the XML lookups need it; with the two-argument constructor it stays
        // null.
        this.conn = conn;
    }

    /**
     * Gives callers the stored cell value without XML resolution, for example the key of an XML
     * column.
     */
    public String superGetString(int columnIndex) throws java.sql.SQLException {
        return super.getString(columnIndex);
    }
    /**
     * Get the value of a column in the current row as a Java String
     * 
     * 
     * @return the column value, null for SQL NULL
     * 
     * @exception java.sql.SQLException if a database access error occurs
     */
    public String getString(int columnIndex) throws java.sql.SQLException {
        String result = null;
        ResultSetMetaData rsMd = (ResultSetMetaData) getMetaData();
        String tableName = rsMd.getTableName(columnIndex);
        String colName = rsMd.getColumnName(columnIndex);
        // Columns with no source table, such as computed expressions, cannot be XML columns, so
        // they are read plainly.
        if (tableName == null || tableName.equals("")) {
            result = super.getString(columnIndex);
        } else {
            if (isAnXMLCol(conn, tableName, colName)) {
                result = getXmlColAsString(tableName, colName, columnIndex);
            } else if (colName.startsWith("XML$")) {
                String[] nameParts = colName.split("\\$");
                result = XmlPartReader.getValue(conn, tableName, SelectHelper.getColumnName(nameParts[1]), super.getString(columnIndex), nameParts[2]);
            } else {
                result = super.getString(columnIndex);
            }
        }
        return result;
    }

    public String getXmlColAsString(String table, String column, int columnIndex) throws java.sql.SQLException {
        String result = null;
        // For an XML column the stored cell is the key of the document; a SQL NULL key yields null
        // without querying.
        String key = super.getString(columnIndex);
        if (key != null) {
            JDBCXMLReader aReader = new JDBCXMLReader(conn, table, column);
	    java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
	    java.io.PrintStream pw = new java.io.PrintStream(bos);
	    aReader.generateXML(key, pw);
            // Closing flushes the PrintStream, so the buffer holds the full document before it is
            // decoded.
            pw.close();
	    try {
		result = bos.toString("UTF-8");
	    } catch (java.io.UnsupportedEncodingException e) {		
		throw new java.sql.SQLException(e.getMessage());
	    }
        }
        return result;
    }

    /**
     * Returns true as soon as one xml_col_def row matches the column and table. Any SQLException
     * during the lookup makes the column count as not XML. The query runs through the connection
     * field.
     */
    public boolean isAnXMLCol(Connection conn, String tableName, String colName) throws java.sql.SQLException {
        java.sql.PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = this.conn.prepareStatement(
                    "select id_xml_col_def from xml_col_def where col_name = ? and table_name = ?");
            st.setString(1, colName);
            st.setString(2, tableName);
            rs = (ResultSet) st.executeQuery();
            if (rs.next()) {
                // Closed and nulled before returning so the finally block does not close them a
                // second time.
                rs.close();
                rs = null;
                st.close();
                st = null;
                return true;
            } else {
                return false;
            }
        } catch (java.sql.SQLException e) {
            return false;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (st != null) {
                st.close();
                st = null;
            }
        }
    }
}
