/*
 * Rewrites a parsed DELETE on top of SelectExecutor. execute builds the final text in
 * actualDelete, which getRealCommand returns. For a table registered in xml_col_def, execute first
 * copies the XML column values of the matching rows into an in-memory temporary table, and the
 * delete then filters by those values. cleanXMLTables drops that table, so it belongs after the
 * rewritten delete has run.
 */
package execute;

import com.mysql.jdbc.XMLStatement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Vector;

import parsing.sql.ActionInterFace;
import parsing.sql.Delete;

public class DeleteExecutor extends SelectExecutor {
	  protected String actualDelete;
	  protected String tempTableName = null;
	  protected String cName = null;
	  String c_col_name = null;
	  HashSet xmlTableSet = new HashSet();
	  
	  public DeleteExecutor(Connection con, ActionInterFace s) throws SQLException {
	    super(con,s);
	  }

	  public void execute() throws SQLException {
	    Delete del = (Delete) sel;
	    // Only the first table of the statement is used, both for the delete and for the XML
	    // lookup.
	    String firstTable = (String) del.getTableList().elementAt(0);
	    actualDelete = "delete ";
	    String whereClause = this.whereClause == null ? null : buildRealWhereClause(this.whereClause);

	    // Besides deciding, isAnXMLDelete stores the XML column name in cName, which the temporary
	    // table and the IN filter below need.
	    if (isAnXMLDelete(con,del.getTableList())) {
	      // A generated key makes the temporary table name distinct for each delete.
	      tempTableName = "TMP_" + SelectHelper.generateKey();
	      String tmpTable =    "create temporary table " + tempTableName  +
	      "  ENGINE=memory  select " + cName +
	      " from " + firstTable + " where " + whereClause;
	      XMLStatement stm = null;

		    // The statement is closed and then nulled on success, so the finally block closes it
		    // only when execution threw.
		    try {
		      stm = (XMLStatement) con.createStatement();
		      stm.superExecute(tmpTable);
		      stm.close();
		      stm=null;
		    }
		    finally {
		      if (stm != null) {
		        stm.close();
		      }
		    }


	      actualDelete += " from " + firstTable;

	      if (whereClause != null) {
	        // MySQL rejects a DELETE whose subquery reads the table being deleted from, so the
	        // values are read from the temporary copy.
	        actualDelete += " where " + cName + " in (select " + cName +
	                      " from  " + tempTableName +
	                      ")";
	      }
	    }
	    else {
	      actualDelete += " from " + firstTable;
	      if (whereClause != null) {
	        actualDelete += " where " + whereClause;
	      }
	    }
	  }


	  /**
	   * Does nothing when execute made no temporary table, i.e. for non-XML deletes.
	   */
	  public void cleanXMLTables() throws SQLException {
	    if (tempTableName == null) {
	      return;
	    }
	    XMLStatement stm = null;

	    try {
	      stm = (XMLStatement) con.createStatement();
	      stm.superExecute("drop table " + tempTableName);
	      stm.close();
	      stm=null;
	    }
	    finally {
	      if (stm != null) {
	        stm.close();
	      }
	    }    
	  }


	  /**
	   * Looks the first table up in xml_col_def by its name as given. Only the first returned
	   * column name is kept.
	   */
	  protected boolean isAnXMLDelete(Connection con, Vector table_list) throws SQLException {
	    String tname  = (String) table_list.elementAt(0);
	    XMLStatement stm = null;
	    ResultSet rs = null;

	    try {
	      stm = (XMLStatement) con.createStatement();
	      stm.superExecute("select col_name from xml_col_def where table_name = '" + escapeLiteral(tname) + "'");
	      rs  = stm.getResultSet();
	      if (rs.next()) {
	        cName = rs.getString(1);
	      }
	      else {
	        // Returning here still closes the result set and statement in the finally block.
	        return false;
	      }
	      rs.close();
	      rs = null;

	      stm.close();
	      stm=null;
	    }
	    finally {
	      if (rs != null) {
	        rs.close();
	      }
	      if (stm != null) {
	        stm.close();
	      }    
	    }
	    return true;
	  }


	HashSet buildXmlTableList(Connection con, String tableName) throws SQLException {

		return null;
	}

	/**
	 * Doubles backslashes and single quotes so the table name fits inside a quoted SQL literal.
	 * Null is passed through.
	 */
	private static String escapeLiteral(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '\'') {
				sb.append(c);
			}
			sb.append(c);
		}
		return sb.toString();
	}
	  
	  
	  public String getRealCommand() {
	    return actualDelete;
	  }	
}
