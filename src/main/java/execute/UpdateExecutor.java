/*
 * Runs an SQL update on a table whose columns may hold XML documents stored as node rows in side
 * tables. execute sorts the set list into plain columns, which go into one ordinary update
 * statement, and XML columns, of which only the first one the set's iterator yields is handled.
 * For that column, the values of the rows matching the where clause are copied into a temporary
 * memory table. Then either the stored nodes are deleted and the new document is parsed into each
 * row, or one terminal value found through an XPath clause is updated. Fields carry state between
 * these steps, and cleanTempTable drops the temporary table afterwards.
 */
package execute;

import com.mysql.jdbc.XMLStatement;

import de.elronia.XPath.Clause;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.apache.xerces.parsers.XMLDocumentParser;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParserConfiguration;

import parsing.sql.ActionInterFace;
import parsing.sql.ComparMember;
import parsing.sql.Helper;
import parsing.sql.SelectCompar;
import parsing.sql.Update;

/**
 * Relies on con, tableList, sel and the where-clause translation inherited from SelectExecutor.
 */
public class UpdateExecutor extends SelectExecutor {

	/**
	 * The same action object passed to the parent, kept with its Update type for set-list and
	 * table access.
	 */
	protected Update upd = null;

	/**
	 * Null until createTempTable runs, and cleanTempTable drops a table only when it is non-null.
	 */
	protected String updateTempTableName = null;

	/**
	 * Set-list column names that xml_col_def does not register as XML for the table.
	 */
	protected HashSet nonXMLColSet = new HashSet();

	protected HashSet xmlColSet = new HashSet();

	protected String actualUpdate = "";

	/**
	 * Stays null when no set column is XML, and execute then skips all XML work.
	 */
	protected String xmlColName = null;

	/**
	 * Right-hand value of the XML set member, with single quotes removed.
	 */
	protected String newXMLValue = "";

	/**
	 * "/" or empty means the whole document is replaced; anything else is an XPath to one terminal
	 * value.
	 */
	protected String xpath_set = "";

	public UpdateExecutor(Connection con, ActionInterFace s)
			throws SQLException {
		super(con, s);
		upd = (Update) s;
	}

	public void execute() throws SQLException {
		// An empty result means no where clause, so every row is affected.
		String where = buildRealWhereClause(upd.getWhereClause());
		Vector setMemberList = upd.getSetMemberList();
		// first launch a query to reatrieve the xml columns name
		populateXmlAndNonXMLSet(con, setMemberList, (String) tableList
				.get(0));
		// Example: with set list a=1, doc='<x/>', b=now() and doc registered as XML, the loop
		// builds "a=1,b= sysdate()".
		String setClause = "";
		boolean first = true;
		Enumeration e = setMemberList.elements();
		while (e.hasMoreElements()) {
			SelectCompar sc = (SelectCompar) e.nextElement();
			String colName = sc.getLeft().getStringVal();
			// need to consider only what is not xml
			if (!xmlColSet.contains(colName)) {
				// Puts a comma only between items, never before the first.
				if (!first) {
					setClause += ',';
				}
				// treat a special case to handle the now command
				if (sc.getRight() != null
						&& sc.getRight() instanceof ComparMember
						&& ((ComparMember) sc.getRight()).getType() == ComparMember.SYSDATE) {
					// A SYSDATE member is emitted as the MySQL sysdate() call instead of its
					// string value.
					setClause += colName + sc.getOp() + " sysdate()";
				} else {
					// Any right side that is not a ComparMember fails here with a
					// ClassCastException.
					setClause += colName + sc.getOp()
							+ ((ComparMember) sc.getRight()).getStringVal();
				}
				first = false;
			}
		}
		// get the actual update string
		if (setClause.length() != 0) {
			// Lists every table of the statement, separated by commas.
			actualUpdate = "update "
					+ SelectHelper.collectionToString(tableList, ',');
			actualUpdate += " set " + setClause + (where.length() == 0 ? "" : " where " + where);
		}

		// build the temp table to get all key concerned
		if (!xmlColSet.isEmpty()) {
			// Takes the same first element of the unchanged set that populateXmlAndNonXMLSet used,
			// so newXMLValue and xpath_set belong to this column.
			Iterator it = xmlColSet.iterator();
			String xmlColName = (String) it.next();
			String tname = (String) upd.getTableList().elementAt(0);
			createTempTable(con, xmlColName, tname, where);
		}

		// Set only by createTempTable, so this branch runs only when an XML column was found.
		if (xmlColName != null) {
			// either replace the whole document or update a terminal value
			try {
				if (xpath_set == null || xpath_set.length() == 0
						|| xpath_set.equals("/")) {
					executeBlocUpdateonXMLCols(con);
				} else {
					executeTermUpdateonXmlCols(con);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any parser or SQL failure is rethrown as an SQLException carrying only the
				// message.
				throw new SQLException(ex.getMessage());
			}
		}
		// Runs after the temporary table has captured the matching rows, so plain columns changed
		// here cannot change which documents were picked.
		if (actualUpdate.length() != 0) {
			XMLStatement st = null;
			try {
				// The driver's statement must be an XMLStatement, and superExecute is used for the
				// raw SQL.
				st = (XMLStatement) con.createStatement();
				st.superExecute(actualUpdate);
				st.close();
				st = null;
			} finally {
				if (st != null)
					st.close();
			}
		}
	}

	/**
	 * This function deletes the stored nodes of the documents concerned by the
	 * update and parses the new value again into each of them
	 */
	public void executeBlocUpdateonXMLCols(Connection con) throws Exception {

		XMLStatement st = (XMLStatement) con.createStatement();

		// Node rows live in node_<table>_<column> and are keyed by the XML column value held in
		// the temporary table.
		String theXMLDelete = "delete from node_"
				+ upd.getTableList().elementAt(0) + "_" + xmlColName
				+ " where " + " id_xml_col_values in (select " + xmlColName
				+ " from " + updateTempTableName + " )";
		try {
			st.superExecute(theXMLDelete);
		} finally {
			st.close();
		}

		// Long-text terminal rows of the same documents are cleared before the documents are
		// reparsed.
		String delLt = "delete from lt_" + upd.getTableList().elementAt(0)
				+ "_" + xmlColName + " where  id_xml_col_values in "
				+ "( select " + xmlColName + " from " + updateTempTableName
				+ ")";

		st = (XMLStatement) con.createStatement();
		try {
			st.superExecute(delLt);
		} finally {
			st.close();
		}

		// just refill the column
		String selTemp = "select " + xmlColName + " from " + updateTempTableName;
		ResultSet rs = null;
		try {
			st = (XMLStatement) con.createStatement();
			st.superExecute(selTemp);
			rs = st.getResultSet();
			// Each key gets its own parse of the same newXMLValue, so N matching rows mean N
			// parses.
			while (rs.next()) {
				String key = rs.getString(1);
				// now call the parser to fill the row
				saveXMLCol(con, key, (String) upd.getTableList().elementAt(0),
						xmlColName, newXMLValue);
			}
		} finally {
			if (rs != null)
				rs.close();
			if (st != null)
				st.close();
		}
	}

	public void executeTermUpdateonXmlCols(Connection con) throws Exception {

		// Table and column names are split out of the XML column name, with the first select table
		// as the default, for XPath translation.
		String explicitTname = SelectHelper.getTableName(xmlColName, (String) sel
				.getTableList().get(0));
		String explicitCname = SelectHelper.getColumnName(xmlColName);

		String xpathClause = null;
		Clause cl = SelectHelper.getClauseForXpath(explicitTname,
				explicitCname, xpath_set);

		// The clause refers to node aliases t1 through tN, where N is cl.getTableNumber().
		xpathClause = cl.getClause();

		String tableList = "";
		// well there is only one entry so, well
		Vector v_tableList = upd.getTableList();
		assert (v_tableList.size() == 1);
		String t_name = (String) v_tableList.firstElement();
		String node_table_name = "node_" + t_name + "_" + xmlColName;
		// Example: with N = 2, table T and column C, this yields "node_T_C t1,node_T_C t2".
		for (int i = 1; i <= cl.getTableNumber(); i++) {
			if (tableList.length() != 0) {
				tableList += ",";
			}
			tableList += node_table_name + " t" + i;
		}

		XMLStatement st = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		// check that the storage type is unique, otherwise error
		try {
			st = (XMLStatement) con.createStatement();
			// Reads the distinct storage types of the last node alias, which is the terminal one,
			// for documents of this table.
			st
					.superExecute("select distinct(t" + cl.getTableNumber()
							+ ".value_type ) from " + t_name + "," + tableList
							+ " where " + xmlColName + "= t1.id_xml_node_"
							+ t_name + "_" + xmlColName + " and  "
							+ xpathClause);
			rs = st.getResultSet();
			int compt_term_type = 0;
			int term_type = 0;
			while (rs.next()) {
				compt_term_type++;
				term_type = rs.getInt(1);
			}
			rs.close();
			rs = null;
			st.close();
			st = null;
			// Different storage types would need different terminal tables, so the update is
			// refused.
			if (compt_term_type > 1) {
				throw new SQLException("Ambigous terminal type in update");
			}
			// no rows match xpath_update
			if (compt_term_type == 0) {
				// Nothing matches the XPath, so nothing is updated and no error is raised.
				return;
			}

			String terminal_table_name = getTerminalTableName(term_type,
					t_name, xmlColName);
			// Joins the terminal table to the node aliases on the node id of tN and keeps only
			// documents listed in the temporary table; the new value is bound as a parameter.
			String theUpdate = "update " + terminal_table_name + "," + tableList
					+ " set " + terminal_table_name + ".value = ? where "
					+ xpathClause + " and " + "t" + cl.getTableNumber()
					+ ".ID_XML_NODE_" + t_name + "_" + xmlColName + "="
					+ terminal_table_name + ".ID_XML_NODE_" + t_name + "_"
					+ xmlColName + " and " + " t1.id_xml_col_values in ( select "
					+ xmlColName + " from " + updateTempTableName + ")";

			pst = con.prepareStatement(theUpdate);
			pst.setString(1, newXMLValue);
			pst.execute();
			pst.close();
			pst = null;
		} finally {
			if (rs != null)
				rs.close();
			if (st != null)
				st.close();
			if (pst != null)
				pst.close();
		}
	}

	/**
	 * Maps a storage type to its terminal-table prefix: INTEGER and FLOAT share f_, and an unknown
	 * type returns an empty string.
	 */
	protected static String getTerminalTableName(int storageType,
			String t_name, String xmlColName) {

		String terminalTableName = "";
		switch (storageType) {
		case StorageType.INTEGER:
		case StorageType.FLOAT:
			terminalTableName = "f_" + t_name + "_" + xmlColName;
			break;
		case StorageType.DATE:
			terminalTableName = "d_" + t_name + "_" + xmlColName;
			break;
		case StorageType.SMALL_TEXT:
			terminalTableName = "st_" + t_name + "_" + xmlColName;
			break;
		case StorageType.LONG_TEXT:
			terminalTableName = "lt_" + t_name + "_" + xmlColName;
			break;
		case StorageType.BOOL:
			terminalTableName = "b_" + t_name + "_" + xmlColName;
			break;
		case StorageType.TIME:
			terminalTableName = "t_" + t_name + "_" + xmlColName;
			break;

		}
		return terminalTableName;
	}

	/**
	 * This method populate set of columns containing xml data and non xml data
	 * 
	 * @param con
	 *            The actual connection
	 * @param setMemberList
	 *            The list of set like column_name op value
	 * @param tableName
	 *            the table name will need to get the list of xml columns
	 * @throws SQLException
	 */
	protected void populateXmlAndNonXMLSet(Connection con, Vector setMemberList,
			String tableName) throws SQLException {
		// Collects every column named on the left of the set list.
		HashSet allCols = new HashSet();
		Enumeration e = setMemberList.elements();
		while (e.hasMoreElements()) {
			SelectCompar sc = (SelectCompar) e.nextElement();
			String colName = sc.getLeft().getStringVal();
			allCols.add(colName);
		}

		XMLStatement st = null;
		ResultSet rs = null;
		try {
			st = (XMLStatement) con.createStatement();
			// xml_col_def lists the XML columns of each table; only those that also appear in the
			// set list are kept.
			st.superExecute("select col_name from xml_col_def where table_name = '"
					+ tableName + "'");
			rs = st.getResultSet();
			while (rs.next()) {
				String colName = rs.getString(1);
				if (allCols.contains(colName)) {
					xmlColSet.add(colName);
				}
			}
		} finally {
			if (rs != null)
				rs.close();
			if (st != null)
				st.close();
		}
		// from all cols we comoute the non xmlcols using set difference
		nonXMLColSet = (HashSet) allCols.clone();
		nonXMLColSet.removeAll(xmlColSet);
		// only the first xml column is considered
		Iterator it = xmlColSet.iterator();

		// Reads the value and XPath of the first XML column only.
		if (it.hasNext()) {
			String theXmlColName = (String) it.next();
			e = setMemberList.elements();
			while (e.hasMoreElements()) {
				SelectCompar sc = (SelectCompar) e.nextElement();
				String colName = sc.getLeft().getStringVal();
				if (colName.equals(theXmlColName)) {
					newXMLValue = Helper.removeSingleQuote(((ComparMember) sc
							.getRight()).getStringVal());
					// without an xpath the whole document is updated
					if (sc.getLeft().getXpath() == null) {
						// A set member without an XPath replaces the whole document.
						xpath_set = "/";
					} else {
						xpath_set = Helper.removeSingleQuote(sc.getLeft()
								.getXpath());
					}
					// Stops at the first set member naming that column, so later duplicates are
					// ignored.
					return;
				}
			}
		}

	}

	/**
	 * Create the temp table with the values of the xml column of the rows
	 * concerned by the update
	 * 
	 * @param con
	 *            the current connection
	 * @param colName
	 *            The xml column name
	 * @param tableName
	 *            The tableName
	 * @param whereClause
	 *            The where clause
	 * @throws SQLException
	 */
	protected void createTempTable(Connection con, String colName,
			String tableName, String whereClause) throws SQLException {
		// Storing the column here is what enables the XML branch in execute.
		xmlColName = colName;
		// A fresh key gives each update its own temporary table name.
		updateTempTableName = "TMP_" + SelectHelper.generateKey();
		// A memory-engine temporary table holds a snapshot of the XML column values of the rows
		// matching the where clause.
		String tmpTable = "create temporary table " + updateTempTableName
				+ " ENGINE=memory  select " + colName + " " + " from "
				+ tableName + (whereClause.length() == 0 ? "" : " where " + whereClause);

		XMLStatement stm = null;
		try {
			stm = (XMLStatement) con.createStatement();
			stm.superExecute(tmpTable);
			stm.close();
			stm = null;
		} finally {
			if (stm != null)
				stm.close();
		}

	}

	/**
	 * Xerces property name under which a grammar pool is installed.
	 */
	static String grammarPoolProperty = "http://apache.org/xml/properties/internal/grammar-pool";

	public void saveXMLCol(Connection con, String key, String table_name,
			String col_name, String col_val) throws Exception {
		XMLDocumentParser parser = null;
		XMLParserConfiguration parserConfig = null;
		boolean validation = false;
		boolean schemaValidation = false;
		boolean schemaFullChecking = false;
		boolean notifyCharRefs = false;

		// Builds an XML 1.1 parser configuration through ObjectFactory with the factory's class
		// loader.
		parserConfig = (XMLParserConfiguration) ObjectFactory
				.newInstance("org.apache.xerces.parsers.XML11Configuration",
						ObjectFactory.findClassLoader(), true);

		// Turns DTD validation, schema validation and full schema checking on, overriding the
		// false defaults above.
		validation = true;
		schemaValidation = true;
		schemaFullChecking = true;

		// set parser configuration
		parserConfig.setFeature("http://xml.org/sax/features/validation",
				validation);

		parserConfig
				.setFeature(
						"http://apache.org/xml/features/validation/schema",
						schemaValidation);
		parserConfig
				.setFeature(
						"http://apache.org/xml/features/validation/schema-full-checking",
						schemaFullChecking);
		parserConfig
				.setFeature(
						"http://apache.org/xml/features/scanner/notify-char-refs",
						notifyCharRefs);
		// External general and parameter entities and external DTD loading are switched off.
		parserConfig.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		parserConfig.setFeature(
				"http://xml.org/sax/features/external-parameter-entities",
				false);
		parserConfig
				.setFeature(
						"http://apache.org/xml/features/nonvalidating/load-external-dtd",
						false);

		// Grammars cached for this table and column are loaded from the connection and handed to
		// the parser.
		XMLGrammarPoolImpl gPool = GrammarCachingManagement.loadCache(con,
				table_name, col_name);

		parserConfig.setProperty(grammarPoolProperty, gPool);

		// Parsing goes through JDBCXMLWriter, which is built with the row key, the connection, the
		// table and the column.
		parser = new JDBCXMLWriter(key, parserConfig, con, table_name, col_name);

		// The new document is read from a string, with UTF-8 given as the encoding.
		XMLInputSource inputSource = new XMLInputSource(null, null, null,
				new StringReader(col_val), "UTF-8");
		parser.parse(inputSource);

	}

	/**
	 * Drops the parent's temporary select tables first, then this update's table if one was
	 * created.
	 */
	public void cleanTempTable() throws SQLException {
		super.cleanTempSelectTableList();
		if (updateTempTableName != null) {
			XMLStatement stm = null;
			try {
				stm = (XMLStatement) con.createStatement();
				stm.superExecute("drop table " + updateTempTableName);
				stm.close();
				stm = null;
			} finally {
				if (stm != null) {
					stm.close();
					stm = null;
				}
			}
		}
	}

}
