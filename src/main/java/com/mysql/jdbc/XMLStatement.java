/*
 * Intercepts SQL on an XML-aware connection and runs XML commands through dedicated executors
 * before handing anything else to the MySQL statement. execute parses the text with the project
 * grammar. Text that fails to parse, or parses to an action with no case here, goes to MySQL
 * unchanged. Schema, table and insert actions do their work inside the executor constructors.
 * Select and delete produce a rewritten SQL command that the base statement runs. Update runs
 * entirely in its executor. executeQuery reuses execute and then reads the base statement's result
 * set.
 */
package com.mysql.jdbc;

import execute.CreateTableExecutor;
import execute.DeleteExecutor;
import execute.DropExecutor;
import execute.InsertExecutor;
import execute.LoadSchemaExecutor;
import execute.SelectExecutor;
import execute.UnloadSchemaExecutor;
import execute.UpdateExecutor;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;

/**
 * Virtual extension to {@link com.mysql.jdbc.Statement Statement}
 * providing the XML support for the {@link com.mysql.jdbc.StatementImpl
 * StatementImpl} implementation for MySQL.
 *
 */
public class XMLStatement extends Statement {

    public XMLStatement(XMLConnection c, String catalog) throws java.sql.SQLException {
        super(c, catalog);
    }

    public synchronized boolean execute(String sql) throws java.sql.SQLException {
        // Call the system dealing with Backus Naur Form command

        parsing.sql.Parser yyparser = null;
        try {
            // The text is round-tripped through UTF-8 bytes so the parser reads the same
            // characters regardless of the platform default encoding.
            yyparser = new parsing.sql.Parser( new InputStreamReader(new ByteArrayInputStream (sql .getBytes("UTF-8")), "UTF-8"));
        } catch (java.io.UnsupportedEncodingException ex) {
            throw new SQLException(ex.getMessage());
        }
        yyparser.parse();

        // Any parse error means the text is not one of the extended commands, so MySQL gets the
        // original string.
        if (yyparser.getYynerrs() != 0) {
            return super.execute(sql);
        }

        switch (((parsing.sql.ActionInterFace)yyparser.getYyval().obj).getActionType()) {
        // DROP through INSERT do their work in the executor constructors and return false, since
        // they yield no result set.
        case parsing.sql.ActionInterFace.DROP : // drop
            new DropExecutor((XMLConnection) getConnection(), (parsing.sql.ActionInterFace)yyparser.getYyval().obj);
            return false;

        case parsing.sql.ActionInterFace.LOAD_SCHEMA : // load schema
            new LoadSchemaExecutor(getConnection(), (parsing.sql.ActionInterFace)yyparser.getYyval().obj);

            return false;
        case parsing.sql.ActionInterFace.UNLOADSCHEMA : // unload schema
            new UnloadSchemaExecutor((XMLConnection) getConnection(), (parsing.sql.ActionInterFace)yyparser.getYyval().obj);
            return false;

        case parsing.sql.ActionInterFace.CREATE_TABLE : // create table
            new CreateTableExecutor(getConnection(), (parsing.sql.ActionInterFace)yyparser.getYyval().obj);

            return false;

        case parsing.sql.ActionInterFace.INSERT : // insert
            new InsertExecutor(sql, getConnection(), (parsing.sql.ActionInterFace)yyparser.getYyval().obj);
            return false;

        case parsing.sql.ActionInterFace.SELECT : // select
            // execute builds the rewritten query, and the base statement runs it so its result set
            // becomes this statement's result. The temporary select tables are removed in finally,
            // even when the query fails.
            SelectExecutor se = new SelectExecutor(getConnection(), (parsing.sql.ActionInterFace)yyparser.getYyval().obj);
            try {
                se.execute();
                return super.execute(se.getRealCommand());
            } finally {
                se.cleanTempSelectTableList();
            }
        case parsing.sql.ActionInterFace.DELETE : // delete
            DeleteExecutor de = new DeleteExecutor(getConnection(), (parsing.sql.ActionInterFace)yyparser.getYyval().obj);
            try {
                de.execute();
                return super.execute(de.getRealCommand());
            } finally {
                // Both cleanups run whether or not the rewritten delete succeeded.
                de.cleanXMLTables();
                de.cleanTempSelectTableList();
            }
        case parsing.sql.ActionInterFace.UPDATE : // update
            UpdateExecutor up = new UpdateExecutor(getConnection(), (parsing.sql.ActionInterFace)yyparser.getYyval().obj);
            try {
                up.execute();
            } catch (java.sql.SQLException ex) {
                ex.printStackTrace();
                throw ex;
            } finally {
                // The temporary table is removed even after a failure, and the exception is still
                // rethrown to the caller.
                up.cleanTempTable();
            }
            return false;
        default :
            return super.execute(sql);
        }
    }

    public synchronized java.sql.ResultSet executeQuery(String sql) throws java.sql.SQLException {
        // The return of execute is ignored; the result comes from the last base execute, so
        // actions handled only by an executor do not set one here.
        execute(sql);
        return getResultSet();
    }

    /**
     * Runs SQL directly on MySQL, skipping the XML parser, for callers that already hold plain
     * SQL.
     */
    public boolean superExecute(String sql) throws SQLException {
        return super.execute(sql);
    }

}
