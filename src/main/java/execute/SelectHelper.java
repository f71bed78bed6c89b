package execute;

import com.mysql.jdbc.XMLStatement;

import de.elronia.XPath.Clause;
import de.elronia.XPath.Expr;
import de.elronia.XPath.LocationPath;
import de.elronia.XPath.Parser.ParseException;
import de.elronia.XPath.Parser.XPathParser;

import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Random;
import java.util.Set;

import parsing.sql.ComparMember;
import parsing.sql.GenerateID;
import parsing.sql.Helper;

public class SelectHelper {
    
    private static GenerateID keyGenerator = new GenerateID(new Random(1754));
    
    private static final String VALUE_TABLE_ALIAS = "vtable";
	private static int valueTableAliasCounter = 0;
    
    
    /**
     * Extract the tablename from a column name.
     * If the column does not have a tablename return the default tablename
     * given in input. 
     * @param column
     * @param defaultTable
     * @return
     */
    public static String getTableName(String column,String defaultTable) {
        String table = defaultTable;
        int index;
        if(column != null && (index=column.indexOf('.')) != -1) {
            table = column.substring(0,index);
        }
        return table;
    }
    
    /**
     * Extract the column name from a column name.
     * The table portion of the name is removed.
     * If a column does not have a table associated
     * it is returned as it is.
     * 
     * @param column
     * @return
     */
    public static String getColumnName(String column) {
        int index;
        if(column != null && (index=column.indexOf('.')) != -1) {
            return column.substring(index+1,column.length());
        }
        return column;
    }
    
    
    /**
     * Generate the clause associated to the given xpath
     * @param table
     * @param column
     * @param xpath
     * @return
     * @throws ParseException
     */
    public static Clause getClauseForXpath(String table,String column,String xpath) throws ParseException {
        Reader stream = new StringReader(Helper.removeSingleQuote(xpath));
        XPathParser parser = new XPathParser(stream);
        parser.disable_tracing(); //switch off the stdout
        Expr expr = (LocationPath) parser.XPath();
        Clause newClause = new Clause(1);
        newClause.setColName(column);
        newClause.setTableName(table);
        return expr.getSQLClause(newClause);
    }
    
    
    /**
     * Create the table list to be used in the 
     * FROM clause corresponding to that one 
     * created with getClauseForXpath.
     * @param cl
     * @param table
     * @param column
     * @return
     */
    public static String getTableListForXpathClause(Clause cl,String table,String column){
        
        int nbTable = cl.getTableNumber();
        StringBuffer tableList = new StringBuffer();
        for(int i=1;i<=nbTable;i++) {
            if(i!=1) tableList.append(',');
            tableList.append("node_").append(table).append('_').append(column);
            tableList.append(' ');
            tableList.append('t').append(i);
        }
        Set terminalSet = cl.getTerminalSet();
        if(terminalSet != null && terminalSet.size() > 0)
            tableList.append(',').append(collectionToString(terminalSet,','));
        return tableList.toString();
    }
    
    
    
    
    
    
    
    /**
     * Create the portion of the join condition of the where clause linking the xpath
	 * clause table to the main table.
     * 
     * @param table
     * @param column
     * @param firstTableAlias
     * @return
     */
    public static String joinXpathClauseToMainTable(String table,String column,String firstTableAlias){
        
        StringBuffer sql = new StringBuffer();
        sql.append(table).append('.').append(column);
        sql.append('=');
        sql.append(firstTableAlias).append('.').append("id_xml_node_");
        sql.append(table).append('_').append(column);
        return sql.toString();
    }
    
    
	/**
	 * 
	 * @param storageType the storage type of the value table
	 * @param table
	 * @param column
	 * @param lastTableAlias
	 * @return
	 * @throws SQLException
	 */
    public static String joinXpathClauseToValueTable(int storageType,String table,String column,String lastTableAlias) throws SQLException{
		
			return joinXpathClauseToValueTable(getValueTableName(storageType,table,column),table,column,lastTableAlias);
    }
    
    
    public static String joinXpathClauseToValueTable(String valueTable,String table,String column,String lastTableAlias) throws SQLException{
		StringBuffer sql = new StringBuffer();
				sql.append(lastTableAlias).append(".ID_XML_NODE_").append(table).append('_').append(column);
				sql.append('=');
				sql.append(valueTable).append(".ID_XML_NODE_").append(table).append('_').append(column);
        
        return sql.toString();
    }
    
    
    
    public static String joinXpathClauseToTemporaryTable(String temporaryTable,String table,String column,String lastTableAlias) throws SQLException{
    		StringBuffer sql = new StringBuffer();
    		sql.append(lastTableAlias).append(".ID_XML_NODE_").append(table).append('_').append(column);
    		sql.append('=');
    		sql.append(temporaryTable).append(".ID_XML_NODE_").append(table).append('_').append(column);
        
        return sql.toString();
    }
    
    
    public static String createTemporaryTable(Connection conn,String table,String column,String fullTextClause) throws SQLException {
		
		String tempTableName = new StringBuffer("tmp_").append(generateKey()).toString();
		StringBuffer sql = new StringBuffer("create temporary table ");
			sql.append(tempTableName).append(" ENGINE=memory ");
			sql.append("select id_xml_node_").append(table).append('_').append(column);
			sql.append(" from ").append("lt_").append(table).append('_').append(column);
			sql.append(" where match (value) against (_utf8 ").append(quoteLiteral(Helper.removeSingleQuote(fullTextClause))).append(')');
		XMLStatement statement = null;
		try{
			statement = (XMLStatement) conn.createStatement();
			statement.superExecute(sql.toString());
			statement.close();
			statement = null;
		}finally {
			if(statement != null)
				statement.close();
		}
		return tempTableName;
	}
    
    
    public static String generateKey() {
        return keyGenerator.makeNewId();
    }
    
    private static String quoteLiteral(String value) {
        StringBuffer quoted = new StringBuffer("'");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'') quoted.append('\\');
            quoted.append(c);
        }
        return quoted.append('\'').toString();
    }
    
    
    
    /**
     * Return the left join clause between the value table and the xpath clause.
     * Each xpath clause should be linked to a value table.
     * @param valueTable
     * @param valueTableAlias
     * @param table
     * @param column
     * @param lastTableAlias
     * @return
	 * @throws SQLException 
     */
    public static String leftJoinValueTableOnXpathClause(String valueTable,String valueTableAlias,String table,String column,String lastTableAlias) throws SQLException{
	
	    StringBuffer sql = new StringBuffer();
		sql.append("left join ").append(valueTable).append(' ').append(valueTableAlias);
		sql.append(" on ").append(joinXpathClauseToValueTable(valueTableAlias,table,column,lastTableAlias));
		
		return sql.toString();
    }

	/**
	 * 
	 * @param storageType
	 * @param table
	 * @param column
	 * @return
	 * @throws SQLException 
	 */
	public static String getValueTableName(int storageType,String table,String column) throws SQLException {
		
		StringBuffer tableName = new StringBuffer();
			tableName.append(StorageType.STORAGE_PREFIX[storageType]);
			tableName.append('_').append(table).append('_').append(column);
		
		return tableName.toString();
	}

	public static int getStorageType(int comparType) throws SQLException {
        
        int storageType;
        switch(comparType){
            
            case ComparMember.NUM:
                storageType = StorageType.FLOAT;
                break;
            case ComparMember.COL_IDENT:
                storageType = StorageType.BOOL;
                break;
            case ComparMember.TEXT_STRING:
                 storageType = StorageType.SMALL_TEXT;
                 break;
            case ComparMember.DATE:
			case ComparMember.SYSDATE:
				storageType = StorageType.DATE;
				break;	
            default:
                throw new SQLException(new StringBuffer("Type not recognized:").append(comparType).toString());
        }
        return storageType;
    }
    
    
    public static String collectionToString(Collection collection,char separator){
        StringBuffer result = new StringBuffer();
        if(collection != null){
            Object[] items = collection.toArray();
            for(int i=0;i<items.length;i++){
                if(i!=0) result.append(separator);
                result.append(items[i]);
            }
        }
        return result.toString();
    }
	
	public static boolean isAttribute(String xpath){
		char [] array = xpath.toCharArray();
		boolean result = false;
		for(int i=0;i<array.length;i++){
			if(array[i]=='/' && array.length>i+1 && array[i+1]=='@'){
				result = true;
				}else
			if(array[i]==']'){
				result = false;
				}
			}
		return result;	
		}
	
	
	public static String generateValueTableAlias(){
		valueTableAliasCounter = (valueTableAliasCounter+1)%500; //keep the alias counter bounded
		return new StringBuffer(VALUE_TABLE_ALIAS).append(valueTableAliasCounter++).toString();
		}

}
