/*
 * Integration tests for the XML-aware JDBC driver on database test, sharing one connection per
 * test that setUp opens and tearDown commits and closes. Statements go through exec and value,
 * which open and close their own Statement each call. Command-line mains run in child JVMs through
 * captureMain, so they see only committed rows and their output is checked as text. Tests that
 * create tables or load schemas drop or unload them in finally, and an embedded HTTP server serves
 * a schema whole and cut short to drive LOAD SCHEMA over http.
 */
package test;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.mysql.jdbc.XMLPreparedStatement;
import com.mysql.jdbc.XMLResultSet;
import com.sun.net.httpserver.HttpServer;

import junit.framework.TestCase;

/**
 * The command-line entry points, schemas served over http, tables created from selects, and the
 * error paths of the driver, on database test.
 */
public class EntryPointsTest extends TestCase {

    /**
     * Key for a schema whose content is given inline in LOAD SCHEMA; the same string is passed to
     * XMLTYPE so the column is tied to that schema.
     */
    static final String A_URL = "http://localhost/xsd/entry-a.xsd";

    /**
     * Replaced in every setUp, so no test sees another's connection.
     */
    Connection con;

    protected void setUp() throws Exception {
        con = DatabaseConnection.getConnection();
    }

    protected void tearDown() throws Exception {
        // Commit comes before close so work the test left pending is kept rather than discarded
        // with the connection.
        con.commit();
        con.close();
    }

    /**
     * Returns execute's flag, true when a result set came back; the statement is closed even when
     * execute throws, and the SQLException still reaches the caller, which assertFails relies on.
     */
    boolean exec(String sql) throws SQLException {
        Statement st = con.createStatement();
        try {
            return st.execute(sql);
        } finally {
            st.close();
        }
    }

    String value(String sql) throws SQLException {
        Statement st = con.createStatement();
        try {
            ResultSet rs = st.executeQuery(sql);
            // Only the first column of the first row is read; no rows gives null, which
            // testLoadSchemaFromHttp uses to see an unloaded schema.
            return rs.next() ? rs.getString(1) : null;
        } finally {
            st.close();
        }
    }

    /** Runs the main in a JVM of its own, as from the command line: its connection ends with it. */
    static String captureMain(Class main, String[] args) throws Exception {
        // Child JVM uses the same java binary and classpath as the test run.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        // Stderr goes to the test's own console; stdout is read to the end before waitFor so a
        // full pipe cannot stall the child, and the exit code is ignored.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(process.getInputStream().readAllBytes(), "UTF-8");
        process.waitFor();
        return out;
    }

    String structureTables(String table) throws SQLException {
        // The backslashes make each underscore literal in LIKE, so for ts1 the pattern is
        // '%\_ts1\_c' and only names ending in _ts1_c are counted; the count comes back as a
        // string such as "8".
        return value("select count(*) from information_schema.tables where table_schema = database() and table_name like '%\\_" + table + "\\_c'");
    }

    public void testTableStructureHandlerMain() throws Exception {
        exec("CREATE TABLE ts1 (c VARCHAR(22), UNIQUE (c)) ENGINE=InnoDB DEFAULT CHARACTER SET utf8");
        try {
            // Option -c is expected to create eight matching tables for column c, and -d to remove
            // all of them.
            captureMain(execute.TableStructureHandler.class, new String[] {"-c", "ts1", "c"});
            assertEquals("8", structureTables("ts1"));
            captureMain(execute.TableStructureHandler.class, new String[] {"-d", "ts1", "c"});
            assertEquals("0", structureTables("ts1"));
        } finally {
            exec("DROP TABLE IF EXISTS ts1");
        }
    }

    public void testJDBCXMLReaderMain() throws Exception {
        exec("LOAD SCHEMA '" + A_URL + "', '<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"a\">"
                + "<xs:complexType><xs:attribute name=\"n\" type=\"xs:integer\"/></xs:complexType></xs:element></xs:schema>'");
        try {
            exec("CREATE TABLE tableA (ID INT, colonneA XMLTYPE('" + A_URL + "'))");
            exec("INSERT INTO tableA (ID, colonneA) VALUES (1, '<?xml version=\"1.0\" encoding=\"UTF-8\"?><a n=\"1\"/>')");
            exec("INSERT INTO tableA (ID, colonneA) VALUES (2, '<a n=\"2\"></a>')");
            // Commit is needed because the reader runs in another JVM on its own connection.
            con.commit();
            String out = captureMain(execute.JDBCXMLReader.class, new String[0]);
            // The expected output has two spaces after <?xml and the self-closed <a/> as a start
            // and end tag pair, so the text is not the stored input echoed back.
            assertTrue(out, out.contains("<?xml  version=\"1.0\" encoding=\"UTF-8\"?><a n=\"1\"></a>"));
            assertTrue(out, out.contains("<a n=\"2\"></a>"));
        } finally {
            exec("DROP TABLE tableA");
            exec("UNLOAD SCHEMA '" + A_URL + "'");
        }
    }

    public void testGenerateIDMain() throws Exception {
        // Six lines are expected: the first an id of 22 digits followed by its length, then
        // 22-digit ids each differing from the line before.
        String[] lines = captureMain(parsing.sql.GenerateID.class, new String[0]).split("\n");
        assertEquals(6, lines.length);
        assertTrue(lines[0], lines[0].matches("\\d{22} length=22"));
        for (int i = 1; i < lines.length; i++) {
            assertTrue(lines[i], lines[i].matches("\\d{22}"));
            assertFalse(lines[i].equals(lines[i - 1]));
        }
    }

    public void testLoadSchemaFromHttp() throws Exception {
        // Port 0 lets the system choose a free port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final byte[] schema = DDL.resource("role.xsd").getBytes("UTF-8");
        server.createContext("/xsd/role.xsd", exchange -> {
            exchange.sendResponseHeaders(200, schema.length);
            exchange.getResponseBody().write(schema);
            exchange.close();
        });
        server.createContext("/xsd/cut.xsd", exchange -> {
            // Length 0 starts a chunked reply; half the schema is sent and the handler then
            // throws, so the body ends without its final chunk.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(schema, 0, schema.length / 2);
            exchange.getResponseBody().flush();
            throw new java.io.IOException("connection lost");
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/xsd/role.xsd";
        try {
            // A schema fetched only in part must make LOAD SCHEMA fail.
            assertFails("LOAD SCHEMA 'http://127.0.0.1:" + server.getAddress().getPort() + "/xsd/cut.xsd'");
            exec("LOAD SCHEMA '" + url + "'");
            // The stored content must match the served resource exactly.
            assertEquals(DDL.resource("role.xsd"), value("select content_xml_form_sch from xml_form_sch where url_xml_form_sch = '" + url + "'"));
            exec("UNLOAD SCHEMA '" + url + "'");
            assertNull(value("select url_xml_form_sch from xml_form_sch where url_xml_form_sch = '" + url + "'"));
        } finally {
            server.stop(0);
        }
    }

    public void testCreateTableFromSelect() throws Exception {
        exec("CREATE TABLE src1 (ID INT, NAME VARCHAR(10))");
        exec("INSERT INTO src1 (ID, NAME) VALUES (1, 'a')");
        exec("INSERT INTO src1 (ID, NAME) VALUES (2, 'b')");
        try {
            exec("CREATE TABLE copy1 AS SELECT ID, NAME FROM src1 WHERE ID > 1");
            assertEquals("b", value("SELECT NAME FROM copy1"));
            // ID 1 comes from src1 because copy1 lacks it and ID 2 from copy1, so the union holds
            // 2 rows; the temporary table is not dropped and lasts only as long as the session.
            exec("CREATE TEMPORARY TABLE tmp1 SELECT ID FROM src1 WHERE NOT EXISTS (SELECT ID FROM copy1 WHERE copy1.ID = src1.ID) UNION SELECT ID FROM copy1");
            assertEquals("2", value("SELECT COUNT(*) FROM tmp1"));
        } finally {
            exec("DROP TABLE src1");
            exec("DROP TABLE IF EXISTS copy1");
        }
    }

    public void testResultSetsAndParameters() throws Exception {
        // Even a plain Statement returns the driver's XMLResultSet.
        assertTrue(con.createStatement().executeQuery("SELECT URL_XML_FORM_SCH FROM xml_form_sch") instanceof XMLResultSet);
        PreparedStatement ps = con.prepareStatement("SELECT ? FROM xml_col_def WHERE 1 = ?");
        ps.setString(1, "it's \\ ok");
        ps.setInt(2, 1);
        // The string parameter is quoted with its single quote doubled and its backslash doubled,
        // so it's \ ok becomes 'it''s \\ ok', while the int is inlined bare.
        assertEquals("SELECT 'it''s \\\\ ok' FROM xml_col_def WHERE 1 = 1", ((XMLPreparedStatement) ps).getQueryWithParams());
        assertTrue(ps.executeQuery() instanceof XMLResultSet);
        ps.close();
    }

    public void testErrorsReachTheCaller() throws Exception {
        exec("LOAD SCHEMA 'http://localhost/xsd/err.xsd', '" + DDL.resource("role.xsd") + "'");
        exec("CREATE TABLE err1 (ID INT, R XMLTYPE('http://localhost/xsd/err.xsd'))");
        // This name is 53 characters, past the forty-five its inserted element is expected to
        // overflow.
        String name = "an_element_name_longer_than_the_forty_five_characters";
        exec("LOAD SCHEMA 'http://localhost/xsd/long.xsd', '<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
                + "<xs:element name=\"" + name + "\" type=\"xs:string\"/></xs:schema>'");
        exec("CREATE TABLE long1 (ID INT, D XMLTYPE('http://localhost/xsd/long.xsd'))");
        try {
            // Failures expected in turn: an unreadable file URL, an unclosed root element, a
            // malformed path, a misspelled keyword and the overlong element name.
            assertFails("LOAD SCHEMA 'file:///no/such/schema.xsd'");
            assertFails("INSERT INTO err1 (ID, R) VALUES (1, '<role><title>x</title>')");
            assertFails("SELECT ID FROM err1 WHERE XML(R, 'role/[') = 1");
            assertFails("SELEKT 1");
            assertFails("INSERT INTO long1 (ID, D) VALUES (1, '<" + name + ">text</" + name + ">')");
            // a document whose nodes can no longer be read is not passed off as a whole one
            exec("INSERT INTO err1 (ID, R) VALUES (2, '<role><title>x</title><level>1</level></role>')");
            // t_err1_r carries the names of table err1 and column R; dropping it is what leaves
            // the stored document unreadable for the next select.
            exec("DROP TABLE t_err1_r");
            try {
                value("SELECT R FROM err1 WHERE ID = 2");
                fail("truncated document read");
            } catch (SQLException expected) {
            }
        } finally {
            // Each table is dropped before the schema its XMLTYPE column names is unloaded.
            exec("DROP TABLE err1");
            exec("UNLOAD SCHEMA 'http://localhost/xsd/err.xsd'");
            exec("DROP TABLE long1");
            exec("UNLOAD SCHEMA 'http://localhost/xsd/long.xsd'");
        }
    }

    public void testNonAsciiTextRoundTrips() throws Exception {
        exec("LOAD SCHEMA 'http://localhost/xsd/u.xsd', '" + DDL.resource("person.xsd") + "'");
        exec("CREATE TABLE u1 (ID INT, NOTE VARCHAR(20), D XMLTYPE('http://localhost/xsd/u.xsd'))");
        try {
            PreparedStatement ps = con.prepareStatement("INSERT INTO u1 (ID, NOTE, D) VALUES (1, ?, ?)");
            // Non-ASCII text goes through setString into both a plain VARCHAR and an XML column.
            ps.setString(1, "Öl Çà");
            ps.setString(2, "<person><name>Zoë Ünal</name></person>");
            ps.execute();
            ps.close();
            assertEquals("Öl Çà", value("SELECT NOTE FROM u1 WHERE XML(D, 'person/name') = 'Zoë Ünal'"));
            // Element text is expected back wrapped in a CDATA section.
            assertTrue(value("SELECT D FROM u1").contains("<name><![CDATA[Zoë Ünal]]></name>"));
        } finally {
            exec("DROP TABLE u1");
            exec("UNLOAD SCHEMA 'http://localhost/xsd/u.xsd'");
        }
    }

    /**
     * Passes only when exec throws SQLException; success fails with the SQL as message, and other
     * exceptions propagate.
     */
    void assertFails(String sql) {
        try {
            exec(sql);
            fail(sql);
        } catch (SQLException expected) {
        }
    }
}
