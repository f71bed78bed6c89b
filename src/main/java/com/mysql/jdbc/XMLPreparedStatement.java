/*
 * Prepared statement that passes SELECT, INSERT and UPDATE text through an SQL parser. When the
 * parser recognises the action, it hands it to the matching executor instead of sending it to the
 * server. setString records each string value and its bound bytes, so getQueryWithParams can
 * rebuild the full text with quoted literals. Anything the parser does not claim falls back to the
 * superclass.
 */
package com.mysql.jdbc;

import execute.InsertExecutor;
import execute.SelectExecutor;
import execute.UpdateExecutor;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Hashtable;

import parsing.sql.ActionInterFace;
import parsing.sql.Parser;

public class XMLPreparedStatement extends PreparedStatement
{
		boolean selfPrepare = false;
		protected String originalSql;
		protected char firstCharOfStmt;
		
		public XMLPreparedStatement(com.mysql.jdbc.Connection conn, String sql, String catalog) throws SQLException
		{
				super(conn, sql, catalog);
				this.originalSql = sql;
				// The character is uppercased so any letter case gates alike; an empty or blank
				// sql makes charAt(0) throw.
				this.firstCharOfStmt = Character.toUpperCase(sql.trim().charAt(0));
				Parser yyparser = null;
				try
				{
					yyparser =  new Parser(new InputStreamReader(
										  new ByteArrayInputStream(sql.getBytes("UTF-8")), "UTF-8"));
					
					yyparser.parse(); 
					// The raw text still holds its ? markers; execute relies on this clean-parse
					// flag to allow the insert and update path.
					if (yyparser.getYynerrs()==0)
									this.selfPrepare = true;
				}
				catch( UnsupportedEncodingException ex ) 
				{
					throw new SQLException( ex.getMessage() );
				}
		}

	/**
	 * Keyed by the 1-based parameter index as a String, for example "1" for the first marker.
	 */
	protected Hashtable originalParams = new Hashtable();
	/** The bytes of each string parameter when it was set: another setter since changes them. */
	protected Hashtable originalBytes = new Hashtable();
	
	 public synchronized java.sql.ResultSet executeQuery()
                                                                                    throws SQLException {
                // Unlike execute, this does not check selfPrepare.
                if ((firstCharOfStmt == 'S' || firstCharOfStmt == 'I' || firstCharOfStmt == 'U')) {
                   Parser yyparser = null;
                   try {
                          yyparser =  new Parser(new InputStreamReader(
                                                new ByteArrayInputStream(this.getQueryWithParams().getBytes("UTF-8")), "UTF-8"));
                          yyparser.parse();
                          // action type 5: select
                          if ((yyparser.getYynerrs() == 0) && (((ActionInterFace)yyparser.getYyval().obj).getActionType() == ActionInterFace.SELECT)){
                                  SelectExecutor se = new SelectExecutor(getConnection(),(ActionInterFace)yyparser.getYyval().obj);
                                  try {
                                        se.execute();
                                        return super.executeQuery(se.getRealCommand());
                                  } finally {
                                   // Runs in finally, so temporary select tables are removed even
                                   // if the rewritten query fails.
                                   se.cleanTempSelectTableList();
                                  }
                          }
                       }
                       catch( UnsupportedEncodingException ex ) {
                          throw new SQLException( ex.getMessage() );
                       }
                }
                return super.executeQuery(this.getQueryWithParams());
        }

	public String getQueryWithParams() throws SQLException
	{
				// only the question marks outside quoted strings are parameters
				String parts[] = this.originalSql.split("\\?(?=(?:[^']*'[^']*')*[^']*$)",200);
				
				String finalQuery = "";
				int i;
				// n markers give n+1 parts, and each pass appends one part and one parameter. In
				// "WHERE a=? AND b='x?'", only the first ? splits, because an odd count of quotes
				// follows the second.
				for (i=0;i<parts.length-1;i++)
				{
						finalQuery+=parts[i];
						
						String key = i+1+"";
						byte[] bytes = getBytes(i);
						// The stored string is used only while the bound bytes still equal those
						// recorded by setString.
						if (originalParams.get(key)!=null && java.util.Arrays.equals(bytes, (byte[])originalBytes.get(key)))
						{
								String param = (String)originalParams.get(key);
								param = param.replace("\\","\\\\");
								// O'Neil becomes 'O''Neil', so the literal stays closed.
								param = param.replaceAll("'","''");
								finalQuery+="'"+param+"'";
						}
						else
						{
								finalQuery+=new String(bytes);
						}									
				}
				
				finalQuery+=parts[i];
				return finalQuery;
				
	}
	
	public boolean execute() throws SQLException 
	{
			if (selfPrepare && (firstCharOfStmt == 'I' || firstCharOfStmt == 'U'))
			{
				Parser yyparser = null;
				try
				{
					yyparser =  new Parser(new InputStreamReader(
										  new ByteArrayInputStream(this.getQueryWithParams().getBytes("UTF-8")), "UTF-8"));
					yyparser.parse(); 
				}
				catch( UnsupportedEncodingException ex ) 
				{
					throw new SQLException( ex.getMessage() );
				}
				
				// action type 4: insert
				if (yyparser.getYynerrs()==0 && ((ActionInterFace)yyparser.getYyval().obj).getActionType()==ActionInterFace.INSERT)
				{
						new InsertExecutor(this.getQueryWithParams(),getConnection(),
																									 (ActionInterFace)yyparser.getYyval().obj);
						// Returning false tells JDBC callers that no result set was produced.
						return false;
				}
				else
				// action type 7: update
				if (yyparser.getYynerrs()==0 && ((ActionInterFace)yyparser.getYyval().obj).getActionType()==ActionInterFace.UPDATE)
				{
						UpdateExecutor up = new UpdateExecutor(getConnection(),(ActionInterFace)yyparser.getYyval().obj);
						try 
						{
							up.execute();
						}
						catch (SQLException ex)
						{
								// The failure is printed and then rethrown unchanged; the finally
								// block still removes the temporary table.
								ex.printStackTrace();
								throw ex;
						}
						finally
						{
							up.cleanTempTable();
						}
						return false;
				}
			}
			return super.execute();
			
	    
    
	}

	public void setString(int parameterIndex, String x) throws SQLException 
	{
    super.setString(parameterIndex, x);
    if (x!=null)
    {
    			this.originalParams.put(String.valueOf(parameterIndex),x);
    			// super.setString runs first so that getBytes, with its 0-based index, reads the
    			// binding just made.
    			this.originalBytes.put(String.valueOf(parameterIndex),getBytes(parameterIndex-1));
    }
    
    
	}
	
	/**
	 * Calls the superclass execute directly, skipping the parser and executors.
	 */
	public boolean superExecute() throws SQLException 
	{
    return super.execute();
	}
		
		
}
