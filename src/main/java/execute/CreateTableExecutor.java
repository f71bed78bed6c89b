/*
 * Runs a parsed create-table action entirely inside the constructor. It builds the CREATE
 * statement either from the column definitions or from the command text that SelectExecutor
 * produces, and runs it through XMLStatement.superExecute. For each XML column, in this order, it
 * records the column in xml_col_def, adds a unique index and builds the node table structure
 * through TableStructureHandler. A single commit follows all of these steps.
 */
package execute;

import com.mysql.jdbc.XMLStatement;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import parsing.sql.ActionInterFace;
import parsing.sql.ColDefElem;
import parsing.sql.CreateTable;
import parsing.sql.GenerateID;
import parsing.sql.Helper;

/**
 * Represents the execution of a <create table> statement.
 * 
 * In addition to the standard create table, for every xml column
 * this Executor
 * 1. inserts the xml infos into the xml_col_def
 * 2. creates a unique index on the column
 * 3. creates the table structure for the xml nodes
 */

public class CreateTableExecutor  {
	/**
	 * Shared by every instance and seeded with a fixed value, so the Random sequence behind the
	 * generated ids is the same each time the class is loaded.
	 */
	private static GenerateID id = new GenerateID(new Random(1547) );

	public CreateTableExecutor(Connection con, ActionInterFace action) throws SQLException {

		// Checks the action type before the cast below, turning a wrong action into an
		// SQLException instead of a ClassCastException.
		if (action.getActionType() != ActionInterFace.CREATE_TABLE) {
			throw new SQLException("Create table but not a CreateTable Action");
		}

		CreateTable ct = (CreateTable) action;
		Vector colDef = ct.getColDef();
		StringBuffer realCreateTable = new StringBuffer("CREATE");

		if (ct.isTemporary() ) {
			realCreateTable.append(" TEMPORARY");
		}

		realCreateTable.append(" TABLE ").append(ct.getTableName()).append(' ');

		// Column definitions and XML bookkeeping are used only without a select; a select-based
		// table gets no xml_col_def entries.
		if (!ct.withSelect()) {
			ColDefElem cde = null;
			realCreateTable.append('(');
			for (int i=0; i < colDef.size(); i++) {
				cde = (ColDefElem) colDef.get(i);
				if (i != 0) {
					realCreateTable.append(',');
				}
				realCreateTable.append(getFieldDeclaration(cde));
			}
			realCreateTable.append(") DEFAULT character set 'utf8' ENGINE=InnoDB");

			createTable(con,realCreateTable.toString());
			// A second pass, after the table exists, because the index and the registry entries
			// refer to the created table.
			Iterator i = colDef.iterator();
    		while (i.hasNext() ) {
				cde = (ColDefElem) i.next();
				// 3 is the xml column type
				if (cde.getType() == ColDefElem.XMLTYPE) {
				    insertXmlColDef(con, cde, ct.getTableName());
					createXmlColIndex(con, cde, ct.getTableName());
					createXmlColTableStruct(con, cde, ct.getTableName());
				}
			}
		}
		else {
			// The select is run through SelectExecutor and its command text is appended, giving
			// "CREATE [TEMPORARY] TABLE name <select>".
			SelectExecutor se = new SelectExecutor(con, ct.getSelect());
			se.execute();
			realCreateTable.append(se.getRealCommand() );
			createTable(con, realCreateTable.toString());
		}
		con.commit();
	}


	/**
	 * The statement is closed in the finally block whether or not execution fails.
	 */
	private void createTable(Connection conn, String sql) throws SQLException {
		Statement st = conn.createStatement();
		try {
			((XMLStatement) st).superExecute(sql);
		} finally {
			st.close();
		}
	}

	/**
	 * Example: a VARCHAR column named n with length 10 that is not nullable gives "n varchar(10)
	 * not null ". A type outside the switch yields only the nullability text, without a name.
	 */
	private String getFieldDeclaration(ColDefElem cde) {
		StringBuffer field = new StringBuffer();
		switch (cde.getType() ) {
			case ColDefElem.INT:
				field.append(cde.getName()).append(" integer");
				break;
			case ColDefElem.VARCHAR:
				field.append(cde.getName()).append(" varchar(");
				field.append( cde.getLen()).append(')');
				break;
			case ColDefElem.XMLTYPE:
				field.append(cde.getName()).append(" varchar(22) ");
				break;
			case ColDefElem.DATE:
				field.append(cde.getName()).append(" date");
				break;
			case ColDefElem.TIMESTAMP:
				field.append(cde.getName()).append(" timestamp");
				break;
		}
		if (!cde.getNullAble()) {
			field.append(" not null ");
		}
		return field.toString();
	}

	/**
	 * Inserts the xml schema of the given column into the
	 * table xml_col_def
	 * @param conn a jdbc Connection to the database
	 * @param cde the column definition (its info is the xml schema)
	 * @param table the name of the table
	 * @throws SQLException
	 */
	private void insertXmlColDef(Connection conn, ColDefElem cde, String table) throws SQLException {
		// Each text value has its single quotes removed and is then escaped. The generated id is
		// inserted as produced.
		String insertst = "insert into xml_col_def(ID_XML_COL_DEF, URL_XML_FORM_SCH, COL_NAME, TABLE_NAME ) values ('" +
			id.makeNewId() + "','" + escapeLiteral(Helper.removeSingleQuote(cde.getInfo())) + "','" +
			escapeLiteral(Helper.removeSingleQuote(cde.getName())) +
			"','" + escapeLiteral(Helper.removeSingleQuote(table)) + "' )";

		Statement st  = conn.createStatement();
		try {
			((XMLStatement) st).superExecute(insertst);
		} finally {
			st.close();
		}
	}


	private void createXmlColIndex(Connection conn, ColDefElem cde, String table ) throws SQLException {
		Statement st = null;
		// The index name is "i_" plus the column name, "_" and the table name, with quotes removed
		// from both.
		String createindex = 
			"create unique index i_" +  
			Helper.removeSingleQuote(cde.getName()) + "_" + Helper.removeSingleQuote(table)+ " on " +
			Helper.removeSingleQuote(table) + "(" + Helper.removeSingleQuote(cde.getName()) +
			")";
		st = conn.createStatement();
		try {
			((XMLStatement) st).superExecute(createindex);
		} finally {
			st.close();
		}
	}


	private void createXmlColTableStruct(Connection conn, ColDefElem cde, String table) throws SQLException {
		TableStructureHandler tsh = new TableStructureHandler(conn, Helper.removeSingleQuote(table),
		Helper.removeSingleQuote(cde.getName()));
		tsh.createStruct();
	}

	/**
	 * Doubles every backslash and single quote, so O'a\b becomes O''a\\b. Null is passed through
	 * as null.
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



}
