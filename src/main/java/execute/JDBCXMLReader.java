/*
 * Rebuilds stored XML documents from relational node and value tables through JDBC and prints them
 * as XML text to a PrintStream. generateXML writes the XML declaration from the owner's prologue
 * rows, then hands over to generateElements. generateElements loads every node of one document in
 * a single query. It reads that result twice: first to group attributes by owner, then to walk the
 * rows in x, depth_id order. While walking, it keeps a stack of pending end tags that generateTag
 * pushes to and that the walk pops from. Text, comment and processing-instruction content comes
 * from a separate per-node query in generateText. Every query names its tables by substituting the
 * tname and cname fields into the placeholder templates, and each method opens and closes its own
 * statements on the shared connection.
 */
package execute;

import com.mysql.jdbc.XMLPreparedStatement;
import com.mysql.jdbc.XMLResultSet;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;

/**
 * Permet d'exporter en XML les documents stockes en base via JDBC
 *
 */
public class JDBCXMLReader {
    /**Requete SELECT pour les prologue attributes*/
    protected static String ATTRIBPROLOGVAL= 
                    "SELECT NAMESPACE,NODE_NAME,value,NODE_TYPE,XML_TYPE  " +
                    "FROM `node_<tname>_<cname>`, " +
                    "st_<tname>_<cname> where owner =  <owner>" +
                    "    and  st_<tname>_<cname>.ID_XML_NODE_<tname>_<cname> = " +
                    "node_<tname>_<cname>.ID_XML_NODE_<tname>_<cname>" +
                    "  and node_type = 3 order by NODE_NAME desc ";

    /**Requete SELECT pour la valeur d'un noeud */
    protected static final String NODEVAL=
                    "SELECT NAMESPACE,NODE_NAME,value  FROM " +
                    "`node_<tname>_<cname>` left join " +
                    "<prefix>_<tname>_<cname> on <prefix>_<tname>_<cname>.ID_XML_NODE_<tname>_<cname> = " +
                    "node_<tname>_<cname>.ID_XML_NODE_<tname>_<cname> where " +
                    "node_<tname>_<cname>.ID_XML_NODE_<tname>_<cname> = ? " +
                    " and VALUE_TYPE = <value_type> "
                    ;

    /**Requete SELECT pour les Elements*/
    protected static final String ELEMENTS=
                    " SELECT node_<tname>_<cname>.NAMESPACE," +
                    "    node_<tname>_<cname>.NODE_NAME," +
                    "    node_<tname>_<cname>.ID_XML_NODE_<tname>_<cname>," +
                    "    NODE_TYPE," +
                    "    VALUE_TYPE ," +
                    "    depth_id," +
	                " x," +
                    " y," +
	                " owner," +
                    "    nv_<tname>_<cname>.value nv,"+
                    "    lt_<tname>_<cname>.value lt,"+
                    "    st_<tname>_<cname>.value st,"+
                    "    b_<tname>_<cname>.value b,"+
                    "    f_<tname>_<cname>.value f,"+
                    "    d_<tname>_<cname>.value d,"+
                    "    t_<tname>_<cname>.value t"+
                    "  from node_<tname>_<cname>" +
                    "   left join nv_<tname>_<cname>"+
                    "  on node_<tname>_<cname>.ID_XML_NODE_<tname>_<cname> = nv_<tname>_<cname>.ID_XML_NODE_<tname>_<cname> "+
                    " and node_<tname>_<cname>.value_type=7"+
                    " " +
                    " left join lt_<tname>_<cname>"+
                    "  on node_<tname>_<cname>.ID_XML_NODE_<tname>_<cname> = lt_<tname>_<cname>.ID_XML_NODE_<tname>_<cname> "+
                    " and node_<tname>_<cname>.value_type=4"+
                    " " +
                    " left join st_<tname>_<cname>"+
                    "  on node_<tname>_<cname>.ID_XML_NODE_<tname>_<cname> = st_<tname>_<cname>.ID_XML_NODE_<tname>_<cname> "+
                    " and node_<tname>_<cname>.value_type=3"+
                    " " +
                    " left join b_<tname>_<cname>"+
                    "  on node_<tname>_<cname>.ID_XML_NODE_<tname>_<cname> = b_<tname>_<cname>.ID_XML_NODE_<tname>_<cname> "+
                    " and node_<tname>_<cname>.value_type=5"+
                    " " +
                    " left join f_<tname>_<cname>"+
                    "  on node_<tname>_<cname>.ID_XML_NODE_<tname>_<cname> = f_<tname>_<cname>.ID_XML_NODE_<tname>_<cname> "+
                    " and node_<tname>_<cname>.value_type in (0,1)" +
                    " " +
                    " left join d_<tname>_<cname>"+
                    "  on node_<tname>_<cname>.ID_XML_NODE_<tname>_<cname> = d_<tname>_<cname>.ID_XML_NODE_<tname>_<cname> "+
                    " and node_<tname>_<cname>.value_type=2"+
                    " " +
                    " left join t_<tname>_<cname>"+
                    "  on node_<tname>_<cname>.ID_XML_NODE_<tname>_<cname> = t_<tname>_<cname>.ID_XML_NODE_<tname>_<cname> "+
                    " and node_<tname>_<cname>.value_type=6"+
                    " " +
                    " where"+
                    " node_<tname>_<cname>.id_xml_col_values =?" +
                    "  order by x, depth_id "
                    ;
    /**Requete SELECT pour recuperer les enfants d un noeud*/
    protected static final String GETCHILDS="" +
                "SELECT ID_XML_NODE_<tname>_<cname>,NODE_TYPE,VALUE_TYPE, node_name " +
    		    " FROM node_<tname>_<cname>" +
                " where owner = ? " +
                " and NODE_TYPE <> 3 order by depth_id"
                ;
    /**
     * Shared connection used by every query; statements are opened and closed per call, but the
     * connection itself is never closed here.
     */
    protected Connection con;
    /**
     * Substituted for every <tname> and <cname> placeholder, so tname "tableA" with cname
     * "colonneA" turns node_<tname>_<cname> into node_tableA_colonneA.
     */
    protected String tname;
    protected String cname;


    public JDBCXMLReader(Connection con, String tname, String cname) {
        this.con=con;
        this.tname=tname;
        this.cname=cname;
    }

    /**
     * permet de generer une table de hashage des listes d'attributes pour chaque noeud
     * @throws Exception
     */
    public Hashtable generateAllAttributesList(XMLResultSet rs)throws Exception {
        // Keys are owner ids as strings; each value is a Vector of String[3] holding qualified
        // name, raw value and value type, in result-set order.
        Hashtable allAttributes = new Hashtable();
        while (rs.next()){
            String node_type = rs.superGetString(4);
            if((node_type != null) && (Integer.parseInt(node_type)==ElemTypesConst.ATTRIBUTE)){ //c'est un NODE_TYPE = 3

                String nameSpace = rs.superGetString(1);
                if (nameSpace != null && nameSpace.length()!= 0)
                    nameSpace+=":";
                else nameSpace = "";
                String name = nameSpace + rs.superGetString(2);
                String value_type = rs.superGetString(5);
                // The value sits in a different column per storage type, because the ELEMENTS
                // query left-joins one value table per type.
                int col = getColumnPos(Integer.parseInt(value_type));
                String value = rs.superGetString(col);
                String owner = rs.superGetString(9);
                String[] att=new String[3];
                att[0]=name;
                att[1]=value;
                att[2]=value_type;
                // Rows sharing an owner accumulate in one Vector, so an element with two attribute
                // rows yields a two-entry list under its id.
                Vector v = (Vector) allAttributes.get(owner);
                if(v==null)
                    v=new Vector();
                v.add(att);
                allAttributes.put(owner,v);
            }
        }
        return allAttributes;
    }

    /**
     * Writes each attribute of elemID as ' name="value"' straight after the tag name; an element
     * with no entry in the table gets no attributes.
     */
    public void generateAttributes(String elemID,Hashtable allAttribs,PrintStream ps) throws SQLException {
        Vector v = (Vector) allAttribs.get(elemID);
        if(v == null)
            return;
        Enumeration attribs = v.elements();
        while (attribs.hasMoreElements()) {
            String[] attr = (String[]) attribs.nextElement();
            int valueType = Integer.parseInt(attr[2]);
            String value = attr[1];
            // Booleans are stored as 1 or 0; any value other than "1", including null, prints as
            // false.
            if(valueType == StorageType.BOOL)
                value = "1".equals(attr[1])?"true":"false";
            else if(value != null)
                value = value.replace("&","&amp;").replace("<","&lt;").replace("\"","&quot;");
            ps.print(" "+attr[0]+"="+"\""+value+"\"");
        }
    }


    /**
     * Generate prologue if some exists
     * @param elemID
     * @throws SQLException
     */
    public void generateProlog(String elemID,PrintStream ps) throws SQLException {
        // Fills only the table placeholders; the owner is spliced in as a quoted literal below
        // because this statement is not prepared.
        String baseAttrQuery = ATTRIBPROLOGVAL.replaceAll("<tname>",tname);
        baseAttrQuery = baseAttrQuery.replaceAll("<cname>",cname);
        Statement pst = null;
        ResultSet rs = null;
        try {
            // echappe l'identifiant avant de l'inserer dans la requete
            String ownerID = elemID == null ? null : elemID.replace("\\", "\\\\").replace("'", "''");
            // quoteReplacement stops replaceFirst from treating the doubled backslashes or any
            // dollar sign as group syntax, which would otherwise halve the escapes.
            String thequery = baseAttrQuery.replaceFirst("<owner>",Matcher.quoteReplacement(" '"+ownerID+"' "));
            pst = con.createStatement();
            rs = pst.executeQuery(thequery);
            while(rs.next()) {
                /** Mapping namespace et name*/
                String nameSpace = rs.getString(1);
                if (nameSpace != null && nameSpace.length()!= 0)
                    nameSpace += ":";
                else nameSpace = "";
                String name = nameSpace + rs.getString(2);
                String value =rs.getString(3);
                // Only unprefixed encoding and version rows are printed; because of the descending
                // NODE_NAME order, version comes out before encoding.
                if((name.equals("encoding")) || (name.equals("version")))
                    ps.print(" "+name+"="+"\""+value+"\"");
            }
            // Closing and nulling here leaves nothing for the finally block on success, while the
            // finally block still releases both resources when a query or print fails.
            rs.close();
            rs = null;
            pst.close();
            pst = null;
            return;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (pst != null) {
                pst.close();
                pst = null;
            }
        }
    }
    
    /**
     * Produces one full document: an '<?xml ... ?>' header, then the element tree whose rows carry
     * rootID in id_xml_col_values.
     */
    public void generateXML(String rootID,PrintStream ps)throws SQLException {
        ps.print("<?xml ");
        generateProlog(rootID,ps);
        ps.print("?>");
        generateElements(rootID, 7, 9, ps);
    }

    public void generateElements(
        String keyElem,
        int nodeType,
        int valueType,PrintStream ps) throws SQLException {
        // Only the table placeholders are filled in; the document key is bound as the single
        // parameter, so it never enters the SQL text.
        String elementsQuery= ELEMENTS.replaceAll("<tname>",tname);
        elementsQuery= elementsQuery.replaceAll("<cname>",cname);
        XMLPreparedStatement pst = null;
        XMLResultSet rs = null;
        String nameSpace = null;
        String nodeName = null;
        String val = null;
        String newKeyElem = null;
        String newNodeType = null;
        String newValueType = null;
        int x=0;
        int y=0;
        String owner=null;
        try {
            // The cast and the super* calls need the connection to come from the XML-aware MySQL
            // driver that main loads.
            pst=(XMLPreparedStatement)con.prepareStatement(elementsQuery);
            pst.setString(1,keyElem);

            pst.superExecute();
            rs = (XMLResultSet) pst.getResultSet();
            // This consumes the whole result set, so the rewind on the next line is required.
            // Without it the main loop would see no rows, and the result set must be scrollable
            // for the rewind to work.
            Hashtable allAttributes=generateAllAttributesList(rs);
            rs.beforeFirst();
            // Stack of {element id, end tag} pairs for elements still open; the top is the
            // innermost open element.
            Vector sNodes = new Vector();
            while (rs.next()) {
                nameSpace = rs.superGetString(1);
                nodeName = rs.superGetString(2);
                newKeyElem = rs.superGetString(3);
                newNodeType = rs.superGetString(4);
                newValueType = rs.superGetString(5);
                // x and y drive both row order and whether a tag closes at once; a null x or y
                // makes parseInt throw, which the catch below turns into an SQLException.
                x=Integer.parseInt(rs.superGetString(7));
                y=Integer.parseInt(rs.superGetString(8));
                owner = rs.superGetString(9);
                // Columns 1 to 9 are fixed node fields, and columns 10 to 16 hold the joined
                // values nv, lt, st, b, f, d and t in that order.
                int col = getColumnPos(Integer.parseInt(newValueType));
                val = rs.superGetString(col);
                int curNodeType = Integer.parseInt(newNodeType);
                // text, comments and instructions first close the elements that ended before them
                if (curNodeType == ElemTypesConst.TEXT || curNodeType == ElemTypesConst.PROCESSING_INSTRUCTION
                        || curNodeType == ElemTypesConst.NODE_COMMENT)
                    while (sNodes.size() > 0 && !((String[]) sNodes.lastElement())[0].equals(owner))
                        ps.print(((String[]) sNodes.remove(sNodes.size() - 1))[1]);
                // Attribute rows were already printed by generateAttributes, so only the listed
                // node kinds produce output here.
                switch (curNodeType) {
                    case ElemTypesConst.TEXT:
                         generateText(newKeyElem, ps, Integer.parseInt(newValueType), true);
                         break;
                    case ElemTypesConst.ELEMENT:
                    case ElemTypesConst.NODE_DOCUMENT:
                        // generateTag first closes open elements that are not this node's owner,
                        // so a sibling following a subtree closes that subtree before opening.
                        generateTag(newKeyElem, nameSpace, nodeName, newNodeType, newValueType, val,x,y,owner,ps,allAttributes,sNodes);
                         break;
                    case ElemTypesConst.NODE_COMMENT:
                        // Comment text is always fetched as LONG_TEXT and processing instructions
                        // as SMALL_TEXT, and without a CDATA wrapper.
                        ps.println();
                        ps.print("<!--");
                        generateText(newKeyElem, ps, StorageType.LONG_TEXT,false);
                        ps.println("-->");
                         break;
                    case ElemTypesConst.PROCESSING_INSTRUCTION:
                        generateText(newKeyElem, ps, StorageType.SMALL_TEXT,false);
                         break;
                    default:
                        break;
                }
            }
            // fermeture des balises encore ouvertes
            while(sNodes.size()>0){
                // After the last row, end tags still on the stack are printed innermost first,
                // which closes the root last.
                String[] node=(String [])sNodes.lastElement();
                ps.print(node[1]);
                sNodes.remove(node);
            }
            return;
        }
        catch (Exception e){
            // Any failure reaches the caller, so no truncated document passes for a whole one.
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e.toString());
        }
        finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (pst != null) {
                pst.close();
                pst = null;
            }
        }
    }

    /**
     * Pops and prints end tags until the stack top is this node's owner, then writes the start tag
     * with attributes and any value. A leaf, with y minus x equal to 1, is closed at once: x=4,
     * y=5 gives <a>v</a> directly. With x=4, y=9 the pair {keyElem, "</a>"} is pushed instead, to
     * be closed by a later sibling, a text node, or the end of generateElements. Popping also
     * stops at a stacked id that is null or empty.
     */
    public void generateTag(
            String keyElem,
            String nameSpace,
            String nodeName,
            String nodeType,
            String valueType,
            String value, int x, int y,String owner, PrintStream ps, Hashtable allAttributes, Vector sNodes) throws SQLException{

            /*ferme les balises en attente jusqu'a retrouver l'owner du noeud courant*/
                if(sNodes.size()>0){
                    String[] node = (String [])sNodes.lastElement();
                    String oldNodeID = node[0];
                    while(oldNodeID!=null && oldNodeID.length()>0 && oldNodeID.equals(owner)==false){
                        sNodes.remove(node);
                        ps.print(node[1]);
                        if(sNodes.size()>0){
                            node = (String [])sNodes.lastElement();
                            oldNodeID = node[0];
                        }
                        else
                            oldNodeID = null;
                    }
            }
            ps.print("<");
            if (nameSpace != null && nameSpace.length() != 0)
                ps.print(nameSpace + ":");
            ps.print(nodeName);
            // Attributes are looked up by this node's own id, because generateAllAttributesList
            // keyed them by the attribute rows' owner column.
            generateAttributes(keyElem,allAttributes,ps);
            ps.print(">");
            // Only text storage types are wrapped in CDATA; other values are printed as stored,
            // apart from the boolean mapping.
            if(value!=null){
                if(Integer.parseInt(valueType)==StorageType.LONG_TEXT || Integer.parseInt(valueType)==StorageType.SMALL_TEXT)
                    ps.print("<![CDATA[");
                if(Integer.parseInt(valueType)==StorageType.BOOL){
                    assert(value.equals("1") || value.equals("0"));
                    if(value.equals("1"))
                        value = "true";
                    if(value.equals("0"))
                        value = "false";
                }
                ps.print(value);
                if(Integer.parseInt(valueType)==StorageType.LONG_TEXT || Integer.parseInt(valueType)==StorageType.SMALL_TEXT)
                    ps.print("]]>");
            }
            String endTag = "</";
            if (nameSpace != null && nameSpace.length() != 0)
                endTag += nameSpace + ":";
            endTag += nodeName+">";
            if((y-x)==1)//closed tag <a></a>
                ps.print(endTag);
            else{
                String[] node = new String[2];
                node[0]=keyElem;
                node[1]=endTag;
                sNodes.add(node);
            }
            
    }

    /**
     * generateText envoie le requete avec le keyElem en parametre
     * recoit le texte en reponse et l'ecrit ensuite
     * @param keyElem
     * @throws SQLException
     */
    public void generateText(String keyElem, PrintStream ps, int storageType, boolean genCDATA) throws SQLException{
        // Builds the NODEVAL query for one storage type: the value table is chosen through
        // STORAGE_PREFIX indexed by storageType, so storageType must be a valid index into that
        // array.
        String baseValueQuery= NODEVAL.replaceAll("<tname>",tname);
        baseValueQuery= baseValueQuery.replaceAll("<cname>",cname);
        // The same storage type also filters VALUE_TYPE, so a node stored under another type
        // returns no row.
        baseValueQuery= baseValueQuery.replaceAll("<value_type>",""+storageType);
        String typedValueQuery= baseValueQuery.replaceAll("<prefix>",StorageType.STORAGE_PREFIX[storageType]);
		XMLPreparedStatement pst = null;
		XMLResultSet rs = null;
        // Prepared outside the try, so a failure here leaves nothing to close.
        pst=(XMLPreparedStatement)con.prepareStatement(typedValueQuery);
        try{
            pst.setString(1,keyElem);
            pst.superExecute();
            rs = (XMLResultSet)pst.getResultSet();
            rs.next();
            // Column 3 is the value from the left-joined table; a null value prints nothing, not
            // even the CDATA wrapper.
            String value = rs.superGetString(3 );
            if(genCDATA && value!=null)
                ps.print("<![CDATA[");
            if(value!=null)
                ps.print(value);
            if(genCDATA && value!=null)
                ps.print("]]>");
            rs.close();
            rs=null;
            pst.close();
            pst=null;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (pst != null) {
                pst.close();
                pst = null;
            }
        }
    }


	/**
	 * Loads the XML driver, connects to a local test database, and prints to standard output each
	 * document in tableA/colonneA whose node has NODE_TYPE 9.
	 */
	public static void main (String[] args) throws Exception {
		String driverName = "com.mysql.jdbc.XMLDriver";
		Class.forName(driverName);
		String serverName = "localhost";
		String mydatabase ="test";
		String url="jdbc:mysql://" + serverName + "/" + mydatabase+"?useUnicode=true&characterEncoding=utf8";
		String username="root";
		String password="";
		java.sql.Connection localCon = DriverManager.getConnection(url, username, password);
        boolean autoCommit = false;
        localCon.setAutoCommit(autoCommit);
        JDBCXMLReader aReader = new JDBCXMLReader(localCon,"tableA","colonneA");
        // The same placeholder substitution as the instance queries, applied here by hand for the
        // fixed table and column names.
        String allDocs = "select ID_XML_NODE_<tname>_<cname> from node_<tname>_<cname> where NODE_TYPE = 9";
        allDocs = allDocs.replaceAll("<tname>","tableA");
        allDocs = allDocs.replaceAll("<cname>","colonneA");
        Statement st = localCon.createStatement();
        ResultSet rs = st.executeQuery(allDocs);
        while (rs.next()){
            String rootID = rs.getString(1);
            // Documents are printed back to back on standard output with nothing between them.
            aReader.generateXML(rootID,System.out);
        }
        rs.close();
	}

    /**
     * Permet de calculer l'offset relatif dans le record de la valeur du noeud en cours
     * en fonction de son type
     * @param valueType
     * @return la position de la colonne contenant la valeur
     */
    private int getColumnPos(int valueType){
        // Maps a storage type to its column in the ELEMENTS result: LONG_TEXT to 11 (lt),
        // SMALL_TEXT to 12 (st), BOOL to 13 (b), INTEGER and FLOAT to 14 (f), DATE to 15 (d), TIME
        // to 16 (t). NO_VALUE and any unknown type map to 10 (nv). These positions must be kept in
        // step with the column order of ELEMENTS.
        int col=10;
        switch (valueType) {
            case StorageType.INTEGER:
                col = 14;
                break;
            case StorageType.FLOAT:
                col = 14;
                break;
            case StorageType.DATE:
                col = 15;
                break;
            case StorageType.SMALL_TEXT:
                col = 12;
                break;
            case StorageType.LONG_TEXT:
                col = 11;
                break;
            case StorageType.BOOL:
                col = 13;
                break;
            case StorageType.TIME:
                col = 16;
                break;
            case StorageType.NO_VALUE:
                col = 10;
                break;
            default:
                col = 10;
                break;
        }
        return col;
    }
}
