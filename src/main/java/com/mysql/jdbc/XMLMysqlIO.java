package com.mysql.jdbc;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

/**
 * MysqlIO variant that builds XML-aware result sets for read-only queries.
 */
public class XMLMysqlIO extends MysqlIO
{
	private Connection connection;

	/**
	 * @param host
	 * @param port
	 * @param socketFactoryClassName
	 * @param props
	 * @param conn
	 * @param socketTimeout
	 * @throws IOException
	 * @throws SQLException
	 */
	protected XMLMysqlIO(String host, int port, String socketFactoryClassName, Properties props, Connection conn, int socketTimeout) throws IOException, SQLException
	{
		super(host, port, socketFactoryClassName, props, conn, socketTimeout);
		this.connection = conn;
	}

	protected Connection getConnection()
	{
		return connection;
	}

	/**
	 * Constructs and returns a new ResultSet object for the given columns/rows.
	 * 
	 * @param catalog
	 *            the catalog in use
	 * @param fields
	 *            the column definitions
	 * @param rows
	 *            the row data
	 * @param resultSetConcurrency
	 *            the requested concurrency
	 * 
	 * @return an updatable result set for CONCUR_UPDATABLE, otherwise an
	 *         XMLResultSet
	 * 
	 * @throws SQLException
	 */
	protected ResultSet buildResultSetWithRows(String catalog, Field[] fields, RowData rows, int resultSetConcurrency)
			throws SQLException
	{
		switch (resultSetConcurrency)
		{
			case java.sql.ResultSet.CONCUR_READ_ONLY :
				return new XMLResultSet(catalog, fields, rows, getConnection());
			case java.sql.ResultSet.CONCUR_UPDATABLE :
				
				return new UpdatableResultSet(catalog, fields, rows, getConnection());
			default :
				return new XMLResultSet(catalog, fields, rows, getConnection());
		}
	}

}
