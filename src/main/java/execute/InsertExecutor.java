package execute;

import com.mysql.jdbc.XMLStatement;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.xerces.parsers.XMLDocumentParser;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParserConfiguration;

import parsing.sql.ActionInterFace;
import parsing.sql.GenerateID;
import parsing.sql.Helper;
import parsing.sql.Insert;

/**
 * Runs one INSERT. If no listed column is registered in xml_col_def, the original SQL is passed
 * through unchanged. Otherwise each XML column's value is replaced by a generated id, the row is
 * inserted, and each XML value is then parsed and written under that id.
 */
public class InsertExecutor {
    static XMLGrammarPoolImpl grammarPool = null;
	 // feature identifiers
    /** Namespaces feature id (http://xml.org/sax/features/namespaces). */
    protected static final String NAMESPACES_FEATURE_ID = "http://xml.org/sax/features/namespaces";

    /** Validation feature id (http://xml.org/sax/features/validation). */
    protected static final String VALIDATION_FEATURE_ID = "http://xml.org/sax/features/validation";

    /** Schema validation feature id (http://apache.org/xml/features/validation/schema). */
    protected static final String SCHEMA_VALIDATION_FEATURE_ID = "http://apache.org/xml/features/validation/schema";

    /** Schema full checking feature id (http://apache.org/xml/features/validation/schema-full-checking). */
    protected static final String SCHEMA_FULL_CHECKING_FEATURE_ID = "http://apache.org/xml/features/validation/schema-full-checking";

    /** Notify character references feature id (http://apache.org/xml/features/scanner/notify-char-refs). */
    protected static final String NOTIFY_CHAR_REFS_FEATURE_ID = "http://apache.org/xml/features/scanner/notify-char-refs";
    
    /** and here some default values*/
    protected static final boolean DEFAULT_NAMESPACES = true;
    /** Default validation support (false). */
    protected static final boolean DEFAULT_VALIDATION = false;

    /** Default Schema validation support (false). */
    protected static final boolean DEFAULT_SCHEMA_VALIDATION = false;

    /** Default Schema full checking support (false). */
    protected static final boolean DEFAULT_SCHEMA_FULL_CHECKING = false;

    /** Default notify built-in refereces (false). */
    protected static final boolean DEFAULT_NOTIFY_CHAR_REFS = false;
	  // generator for XML col Ids
    protected static GenerateID UIDGenerator = new GenerateID(new Random(1789));
	 // default values

    /** Default parser configuration ("org.apache.xerces.parsers.XML11Configuration"). */
    protected static final String DEFAULT_PARSER_CONFIG = "org.apache.xerces.parsers.XML11Configuration";
    
    
    protected static boolean grammarCacheLoaded = false;
    static String grammarPoolProperty = "http://apache.org/xml/properties/internal/grammar-pool";
    
    /**
     *
     * @param originalSql full original sql instruction we are going to use
     * for full operations
     * @param con an openned connection
     * @param action an action interface representing th action we are going to
     * execute/apply
     * @throws java.sql.SQLException in case of problem
     */
    public InsertExecutor(String originalSql, Connection con,
	    ActionInterFace action) throws SQLException {
	// 4 is the INSERT action type
	if (action.getActionType() != ActionInterFace.INSERT)
	    throw new SQLException(
		    "Insert asked but given action is not INSERT");
	Insert ins = (Insert) action;
	// Only columns named in the insert's column list count here, not every XML column of the
	// table.
	if (!containsXmlCol(con, ins)) { // classic insertion
	    Statement st = con.createStatement();
	    try {
		((XMLStatement) st).superExecute(originalSql);
	    } finally {
		st.close();
	    }
	    return;
	}

	// Keys are lower-cased column names, and they cover every XML column registered for the table,
	// so an id is generated for each one.
	Map colXmlTypes = buildColXmlTypes(con, ins);
	try {
	    Map xmlColsIds = new HashMap();
            Iterator i = colXmlTypes.keySet().iterator();
            while (i.hasNext()) {
		xmlColsIds.put(i.next(), UIDGenerator.makeNewId());
            }

	    StringBuffer realInsertColList = new StringBuffer();
	    StringBuffer realInsertColValue = new StringBuffer();
	    List colList = ins.getColList();
	    List colValues = ins.getColValue();
	    boolean firstCol = true;
	    Object colVal = null;
	    for (int i1 = 0; i1 < colList.size(); i1++) {
		if (!firstCol) {
		    realInsertColList.append(',');
		    realInsertColValue.append(',');
		}
		firstCol = false;
		// Lower-cased so it matches the lower-cased keys of xmlColsIds.
		String curColName = ((String) colList.get(i1)).toLowerCase();
		realInsertColList.append(curColName);
		colVal = colValues.get(i1);
		// The XML text itself is not put in the row; it is replaced by its quoted id and written
		// later by saveXMLCols.
		if (xmlColsIds.containsKey(curColName))
		    realInsertColValue.append('\'').append(
			    xmlColsIds.get(curColName)).append('\'');
		else {
		    // Values are expected to be a Double or a String. A String is appended as is, keeping
		    // any quotes it carries. A value of any other type appends nothing for this column.
		    try {
			Double val = (Double) colVal;
			realInsertColValue.append(val);
		    } catch (Exception ex) {
			try {
			    String val = (String) colVal;
			    realInsertColValue.append(val);
			} catch (Exception ex1) {
			    // something strange happen if no column are yet saved
			}
		    }
		}
	    }
	    // We now have the column list transform it into string
	    StringBuffer realInsert = new StringBuffer("INSERT INTO ");
	    realInsert.append(ins.getTableName());
	    // real colList
	    realInsert.append('(').append(realInsertColList).append(
		    ") VALUES (");
	    // real values col
	    realInsert.append(realInsertColValue).append(')');
	    // The row is inserted before any XML is parsed, so a later parse failure leaves the row in
	    // place as far as this code goes.
	    Statement st = con.createStatement();
	    try {
		((XMLStatement) st).superExecute(realInsert.toString());
	    } finally {
		st.close();
	    }
	    saveXMLCols(con, ins, ins.getTableName(), colXmlTypes, xmlColsIds);
	} catch (Exception ex) {
	    // Any failure is rethrown as a SQLException carrying only the message, so the stack trace
	    // is printed here first.
	    ex.printStackTrace();
	    throw new SQLException(ex.getMessage());

	}

    }

    /**
     * For each XML column of the table, parses the value given in the insert with that column's
     * cached grammar, writing it under the id used in the row.
     */
    public void saveXMLCols(Connection con, Insert ins, String tableName,
	    Map colName_xmltype, Map XMLColsIDs) throws Exception {
	XMLDocumentParser parser = null;
	XMLParserConfiguration parserConfig = null;
	boolean validation = DEFAULT_VALIDATION;
	boolean schemaValidation = DEFAULT_SCHEMA_VALIDATION;
	boolean schemaFullChecking = DEFAULT_SCHEMA_FULL_CHECKING;
	// true si notifFier sur les str & chars
	boolean notifyCharRefs = DEFAULT_NOTIFY_CHAR_REFS;
	parserConfig = (XMLParserConfiguration) ObjectFactory.newInstance(
		DEFAULT_PARSER_CONFIG, ObjectFactory.findClassLoader(), true);
	// The validation settings are forced on whatever the defaults say, so each value is checked
	// against its schema.
	validation = true;
	// Hard set...
	schemaValidation = true;
	schemaFullChecking = true;

	parserConfig.setFeature(VALIDATION_FEATURE_ID, validation);
	parserConfig.setFeature(SCHEMA_VALIDATION_FEATURE_ID, schemaValidation);
	parserConfig.setFeature(SCHEMA_FULL_CHECKING_FEATURE_ID,
		schemaFullChecking);
	// NON, on gere nous meme nos chars & str
	parserConfig.setFeature(NOTIFY_CHAR_REFS_FEATURE_ID, notifyCharRefs);
	// do not resolve external entities from the stored XML values
	parserConfig.setFeature("http://xml.org/sax/features/external-general-entities", false);
	parserConfig.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	String colName = null;
	String rootIDKeyVal = null;
	Iterator i = colName_xmltype.keySet().iterator();
	while (i.hasNext()) {
	    colName = (String) i.next();
	    rootIDKeyVal = (String) XMLColsIDs.get(colName);
	    XMLGrammarPoolImpl gPool = GrammarCachingManagement.loadCache(con,
		    tableName, colName);
	    // The configuration is shared across columns, so the pool is swapped per column before the
	    // writer is built on it.
	    parserConfig.setProperty(grammarPoolProperty, gPool);
	    parser = new JDBCXMLWriter(rootIDKeyVal, parserConfig, con, ins
		    .getTableName(), colName);
	    int posCol = getColPos(ins.getColList(), colName);
	    // an xml column left out of the insert has no document to store
	    if (posCol == -1)
		continue;
	    // String values keep their SQL quotes, which are stripped before the text goes to the
	    // parser.
	    String colVal = Helper.removeSingleQuote((String) ins.getColValue().elementAt(posCol));
	    XMLInputSource inputSource = new XMLInputSource(null, null, null,
		    new StringReader(colVal), "UTF-8");
	    parser.parse(inputSource);
	}
    }

    /**
     * find a column in a column list
     * @param colList list of column names
     * @param colName the column to find 
     * @return the column position in colList or -1 if none found
     */
    private int getColPos(List colList, String colName) {
	int result = -1;
	String col = null;
	for (int i = 0; i < colList.size(); i++) {
	    col = (String) colList.get(i);
	    // Case-insensitive because registered names are lower-cased while the insert list keeps
	    // the user's case.
	    if (colName.equalsIgnoreCase(col)) {
		result = i;
		break;
	    }
	}
	return result;
    }

    /**
     * build a map of xml cols with corresponding XMLSchema uri.
     * @param con open connection
     * @param ins insert instruction
     * @return a mapping (colName,XmlSchmea uri) (colName in lower case)
     * @throws java.sql.SQLException if thrown by jdbc connection
     */
    protected Map buildColXmlTypes(Connection con, Insert ins)
	    throws SQLException {
	PreparedStatement ps = null;
	ResultSet rs = null;
	Map res = new Hashtable();
	try {
	    ps = con
		    .prepareStatement("select col_name,url_xml_form_sch from xml_col_def where table_name = ?");
	    // The table name is matched exactly as written in the insert, without lower-casing.
	    ps.setString(1, ins.getTableName());
	    rs = ps.executeQuery();
	    while (rs.next()) {
		// Both name and schema URL are lower-cased.
		String colName = rs.getString(1).toLowerCase();
		String url_schema = rs.getString(2).toLowerCase();
		res.put(colName, url_schema);
	    }
	    return res;
	} finally {
	    if (rs != null)
		rs.close();
	    if (ps != null)
		ps.close();
	}
    }

    protected boolean containsXmlCol(Connection con, Insert ins)
	    throws SQLException {
	PreparedStatement ps = null;
	ResultSet rs = null;
	boolean result = false;
	List colList = ins.getColList();
	try {
	    ps = con
		    .prepareStatement("select col_name from xml_col_def where table_name = ?");
	    ps.setString(1, ins.getTableName());
	    rs = ps.executeQuery();
	    String curColName = null;
	    int pos = -1;
	    // Stops reading rows at the first registered column found in the insert list.
	    while (rs.next() && (pos == -1)) {
		curColName = rs.getString(1);
		pos = getColPos(colList, curColName);
		if (pos != -1)
		    result = true;
	    }
	} finally {
	    if (rs != null)
		rs.close();
	    if (ps != null)
		ps.close();
	}
	return result;
    }

}
