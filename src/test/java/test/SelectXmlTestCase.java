/*
 * JUnit case that recreates a database before each test, registers an XML schema, creates a table
 * with a column typed by that schema and inserts one document, then checks queries using
 * xml(column, path) in WHERE and SELECT; readFile supplies the schema and document text from
 * classpath resources.
 */
package test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import junit.framework.TestCase;

public class SelectXmlTestCase extends TestCase {

	
	protected void setUp() throws Exception {
		super.setUp();
		Connection conn = DatabaseConnection.getConnection();
		Statement stmt = conn.createStatement();
		try {
		stmt.execute("DROP DATABASE IF EXISTS test");
		stmt.close();
			
		stmt = conn.createStatement();
		stmt.execute("CREATE DATABASE test");
		stmt.close();

		stmt = conn.createStatement();
		stmt.execute("USE test");
		stmt.close();
		} finally {
		conn.close();
		}
			
		//create xml tables and perform queries
		conn = DatabaseConnection.getConnection();
		try {
		String schema = readFile("test/person.xsd");		
			
		stmt = conn.createStatement();
		// The schema text is spliced inside single quotes and registered under this URI, which the
		// xmltype column declaration below must match.
		stmt.execute("LOAD SCHEMA 'http://localhost/xsd/person.xsd' , '" + schema + "'");
		stmt.close();
			
			
		stmt = conn.createStatement();
		String query = "CREATE TABLE TXS(ID INT, PERSON xmltype('http://localhost/xsd/person.xsd'))"; 
			
		stmt.execute(query);
		stmt.close();
			
		query = "INSERT INTO TXS (PERSON) VALUES (?)";
			
		String record = readFile("test/person.xml");
			
		PreparedStatement pstmt = conn.prepareStatement(query);
		pstmt.setString(1,record);
		pstmt.execute();
			
		// The commit makes the inserted row visible to the test methods, which open their own
		// connections.
		conn.commit();
			
		pstmt.close();
		} finally {
		conn.close();
		}
	}
	
	public void testXmlExtractInWhereClause() throws SQLException {
		String query = "SELECT ID FROM TXS WHERE xml(PERSON, 'person/@no') = 1";

		Connection conn = DatabaseConnection.getConnection();
		try {
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(query);
		assertTrue(rs.next());
		} finally {
		conn.close();
		}
	}

	public void testXmlExtractInSelect() throws SQLException {
		// Selects the no attribute of the third child person; the expected value 4 depends on the
		// contents of person.xml.
		String query = "SELECT ID, xml(PERSON, 'person/childs/person[position() = 3]/@no') FROM TXS";

		Connection conn = DatabaseConnection.getConnection();
		try {
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(query);
		assertTrue(rs.next());
		assertEquals("4", rs.getString(2));
		} finally {
		conn.close();
		}
	}
	
	/**
	 * Reads a classpath resource fully in 2048-byte chunks and decodes it as UTF-8; both streams
	 * are closed even when reading fails.
	 */
	private String readFile(String classpath) throws IOException {
		InputStream in = SelectXmlTestCase.class.getClassLoader().getResourceAsStream(classpath);
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		byte[] tab = new byte[2048];
		int size = 0;

		try {
			while ((size = in.read(tab)) != -1) {
				output.write(tab, 0, size);
			}

			output.flush();
				
			return output.toString("UTF-8");
		} finally {
			output.close();

			in.close();
		}

	}

}
