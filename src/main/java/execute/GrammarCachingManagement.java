/*
 * Keeps preparsed XML Schema grammars in process-wide static tables, keyed by schema URL.
 * loadCache asks getUpToDateSchema for the schema of a table/column, found by joining xml_col_def
 * with xml_form_sch. getUpToDateSchema returns the schema text only when no timestamp is cached
 * for that URL or the stored creation_time is later, and null otherwise. It hands the URL and
 * timestamp back through one-element arrays. loadCache is synchronized, so the timestamp check and
 * the updates to both tables happen as one step per call.
 */
package execute;

import com.mysql.jdbc.XMLResultSet;
import com.mysql.jdbc.XMLStatement;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Hashtable;

import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.parser.XMLInputSource;

public class GrammarCachingManagement{

	static final String SYMBOL_TABLE =
        "http://apache.org/xml/properties/internal/symbol-table";

    /** Grammar pool. */
    static final String GRAMMAR_POOL =
        "http://apache.org/xml/properties/internal/grammar-pool";
	
	/**
	 * The creation time of the schema version last parsed for each URL, checked against the
	 * database to decide whether to reparse.
	 */
	private static Hashtable timeStampHt = new Hashtable();
	/**
	 * The grammar pool built for each URL, returned when the cached timestamp is still current.
	 */
	private static Hashtable grammarPoolImplHt = new Hashtable();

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
	
	

	
	/**
	 * urlSchema[0] is always filled once the schema row is found, even when null is returned, so
	 * the caller can find the cached pool. nTime[0] is set only when schema text is returned.
	 */
	protected static String getUpToDateSchema(Connection con, String tableName,String colName,
	Timestamp[] nTime, String[] urlSchema) throws Exception {
		XMLStatement st = null;
		XMLResultSet rs = null;
		String url=null;
		
		boolean mustBeRead = false;
		try {
			st = (XMLStatement) con.createStatement();
			
			// Column and table names are upper-cased before matching against xml_col_def.
			st.superExecute("select fsch.creation_time,cdef.url_xml_form_sch " +
					"from xml_form_sch fsch, xml_col_def cdef  " +
					"where cdef.col_name='" + escapeLiteral(colName.toUpperCase()) + "'" +
					" and cdef.table_name = '" +  escapeLiteral(tableName.toUpperCase()) + "' and " +
					"cdef.url_xml_form_sch = fsch.url_xml_form_sch");
			rs  = (XMLResultSet) st.getResultSet();
			if (!rs.next()) {
				// The unescaped query text serves only to make the error message readable and is
				// not executed.
				String query = "select fsch.creation_time,cdef.url_xml_form_sch from xml_form_sch fsch, xml_col_def cdef  where cdef.col_name='" + colName.toUpperCase() + "' and cdef.table_name = '" +   tableName.toUpperCase() + "' and cdef.url_xml_form_sch = fsch.url_xml_form_sch";
				throw new Exception("Error in GrammarCachingManagement.getUpToDateSchema: " +
						colName + "," + tableName + " should exist.Query is:" + query);
				}
			Timestamp newTs = rs.getTimestamp(1);
			url = rs.getString(2);
			urlSchema[0]=url;
			Timestamp t = (Timestamp) timeStampHt.get(url);
			// Example: a cached time t1 and a stored time later than t1 force a reread. Equal
			// times keep the cache.
			if ((t == null)  || (newTs.after(t)) ) {
				mustBeRead = true;
			}
			
		}
	    finally {
			if (rs != null) {
				rs.close();
				rs=null;
			}
			if (st != null) {
				st.close();
				st=null;
		    }
		}
	    // Null tells loadCache that the cached pool for urlSchema[0] is still valid.
	    if (mustBeRead == false) {
	    	//No error and no new schema, so no parsing necessary
			return null;
		}
	    // The schema text and its creation time are read again by URL. This second timestamp is
	    // the one that gets cached.
	    try{
			st = (XMLStatement) con.createStatement();
			st.superExecute("select creation_time, content_xml_form_sch from " +
					"xml_form_sch  where url_xml_form_sch= '" + escapeLiteral(url) + "'" );
			rs  = (XMLResultSet) st.getResultSet();
			if (!rs.next()){
				throw new Exception("Error in GrammarCachingManagement.getUpToDateSchema: " +
						url + " should exist 2.");
			}
			Timestamp newTs = rs.getTimestamp(1);
			nTime[0]=newTs;
			return rs.getString(2);
		}
		  finally {
			  if (rs != null) {
				rs.close();
				rs=null;  
			  }
			
			if (st != null) {
				st.close();
				st=null;
			}
		}
	}
		
	 public synchronized static XMLGrammarPoolImpl loadCache(Connection con,String tableName, String colName)
	 throws Exception {
	     Timestamp[] nTime = new Timestamp[1];
		 String[] urlSchema = new String[1];
		 
		 String thenewSchema = getUpToDateSchema(con,tableName,colName,nTime,urlSchema);
		 if (thenewSchema == null) {
		 	return (XMLGrammarPoolImpl) grammarPoolImplHt.get(urlSchema[0]);
		 }
		 
		 XMLGrammarPoolImpl grammarPool = new XMLGrammarPoolImpl();

	     XMLGrammarPreparser preparser = new XMLGrammarPreparser();
	     preparser.registerPreparser(XMLGrammarDescription.XML_SCHEMA,null);
	     // The preparser writes its result into grammarPool through this property, so the pool
	     // holds the grammar once preparseGrammar returns.
	     preparser.setProperty(GRAMMAR_POOL, grammarPool);
	     preparser.setFeature("http://xml.org/sax/features/validation",true);
	     preparser.setFeature("http://apache.org/xml/features/validation/schema",true);

	     StringReader strr = new StringReader(thenewSchema);
	     // The schema text is parsed from the string as UTF-8, with the schema URL as its system
	     // identifier.
	     XMLInputSource xmlIs = new XMLInputSource(urlSchema[0],null,null,strr,"UTF-8");
		 preparser.preparseGrammar(XMLGrammarDescription.XML_SCHEMA,xmlIs);
		 // The timestamp and pool are stored only after preparsing succeeds, so a failed parse
		 // leaves the previous cache entries in place.
		 timeStampHt.put(urlSchema[0],nTime[0]);
		 grammarPoolImplHt.put(urlSchema[0],grammarPool);

	     return grammarPool;
	 }
}
