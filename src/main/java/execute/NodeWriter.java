/*
 * Stores one parsed XML document as rows in a node table node_<t>_<c> and in typed value tables
 * that share the same <t>_<c> suffix. A parser drives it in document order. startDocument writes
 * the root row at once, and XMLDecl reads that row back to attach the declaration as attributes.
 * startElement/endElement and addText build element and text rows in memory, while comments and
 * processing instructions are inserted immediately. Attributes and all stored values go to
 * in-memory lists, and endDocument flushes them as multi-row inserts before setting the root's Y.
 */
package execute;

import com.mysql.jdbc.XMLPreparedStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;

import org.apache.xerces.xs.ElementPSVI;
import org.apache.xerces.xs.XSConstants;

import parsing.sql.GenerateID;

/**
 * Constants such as NODE_DOCUMENT_ROOT, ELEMENT, TEXT, ATTRIBUTE and the storage types INTEGER,
 * SMALL_TEXT and NO_VALUE are used unqualified here and come from the two implemented interfaces.
 */
public class NodeWriter implements ElemTypesConst, StorageType {
    
  /**
   * Raw table and column names, substituted for the <tname> and <cname> markers in the SQL
   * templates before they are prepared.
   */
  protected String tableName = null;
  protected String columnName = null;
  /**
   * Identifier of the stored document; it is written into ID_XML_COL_VALUES of each node and value
   * row, and XMLDecl uses it to find this document's root.
   */
  protected  String id_xml_col_values = null;

  /**
   * Physical table names, each a prefix plus the shared suffix; for example, tName "orders" and
   * cName "doc" give node_orders_doc and st_orders_doc.
   */
  protected String node_tname_cname = null;
  protected String i_tname_cname = null;
  protected String f_tname_cname = null;
  protected String st_tname_cname = null;
  protected String lt_tname_cname = null;
  protected String d_tname_cname = null;
  protected String t_tname_cname = null;
  protected String b_tname_cname = null;

  
  /**
   * Fixed prefixes of the multi-row value inserts, ending in "values " so endDocument can append
   * one (?,?,?,?) group per buffered row.
   */
  protected String insertIntegerVal = null;
  protected String insertFloatVal = null;
  protected String insertStextVal = null;
  protected String insertLtextVal = null;
  protected String insertDateVal = null;
  protected String insertTimeVal = null;
  protected String insertBoolVal = null;

  /**
   * Pending value rows per storage type, filled by StoreValue; each row holds four strings in the
   * column order of the insert prefixes, and the capacities are only initial sizes.
   */
  ArrayList boolArray = new ArrayList(100);
  ArrayList dateArray = new ArrayList(100);
  ArrayList floatArray = new ArrayList(600);
  ArrayList integerArray = new ArrayList(100);
  ArrayList longTextArray = new ArrayList(50);
  ArrayList smallTextArray = new ArrayList(800);
  ArrayList timeTextArray = new ArrayList(50);
  /**
   * Pending attribute rows of seven strings each, bound against the placeholder groups in attrStr.
   */
  ArrayList attrList = new ArrayList(600);

  
  /**
   * Comma-separated placeholder groups for the attribute and node bulk inserts; the number of
   * groups must equal the number of rows in attrList or elemList, since values are bound in list
   * order.
   */
  StringBuffer attrStr = new StringBuffer(20000);
  StringBuffer elemQm = new StringBuffer(20000);

  /**
   * Rows of elements that have started but not ended, newest first; endElement pops the head,
   * which matches XML nesting.
   */
  LinkedList stack = new LinkedList();

  /**
   * Finished element rows and text rows, in the order they were completed, each a 16-string row
   * for the node insert.
   */
  ArrayList elemList = new ArrayList(800);
  

  /**
   * Single-row node insert for rows written immediately; its 16 placeholders follow the same
   * column order as buildInsertNodeArray.
   */
  protected String insertNode =  "insert into  node_<tname>_<cname> (" +
                                 " ID_XML_NODE_<tname>_<cname>, ID_XML_COL_VALUES," +
                                 "X, Y,OWNER, DEPTH, DEPTH_ID, NAME_DEPTH_ID," +
                                 " GEN_ID, NAME_ID, NAMESPACE," +
                                 " NODE_NAME, NODE_TYPE, XML_TYPE," +
                                 "VALUE_TYPE, TERMINAL ) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

  protected String updateNode =  "update node_<tname>_<cname> set y = ?, XML_TYPE = ?, VALUE_TYPE = ? where ID_XML_NODE_<tname>_<cname> = ?";


  protected Connection con = null;
  /**
   * One generator shared by all instances, built from a Random with a fixed seed; every key
   * produced in this class comes from it, except the root id passed to startDocument.
   */
  protected static GenerateID keyGenerator = new GenerateID(new Random(1754));

  /**
   * Only derives table names and SQL text; no database work happens until a write method is
   * called.
   */
  public NodeWriter( Connection con, String tName, String cName, String id_xml_col_values) {
    this.con = con;
    node_tname_cname = new StringBuffer("node_").append(tName).append("_").append(cName).toString();

    tableName = tName;
    columnName = cName;
    this.id_xml_col_values = id_xml_col_values;

    String tableSuffix = new StringBuffer(String.valueOf(tName)).append("_").append(cName).toString();

    i_tname_cname = new StringBuffer("i_").append(tableSuffix).toString();
    f_tname_cname = new StringBuffer("f_").append(tableSuffix).toString();
    st_tname_cname = new StringBuffer("st_").append(tableSuffix).toString();
    lt_tname_cname = new StringBuffer("lt_").append(tableSuffix).toString();
    d_tname_cname = new StringBuffer("d_").append(tableSuffix).toString();
    t_tname_cname = new StringBuffer("t_").append(tableSuffix).toString();
    b_tname_cname = new StringBuffer("b_").append(tableSuffix).toString();

    // Each value insert fills the prefixed key column, the id of the owning node, the value and
    // the document id.
    insertIntegerVal = new StringBuffer("insert into ").append(f_tname_cname).append("( ID_F_<tname>_<cname> , ").
                       append("ID_XML_NODE_<tname>_<cname>, VALUE,ID_XML_COL_VALUES) values ").toString();

    // String.replaceAll treats the names as regex replacement text, so a '$' or '\' in a table or
    // column name would be interpreted rather than copied.
    insertIntegerVal = insertIntegerVal.replaceAll("<tname>", tableName);
    insertIntegerVal = insertIntegerVal.replaceAll("<cname>", columnName);


    insertFloatVal = new StringBuffer("insert into ").append(f_tname_cname).append("( ID_F_<tname>_<cname> , ").
                      append("ID_XML_NODE_<tname>_<cname>, VALUE,ID_XML_COL_VALUES) values ").toString();

    insertFloatVal = insertFloatVal.replaceAll("<tname>", tableName);
    insertFloatVal = insertFloatVal.replaceAll("<cname>", columnName);

    insertStextVal = new StringBuffer("insert into ").append(st_tname_cname).append("( ID_ST_<tname>_<cname> , ").
                   append("ID_XML_NODE_<tname>_<cname>, VALUE,ID_XML_COL_VALUES) values ").toString();

    insertStextVal = insertStextVal.replaceAll("<tname>", tableName);
    insertStextVal = insertStextVal.replaceAll("<cname>", columnName);

    insertLtextVal = new StringBuffer("insert into ").append(lt_tname_cname).append("( ID_LT_<tname>_<cname> , ").
                   append("ID_XML_NODE_<tname>_<cname>, VALUE,ID_XML_COL_VALUES) values ").toString();

    insertLtextVal = insertLtextVal.replaceAll("<tname>", tableName);
    insertLtextVal = insertLtextVal.replaceAll("<cname>", columnName);

    insertDateVal = new StringBuffer("insert into ").append(d_tname_cname).append("( ID_D_<tname>_<cname> , ").
                   append("ID_XML_NODE_<tname>_<cname>, VALUE,ID_XML_COL_VALUES) values ").toString();

    insertDateVal = insertDateVal.replaceAll("<tname>", tableName);
    insertDateVal = insertDateVal.replaceAll("<cname>", columnName);

    insertTimeVal = new StringBuffer("insert into ").append(t_tname_cname).append("( ID_T_<tname>_<cname> , ").
                  append("ID_XML_NODE_<tname>_<cname>, VALUE,ID_XML_COL_VALUES) values ").toString();

    insertTimeVal = insertTimeVal.replaceAll("<tname>", tableName);
    insertTimeVal = insertTimeVal.replaceAll("<cname>", columnName);

    insertBoolVal = new StringBuffer("insert into ").append(b_tname_cname).append("( ID_B_<tname>_<cname> , ").
                  append("ID_XML_NODE_<tname>_<cname>, VALUE,ID_XML_COL_VALUES) values ").toString();

    insertBoolVal = insertBoolVal.replaceAll("<tname>", tableName);
    insertBoolVal = insertBoolVal.replaceAll("<cname>", columnName);


  }

  /**
   * Returns the 16 node-insert values as strings in column order, so buffered rows can be bound
   * uniformly. Indexes 3, 13 and 14 (Y, XML_TYPE and VALUE_TYPE) are the ones endElement later
   * overwrites. A null namespace or name becomes an empty string, and TERMINAL becomes "1" or "0".
   */
  protected ArrayList buildInsertNodeArray(String newKey, int X, int Y, String OWNER,
                                           int DEPTH, int DEPTH_ID, int NAME_DEPTH_ID, int GEN_ID, int NAME_ID,
                                           String NAMESPACE,
                                           String NODE_NAME, int NODE_TYPE, int XML_TYPE,
                                           int VALUE_TYPE,
                                           boolean TERMINAL ) {

      ArrayList res = new ArrayList(16);

      res.add(newKey);
      res.add(id_xml_col_values);
      res.add(new StringBuffer(String.valueOf(X)).toString());
      res.add(new StringBuffer(String.valueOf(Y)).toString());
      res.add(OWNER);
      res.add(new StringBuffer(String.valueOf(DEPTH)).toString());
      res.add(new StringBuffer(String.valueOf(DEPTH_ID)).toString());
      res.add(new StringBuffer(String.valueOf(NAME_DEPTH_ID)).toString());
      res.add(new StringBuffer(String.valueOf(GEN_ID)).toString());
      res.add(new StringBuffer(String.valueOf(NAME_ID)).toString());
      res.add(NAMESPACE == null  ? "" : NAMESPACE);
      res.add(NODE_NAME  == null  ? "" : NODE_NAME);
      res.add(new StringBuffer(String.valueOf(NODE_TYPE)).toString());
      res.add(new StringBuffer(String.valueOf(XML_TYPE)).toString());
      res.add(new StringBuffer(String.valueOf(VALUE_TYPE)).toString());
      res.add(TERMINAL ? "1" : "0");

      return res;
  }


  /**
   * Writes one node row at once under a fresh key from the shared generator and returns that key.
   */
  protected String doInsertNode(int X, int Y, String OWNER,
                              int DEPTH, int DEPTH_ID, int NAME_DEPTH_ID, int GEN_ID, int NAME_ID,
                              String NAMESPACE,
                              String NODE_NAME, int NODE_TYPE, int XML_TYPE,
                              int VALUE_TYPE,
                              boolean TERMINAL) throws SQLException {
    return doInsertNode(keyGenerator.makeNewId(), X,Y,OWNER,
                               DEPTH,  DEPTH_ID,  NAME_DEPTH_ID,  GEN_ID,  NAME_ID,
                               NAMESPACE,
                               NODE_NAME,  NODE_TYPE,  XML_TYPE,
                               VALUE_TYPE,
                               TERMINAL);
  }

  /**
   * Uses the caller's key, so the returned value equals node_id; the statement is prepared on each
   * call and closed in finally even when the execute fails.
   */
  protected String doInsertNode(String node_id, int X, int Y, String OWNER,
                              int DEPTH, int DEPTH_ID, int NAME_DEPTH_ID, int GEN_ID, int NAME_ID,
                              String NAMESPACE,
                              String NODE_NAME, int NODE_TYPE, int XML_TYPE,
                              int VALUE_TYPE,
                              boolean TERMINAL) throws SQLException {

    String localInsertString = insertNode.replaceAll("<tname>", tableName);
    localInsertString = localInsertString.replaceAll("<cname>", columnName);

    // The cast requires the connection to return XMLPreparedStatement objects; any other statement
    // type raises ClassCastException.
    XMLPreparedStatement pst = (XMLPreparedStatement) con.prepareStatement(localInsertString);

    String newKey = node_id;
    try {
      pst.setString(1, newKey);
      pst.setString(2, id_xml_col_values);
      pst.setInt(3, X);
      pst.setInt(4, Y);
      pst.setString(5, OWNER);
      pst.setInt(6, DEPTH);
      pst.setInt(7, DEPTH_ID);
      pst.setInt(8, NAME_DEPTH_ID);
      pst.setInt(9, GEN_ID);
      pst.setInt(10, NAME_ID);
      pst.setString(11, NAMESPACE == null  ? "" : NAMESPACE);
      pst.setString(12, NODE_NAME  == null  ? "" : NODE_NAME);
      pst.setInt(13, NODE_TYPE);
      pst.setInt(14, XML_TYPE);
      pst.setInt(15, VALUE_TYPE);
      pst.setInt(16, TERMINAL ? 1 : 0);

      pst.superExecute();
    } finally {
      pst.close();
    }    
    return newKey;    
  }



  /**
   * Inserts the root at once rather than buffering it, because XMLDecl finds it again by query. Y
   * stays -1 until endDocument updates it. X is 1, depth is 0, and the owner is "NONE".
   */
  public String startDocument( String rootID) throws SQLException {
    return doInsertNode(rootID,1,-1,"NONE",0,1,1,0,0,null,null,NODE_DOCUMENT_ROOT,-1,NO_VALUE,false);
  }


  /**
   * Builds numOfRows comma-separated copies of a group of numOfCols placeholders; for example, (3,
   * 4) gives "(?,?,?,?),(?,?,?,?),(?,?,?,?)", and zero rows give an empty string.
   */
  protected String buildListOfQuestionMarks(int numOfRows, int numOfCols) {
    StringBuffer qmList = new StringBuffer();

    StringBuffer aRow = new StringBuffer();
    aRow.append("(");
    for (int j = 0; j < numOfCols; j++) {
      if (j == 0 ){
        aRow.append("?");
      }else {
        aRow.append(",?");
      }
    }
    aRow.append(")");
    for (int i = 0; i < numOfRows; i++) {
      if (i == 0) {
        qmList.append(aRow);
      }else {
        qmList.append(new StringBuffer(",").append(aRow).toString());
      }
    }

    return qmList.toString();
  }

  /**
   * Binds each cell of each row with setString and numbers the parameters continuously across
   * rows, so rows of 16 values fill parameters 1-16, 17-32 and so on. Numeric fields therefore
   * reach the driver as decimal text.
   */
  protected void doSettingsQuestionMarks(ArrayList theValues, XMLPreparedStatement st, boolean isBool ) throws SQLException {
    int pos = 1;
    for (int i = 0; i < theValues.size(); i++) {
      ArrayList theRow = (ArrayList) theValues.get(i);
      for (int j = 0; j < theRow.size(); j++) {
          String val = (String)theRow.get(j);
          st.setString(pos, val);
          pos++;
      }
    }
  }

  /**
   * Flushes the buffered work in a fixed order: element and text nodes, then attribute nodes, then
   * each non-empty value table, and finally the root's Y. Nothing here clears the buffers, so a
   * second call would send the same rows again.
   */
  public void endDocument(String key, int y) throws SQLException {

    // insert the collected element and text nodes
    String bigNodeInsert = "insert into  node_<tname>_<cname> ( " +
                           "ID_XML_NODE_<tname>_<cname>, ID_XML_COL_VALUES," +
                           "X, Y,OWNER, DEPTH, DEPTH_ID, NAME_DEPTH_ID," +
                           " GEN_ID, NAME_ID, NAMESPACE," +
                           " NODE_NAME, NODE_TYPE, XML_TYPE," +
                           "VALUE_TYPE, TERMINAL ) values ";

    bigNodeInsert = bigNodeInsert.replaceAll("<tname>", tableName);
    bigNodeInsert = bigNodeInsert.replaceAll("<cname>", columnName);

    // elemQm gains a group at each startElement and addText, but an element's row is added only at
    // its endElement, so every started element must have ended before this point for groups and
    // values to match.
    bigNodeInsert = new StringBuffer(bigNodeInsert).append(elemQm).toString();

    XMLPreparedStatement xpst2 = null;
    try {
    xpst2 = (XMLPreparedStatement)con.prepareStatement(bigNodeInsert);
    doSettingsQuestionMarks(elemList, xpst2, false);
    xpst2.superExecute();
    // Closing and nulling inside the try lets the finally skip a second close on success.
    xpst2.close();

    xpst2 = null;
    }catch(SQLException ex) {
      ex.printStackTrace();
      throw ex;
    }finally {
      if (xpst2 != null) xpst2.close();
      xpst2 = null;
    }

    // insert attr into node table
    String addAttr = new StringBuffer("insert into ").append(node_tname_cname).append("( ").
                     append("ID_XML_NODE_<tname>_<cname>, ID_XML_COL_VALUES, X, Y,").
                     append("OWNER, DEPTH, DEPTH_ID, NAME_DEPTH_ID,").
                     append("GEN_ID, NAME_ID, NAMESPACE,").
                     append("NODE_NAME, NODE_TYPE, XML_TYPE, ").
                     append("VALUE_TYPE, TERMINAL ) values ").toString();
    addAttr = addAttr.replaceAll("<tname>", tableName);
    addAttr = addAttr.replaceAll("<cname>", columnName);

    XMLPreparedStatement xpst = null;

    addAttr = new StringBuffer(addAttr).append(attrStr).toString();
    // Skipped when no attribute was buffered, because attrStr would then be empty and the
    // statement would end at "values ".
    if (attrList.size() != 0)
    try {
    xpst = (XMLPreparedStatement)con.prepareStatement(addAttr);
    doSettingsQuestionMarks(attrList, xpst, false);
    xpst.superExecute();
    xpst.close();
    xpst = null;
    }finally {
      if (xpst != null) xpst.close();
      xpst = null;
    }

    // Each value table receives one multi-row insert of four columns per row; a type with no
    // buffered values issues no statement.
    if (boolArray.size() != 0) {
      String theQm = buildListOfQuestionMarks(boolArray.size(), 4);
      String theInsert = new StringBuffer(insertBoolVal).append(theQm).toString();
      XMLPreparedStatement pst = (XMLPreparedStatement)con.prepareStatement(theInsert);
      doSettingsQuestionMarks(boolArray, pst, false);
      pst.superExecute();
      pst.close();
    }

    if (dateArray.size() != 0) {
      String theQm = buildListOfQuestionMarks(dateArray.size(), 4);
      String theInsert = new StringBuffer(insertDateVal).append(theQm).toString();
      XMLPreparedStatement pst = (XMLPreparedStatement)con.prepareStatement(theInsert);
      doSettingsQuestionMarks(dateArray, pst, false);
      pst.superExecute();
      pst.close();
    }

    if (floatArray.size() != 0) {
      String theQm = buildListOfQuestionMarks(floatArray.size(), 4);
      String theInsert = new StringBuffer(insertFloatVal).append(theQm).toString();
      XMLPreparedStatement pst = (XMLPreparedStatement)con.prepareStatement(theInsert);
      doSettingsQuestionMarks(floatArray, pst, false);
      pst.superExecute();
      pst.close();
    }
    if (integerArray.size() != 0) {
      String theQm = buildListOfQuestionMarks(integerArray.size(), 4);
      String theInsert = new StringBuffer(insertIntegerVal).append(theQm).toString();
      XMLPreparedStatement pst = (XMLPreparedStatement)con.prepareStatement(theInsert);
      doSettingsQuestionMarks(integerArray, pst, false);
      pst.superExecute();
      pst.close();
    }

    if (longTextArray.size() != 0) {
      String theQm = buildListOfQuestionMarks(longTextArray.size(), 4);
      String theInsert = new StringBuffer(insertLtextVal).append(theQm).toString();
      XMLPreparedStatement pst = (XMLPreparedStatement)con.prepareStatement(theInsert);
      doSettingsQuestionMarks(longTextArray, pst, false);
      pst.superExecute();
      pst.close();
    }

    if (timeTextArray.size() != 0) {
      String theQm = buildListOfQuestionMarks(timeTextArray.size(), 4);
      String theInsert = new StringBuffer(insertTimeVal).append(theQm).toString();
      XMLPreparedStatement pst = (XMLPreparedStatement)con.prepareStatement(theInsert);
      doSettingsQuestionMarks(timeTextArray, pst, false);
      pst.superExecute();
      pst.close();
    }

    if (smallTextArray.size() != 0) {
      String theQm = buildListOfQuestionMarks(smallTextArray.size(), 4);
      String theInsert = new StringBuffer(insertStextVal).append(theQm).toString();
      XMLPreparedStatement pst = (XMLPreparedStatement)con.prepareStatement(theInsert);
      doSettingsQuestionMarks(smallTextArray, pst, false);
      pst.superExecute();
      pst.close();
    }

    // set the Y value of the root node
    String localUpdate = new StringBuffer("update ").append(node_tname_cname).
                         append(" set Y = ? where ID_XML_NODE_<tname>_<cname> = ?").toString();

    localUpdate = localUpdate.replaceAll("<tname>", tableName);
    localUpdate = localUpdate.replaceAll("<cname>", columnName);

    // Changes only the root's Y, matched by the key passed in, which must be the rootID given to
    // startDocument for the root to be found.
    XMLPreparedStatement pst = (XMLPreparedStatement) con.prepareStatement(localUpdate);

    try {
      pst.setInt(1, y);
      pst.setString(2, key);
      pst.superExecute();
    } finally {
      pst.close();
    }
  }


  /**
   * Requires startDocument to have run first, because the root is read back from the database
   * rather than from memory; if no root row exists for this document, it throws SQLException. The
   * declaration parts become attribute nodes owned by the root: version is always added, while
   * encoding and standalone are added only when non-empty.
   */
  public void XMLDecl(String version, String encoding, String standalone) throws SQLException {

    PreparedStatement st = null;
    ResultSet rs = null;

    try {

    String findRoot = new StringBuffer("select ID_XML_NODE_<tname>_<cname> from ").append(node_tname_cname).
                      append(" where NODE_TYPE = ").append(NODE_DOCUMENT_ROOT).
                      append(" and ID_XML_COL_VALUES = ?").toString();

    findRoot = findRoot.replaceAll("<tname>", tableName);
    findRoot = findRoot.replaceAll("<cname>", columnName);

    st = con.prepareStatement(findRoot);
    st.setString(1, id_xml_col_values);

    rs = st.executeQuery();

    if (!rs.next()) throw new SQLException("Root element not found");

    String id_owner = rs.getString(1);

    addAttribute(id_owner, null, "version",version,SMALL_TEXT,XSConstants.STRING_DT);

    if (encoding != null && encoding.length() != 0)
      addAttribute(id_owner, null, "encoding",encoding,SMALL_TEXT,XSConstants.STRING_DT);

    if (standalone != null && standalone.length() != 0)
     addAttribute(id_owner, null, "standalone",standalone,SMALL_TEXT,XSConstants.STRING_DT);
    }finally {
      if (rs != null) rs.close();
      if (st != null) st.close();    
    }
  }

  /**
   * Buffers the element row instead of writing it, because Y, XML type and value type are only
   * known at endElement; they start as 0. The placeholder group joins elemQm now, but the row
   * reaches elemList only when the element ends. Returns the new node key.
   */
  public String startElement(int X, String OWNER,
                              int DEPTH, int DEPTH_ID, int NAME_DEPTH_ID, int GEN_ID, int NAME_ID,
                              String NAMESPACE,
                              String NODE_NAME ) throws SQLException {


    
    // A comma goes only between groups, so the first group is appended without one.
    if (elemQm.length() > 0)
      elemQm.append(',');

    elemQm.append("(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

    String theNewKey = keyGenerator.makeNewId();

    ArrayList nodeRow = buildInsertNodeArray(theNewKey, X,  0, OWNER,
                                           DEPTH, DEPTH_ID,  NAME_DEPTH_ID,  GEN_ID,  NAME_ID,
                                           NAMESPACE,
                                           NODE_NAME,  ELEMENT,  0,
                                           0,
                                           false);


    stack.addFirst(nodeRow);

    
    return theNewKey;
  }

  /**
   * Completes the most recently started element. For example, a row started with Y "0" and ended
   * with y 7 and PSVItype -1 gets Y "7", XML_TYPE "-1" and VALUE_TYPE NO_VALUE, and no value is
   * stored. key is used only as the owner of the stored value and is not compared with the popped
   * row's key. The method always returns null.
   */
  public String endElement(String key, int y, String value, int PSVItype, ElementPSVI elemPSVI) throws SQLException {
    
    // PSVI type addition
    int storageType = NO_VALUE;

    if (PSVItype != -1) {
      // A PSVItype of -1 skips the mapping; otherwise PSVITypesToDBTypes chooses the storage type,
      // given elemPSVI as well.
      storageType = PSVITypesToDBTypes.toDBTypeForElements(PSVItype, elemPSVI);
    }


    // Calling endElement with no open element makes removeFirst throw NoSuchElementException.
    ArrayList values = (ArrayList)stack.removeFirst();

    values.set(3, new StringBuffer(String.valueOf(y)).toString());
    values.set(13, new StringBuffer(String.valueOf(PSVItype)).toString());
    values.set(14, new StringBuffer(String.valueOf(storageType)).toString());

    // Rows are appended in closing order, so a parent's row follows its children's rows in the
    // bulk insert.
    elemList.add(values);

    if (PSVItype != -1) {
      StoreValue(key, value, storageType);  // no StoreValue for the empty element
    }
    
    
    return null;
  }

   /**
    * Buffers an attribute node in which only seven columns are placeholders. The literals set X, Y
    * and the five depth and id columns to -1, NODE_TYPE to ATTRIBUTE and TERMINAL to 1. XMLType
    * goes to XML_TYPE and type to VALUE_TYPE, and the value is buffered under the same type, owned
    * by the new attribute key.
    */
   public String addAttribute(String owner,String namespace, String name, String value, int type, int XMLType) throws SQLException {

     String newAttrKey = keyGenerator.makeNewId();

     if (attrStr.length() != 0)
       attrStr.append(',');

     attrStr.append(new StringBuffer("( ?,?").
                    append(",-1, -1,?,-1,-1,-1,-1,-1,?,?,").
                    append(ATTRIBUTE).append(",?,?,1)").toString());

     ArrayList row = new ArrayList(16);

     // Row order must follow the placeholders: key, document id, owner, namespace, name, XML type
     // and value type.
     row.add(newAttrKey);
     row.add(id_xml_col_values);
     row.add(owner);
     row.add(namespace == null ? "" : namespace);
     row.add(name);
     row.add(new StringBuffer(String.valueOf(XMLType)).toString());
     row.add(new StringBuffer(String.valueOf(type)).toString());

     attrList.add(row);

     StoreValue(newAttrKey,value,type);

     return newAttrKey;
  }

   /**
    * Written at once rather than buffered, as a terminal COMMENT node with XML_TYPE -1; the
    * comment text is queued as long text owned by the new node.
    */
   public String addComment(String owner, int x, int y, String value ,
                               int depth, int depthid, int namedepthid,
                               int genid, int nameid) throws SQLException {
     String res = doInsertNode(x,y,owner,depth,depthid,namedepthid,genid,nameid,null,"COMMENT",NODE_COMMENT,-1,LONG_TEXT,true);

     StoreValue(res,value,LONG_TEXT);
     return res;
   }

   /**
    * Written at once, like comments, as a terminal node; the instruction text is queued as small
    * text.
    */
   public String addProcessing(String owner, int x, int y, String value ,
                               int depth, int depthid, int namedepthid,
                               int genid, int nameid) throws SQLException {
     String res = doInsertNode(x,y,owner,depth,depthid,namedepthid,genid,nameid,null,"PROCESSING",PROCESSING_INSTRUCTION,-1,SMALL_TEXT,true);

     StoreValue(res,value,SMALL_TEXT);
     return res;

   }

  /**
   * Text nodes have no closing step, so the row goes straight into elemList with its final Y, node
   * name "TEXT", XML_TYPE -1 and LONG_TEXT value type, and the text is queued as long text.
   */
  public String addText(String owner,
                                  int x,
                                  int y,
                                  String value,
                                  int depth,
                                  int depthid,
                                  int namedepthid,
                                  int genid,
                                  int nameid) throws SQLException {

    if (elemQm.length() > 0)
      elemQm.append(',');

    elemQm.append("(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

    String theNewKey = keyGenerator.makeNewId();

    ArrayList nodeRow = buildInsertNodeArray(theNewKey, x,  y, owner,
                                           depth, depthid,  namedepthid,  genid,  nameid,
                                           null,
                                           "TEXT",  TEXT,  -1,
                                           LONG_TEXT,
                                           true);


    elemList.add(nodeRow);

    StoreValue(theNewKey, value, LONG_TEXT);
    
    
    return theNewKey;
  }


  /**
   * Queues one row of key, owning node key, value and document id in the list for its storage
   * type, and returns the new value row's own key, not the owner's. Types outside the seven
   * handled ones fall back to small text and end up in the st_ table.
   */
  public String StoreValue(String owner,
                         String value,
                         int type) throws SQLException {

    ArrayList theList;

    // pick the value list by storage type
    switch (type) {
      case INTEGER:
        theList = integerArray;
                   break;
     case FLOAT:
        theList = floatArray;
                break;
     case DATE:
       theList = dateArray;
               break;
     case SMALL_TEXT:
       theList =  smallTextArray;
                  break;
     case LONG_TEXT:
       theList =  longTextArray;
                  break;
    case BOOL:
      theList = boolArray;
        break;
    case TIME:
      theList = timeTextArray;
      break;
    default:
      theList = smallTextArray;
      break;
    }


    String newKey = keyGenerator.makeNewId();
    ArrayList theNewRow = new ArrayList(4);

    theNewRow.add(newKey);
    theNewRow.add(owner);

    // Boolean values are normalised to "1" for "1" or any casing of "true" and "0" for everything
    // else. A null value here throws NullPointerException.
    if (type == BOOL) {
      if (value.equalsIgnoreCase("true") || value.equals("1")) {
        value = "1";
      }else {
        value = "0";
      }
    }

    theNewRow.add(value);
    theNewRow.add(id_xml_col_values);

    theList.add(theNewRow);

    return newKey;
  }
}
