package com.mysql.jdbc;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The Java SQL framework allows for multiple database drivers. Each driver
 * should supply a class that implements the Driver interface
 * 
 * <p>
 * The DriverManager will try to load as many drivers as it can find and then
 * for any given connection request, it will ask each driver in turn to try to
 * connect to the target URL.
 * 
 * <p>
 * It is strongly recommended that each Driver class should be small and
 * standalone so that the Driver class can be loaded and queried without
 * bringing in vast quantities of supporting code.
 * 
 * <p>
 * When a Driver class is loaded, it should create an instance of itself and
 * register it with the DriverManager. This means that a user can load and
 * register a driver by doing Class.forName("foo.bah.Driver")
 *  
 */
public class XMLDriver extends NonRegisteringDriver
{
		protected void createSchema(java.sql.Connection con) throws java.sql.SQLException
		{
				for (int i =0;i<creationScript.length;i++)
				{ 
						com.mysql.jdbc.Statement st = (com.mysql.jdbc.Statement)
																	  con.createStatement();
					try {
						st.execute(creationScript[i]);
					} finally {
						st.close();
					}
				}
		}
	static
	{
		try 
		{
			XMLDriver driverRegistred = new XMLDriver();
			DriverManager.registerDriver(driverRegistred);
		} 
		catch (SQLException E) 
		{
				throw new RuntimeException("Can't register driver!");
		}
	}

	/**
	 * Construct a new driver
	 * 
	 * 
	 * @throws SQLException
	 *             if a database error occurs.
	 */
	public XMLDriver() throws SQLException
	{
		super();
	}

	/**
	 * Opens an XML-aware connection and creates the XML schema tables in the
	 * selected database if they are missing.
	 * 
	 * 
	 * @param url
	 * @param info
	 * 
	 * @return the connection, or null if the URL is not accepted
	 * 
	 * @throws SQLException
	 */
	public java.sql.Connection connect(String url, Properties info)
			throws SQLException
	{
			Properties props = null;
			java.sql.Connection newConn = null;
		
		if ((props = parseURL(url, info)) == null) 
		{
			return null;
		}
		try 
		{
		
			newConn = new XMLConnection(host(props), port(props), props,
									 						 database(props), url, this);
			// Connector/J announces latin1 to the server: a connection that sends UTF-8 says so.
			if (((Connection) newConn).useUnicode() && "UTF-8".equals(java.nio.charset.Charset
					.forName(((Connection) newConn).getEncoding()).name()))
			{
				((Connection) newConn).execSQL("SET NAMES utf8", -1, newConn.getCatalog());
			}
			if ((database(props)!= null) && (database(props).length()!=0)) 
			{
					
					java.sql.ResultSet rs = (newConn.getMetaData()).getTables(null, "","xml_form_sch",null);
				  boolean xml_db_schema_exist = false;
					 
					while (rs.next())
					{
						xml_db_schema_exist = true;
					} 
					rs.close();
					newConn.setAutoCommit(false);
						if (!xml_db_schema_exist)
						{
								createSchema(newConn);
								
						}
						
						
				
			}
			
			return newConn;

		} 
		catch (SQLException sqlEx) 
		{
			if (newConn != null) newConn.close();
			throw sqlEx;
		}
		catch (Exception ex) 
		{
			if (newConn != null) newConn.close();
			throw new SQLException(
					"Cannot load connection class because of underlying exception: '"
							+ ex.toString() + "'.", "08001");
		}

	}
	
	protected void createTempTable(java.sql.Connection con) throws SQLException
	{
			com.mysql.jdbc.Statement st = (com.mysql.jdbc.Statement)
			  con.createStatement();
			st.execute("create temporary table  temp_id_xml(id varchar(255)) type=heap ");
			st.close();
	}
	
		protected static final String[] creationScript = {
			  "CREATE TABLE xml_form_sch "  +
			   "(" +
			   "URL_XML_FORM_SCH VARCHAR(255) NOT NULL," +
			   "CREATION_TIME TIMESTAMP," +
			   "CONTENT_XML_FORM_SCH TEXT NULL," +
			   "PRIMARY KEY(URL_XML_FORM_SCH)" +
			   ") " +
			   "ENGINE=InnoDB " +
			   "CHARACTER SET utf8",
				
			   "CREATE TABLE xml_col_def " +
			   "(" +
			   "ID_XML_COL_DEF VARCHAR(128) NOT NULL," +
			   "COL_NAME VARCHAR(100) NOT NULL, " +
			   "TABLE_NAME VARCHAR(100) NULL, " +
			   "URL_XML_FORM_SCH VARCHAR(255) NULL," +
			   "PRIMARY KEY(ID_XML_COL_DEF), " +
			   "UNIQUE  (COL_NAME,TABLE_NAME ) " +
			   ") " + 
			   "ENGINE=InnoDB " +
			   "CHARACTER SET utf8",
			   
			   };
	
	
		
}
