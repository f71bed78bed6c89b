/*
 * Connection whose statement factories hand out XML-aware statements and whose query path rewraps
 * read-only results. createStatement and prepareStatement build XMLStatement and
 * XMLPreparedStatement objects bound to this connection and its current catalog.
 * superPrepareStatement instead yields an ordinary PreparedStatement without the XML handling.
 * Results from execSQL are rewrapped only when they carry rows and were not requested as
 * updatable.
 */
package com.mysql.jdbc;

import java.sql.SQLException;
import java.util.Properties;

public class XMLConnection extends Connection
{

	public XMLConnection(String host, int port, Properties info, String database, String url,
			NonRegisteringDriver d) throws SQLException
	{
		super(host, port, info, database, url, d);
	}

	public java.sql.Statement createStatement(int resultSetType,
			int resultSetConcurrency) throws java.sql.SQLException
	{
		if (isClosed())
		{
			// SQLState 08003 is the standard code for a connection that does not exist, so callers
			// see the usual closed-connection error.
			throw new SQLException("No operations allowed after connection closed", "08003");
		}

		// The setters are reached through casts to the driver's own Statement class, since
		// java.sql.Statement declares no such setters.
		java.sql.Statement stmt = new XMLStatement(this, getCatalog());
		((com.mysql.jdbc.Statement)stmt).setResultSetType(resultSetType);
		((com.mysql.jdbc.Statement)stmt).setResultSetConcurrency(resultSetConcurrency);

		return stmt;
	}

	public java.sql.PreparedStatement prepareStatement(String sql,
			int resultSetType, int resultSetConcurrency)
			throws java.sql.SQLException
	{
		java.sql.PreparedStatement pStmt = new XMLPreparedStatement(this, sql, this.getCatalog());
		((com.mysql.jdbc.PreparedStatement)pStmt).setResultSetType(resultSetType);
		((com.mysql.jdbc.PreparedStatement)pStmt).setResultSetConcurrency(resultSetConcurrency);
		return pStmt;
	}
	
	public java.sql.PreparedStatement superPrepareStatement(String sql,
					int resultSetType, int resultSetConcurrency)
					throws java.sql.SQLException
	{
			// This is a plain driver PreparedStatement, so the SQL runs without the parser and
			// executors that XMLPreparedStatement applies.
			java.sql.PreparedStatement pStmt = new PreparedStatement(this, sql, this.getCatalog());
			((com.mysql.jdbc.PreparedStatement)pStmt).setResultSetType(resultSetType);
			((com.mysql.jdbc.PreparedStatement)pStmt).setResultSetConcurrency(resultSetConcurrency);
			return pStmt;
	}
	
	public java.sql.PreparedStatement superPrepareStatement(String sql)
					throws java.sql.SQLException
	{
			// It defaults to a scroll-insensitive, read-only statement.
			return superPrepareStatement(sql,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * Every query runs through here: each real result of a read-only query comes back as an
	 * XMLResultSet, as XMLMysqlIO.buildResultSetWithRows means to; updatable ones stay as they are.
	 */
	ResultSet execSQL(String sql, int maxRows, Buffer packet, int resultSetConcurrency,
			boolean streamResults, boolean queryIsSelectOnly, String catalog) throws SQLException
	{
		ResultSet rs = super.execSQL(sql, maxRows, packet, resultSetConcurrency, streamResults,
				queryIsSelectOnly, catalog);
		// Results without rows, such as update counts, and updatable results are returned exactly
		// as the superclass built them.
		if (!rs.reallyResult() || resultSetConcurrency == java.sql.ResultSet.CONCUR_UPDATABLE)
		{
			return rs;
		}
		// The wrapper receives the original result's fields and rowData, together with this
		// connection.
		return new XMLResultSet(catalog, rs.fields, rs.rowData, this);
	}

	/**
	 * @see java.sql.Connection#commit()
	 */
	public void commit() throws SQLException
	{
		super.commit();
	}

}
