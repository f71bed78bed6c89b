/*
 * Database-side steps of the DDL suite, all sharing one connection and depending on what earlier
 * steps left behind. Schemas are loaded first, then plain tables are created, filled, queried and
 * dropped. Then XML-typed tables go through the same cycle, with parallel inserts, XPath queries,
 * updates and deletes, and the schemas are unloaded last. Row and node counts in later steps
 * assume exactly the rows inserted before them. exec, value and count each open and close their
 * own Statement, and tearDown commits after every step.
 */
package test;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import junit.framework.TestCase;

/**
 * The steps of XMLDriverTestDDL.suite(), run in the suite's order on its shared connection
 * XMLDriverTest.con: each does what its name says through the driver and checks the database.
 */
public class DDL extends TestCase {

    /**
     * The URLs are only the keys under which schema texts are stored in xml_form_sch, and XMLTYPE
     * columns name schemas by them.
     */
    static final String PERSON_URL = "http://localhost/xsd/ddl-person.xsd";
    static final String ROLE_URL = "http://localhost/xsd/role.xsd";
    /**
     * One person with two child persons, so each copy holds three person elements. Steps make
     * variants by replacing the first name or the no attribute.
     */
    static final String PERSON = "<person no=\"7\"><name>Eva Roth</name><note>likes chess</note>"
            + "<birth>1960-03-01</birth><married>true</married><childs><person no=\"8\"><name>Finn Roth</name>"
            + "<note>plays the violin</note></person><person no=\"9\"><name>Gina Roth</name>"
            + "<note>reads novels</note></person></childs></person>";
    /**
     * Both the parallel inserts and later expected counts use this, as 1 + THREADS + 1 documents.
     */
    static final int THREADS = 4;

    public DDL(String name) {
        super(name);
    }

    /** Ends each step's transaction, so the suite's connection holds no locks between steps. */
    protected void tearDown() throws Exception {
        XMLDriverTest.con.commit();
    }

    static String resource(String name) throws Exception {
        // Reads a test resource as UTF-8 text, so comparisons with stored schema text are exact.
        return new String(Files.readAllBytes(resourceFile(name).toPath()), "UTF-8");
    }

    static File resourceFile(String name) throws Exception {
        // The resource is looked up under "test/" on the class path and must resolve to a file:
        // URI, because new File(URI) rejects other schemes.
        return new File(DDL.class.getClassLoader().getResource("test/" + name).toURI());
    }

    static boolean exec(String sql) throws SQLException {
        Statement st = XMLDriverTest.con.createStatement();
        try {
            // Returns true only when the statement produced a result set.
            return st.execute(sql);
        } finally {
            st.close();
        }
    }

    /** First column of the first row, null without rows. */
    static String value(String sql) throws SQLException {
        Statement st = XMLDriverTest.con.createStatement();
        try {
            ResultSet rs = st.executeQuery(sql);
            return rs.next() ? rs.getString(1) : null;
        } finally {
            st.close();
        }
    }

    static int count(String sql) throws SQLException {
        // The argument is appended after "from", so it is a table name optionally followed by a
        // where clause.
        return Integer.parseInt(value("select count(*) from " + sql));
    }

    static int tables(String like) throws SQLException {
        // Counts tables in the current database matching a LIKE pattern. An underscore is a
        // wildcard there, which is why it is escaped in patterns below.
        return count("information_schema.tables where table_schema = database() and table_name like '" + like + "'");
    }

    public void testXMLTablePresent() throws Exception {
        // Both catalog tables must exist before any other step.
        assertEquals(2, tables("xml_form_sch") + tables("xml_col_def"));
    }

    public void testLoadSchema() throws Exception {
        exec("LOAD SCHEMA '" + PERSON_URL + "', '" + resource("person.xsd") + "'");
        // The stored content must equal the resource exactly, so the driver keeps the schema text
        // unchanged.
        assertEquals(resource("person.xsd"), value("select content_xml_form_sch from xml_form_sch where url_xml_form_sch = '" + PERSON_URL + "'"));
        assertNotNull(value("select creation_time from xml_form_sch where url_xml_form_sch = '" + PERSON_URL + "'"));
    }

    public void testLoadRoleSchema() throws Exception {
        // Lowercase keywords, a space before the comma and a trailing semicolon must all be
        // accepted.
        exec("load schema '" + ROLE_URL + "' , '" + resource("role.xsd") + "';");
        assertEquals(resource("role.xsd"), value("select content_xml_form_sch from xml_form_sch where url_xml_form_sch = '" + ROLE_URL + "'"));
    }

    public void testLoadRoleSchemaDirect() throws Exception {
        // With no content argument, the stored text must still equal the file's text, so the
        // driver obtains it from the file URL, which becomes the key.
        String url = "file://" + resourceFile("role.xsd").getAbsolutePath();
        exec("LOAD SCHEMA '" + url + "'");
        assertEquals(resource("role.xsd"), value("select content_xml_form_sch from xml_form_sch where url_xml_form_sch = '" + url + "'"));
    }

    public void testCreateTableNoXML() throws Exception {
        exec("CREATE TABLE plain1 (ID INT NOT NULL, NAME VARCHAR(30), BORN DATE)");
        assertEquals(1, tables("plain1"));
        // A table without an XMLTYPE column leaves no row in xml_col_def.
        assertEquals(0, count("xml_col_def where table_name = 'plain1'"));
    }

    public void testInsertTableNoXml() throws Exception {
        // The doubled quote is stored as a single one and read back at the first query in
        // testSelectTableNoXml.
        exec("INSERT INTO plain1 (ID, NAME, BORN) VALUES (1, 'O''Neil', '1970-01-02')");
        exec("INSERT INTO plain1 (ID, NAME, BORN) VALUES (2, 'Smith', NULL)");
        assertEquals(2, count("plain1"));
    }

    public void testSelectTableNoXml() throws Exception {
        assertEquals("O'Neil", value("SELECT NAME FROM plain1 WHERE ID = 1 AND BORN IS NOT NULL"));
        // Only row 2 has a null BORN; no row matches 'nobody'.
        assertEquals("2", value("SELECT ID FROM plain1 WHERE BORN IS NULL OR NAME = 'nobody' ORDER BY ID DESC"));
        assertEquals("1", value("SELECT ID FROM plain1 WHERE ID IN (SELECT ID FROM plain1 WHERE NAME <> 'Smith')"));
        // Row 1 was born in 1970 and row 2 has no date, so no row is expected.
        assertNull(value("SELECT ID FROM plain1 WHERE BORN > SYSDATE"));
    }

    public void testDropTableNoXml() throws Exception {
        exec("DROP TABLE plain1");
        assertEquals(0, tables("plain1"));
    }

    public void testCreateRoleTable1() throws Exception {
        exec("CREATE TABLE role1 (ID INT, R XMLTYPE('" + ROLE_URL + "'))");
        assertEquals(ROLE_URL, value("select url_xml_form_sch from xml_col_def where table_name = 'role1' and col_name = 'R'"));
        // One XMLTYPE column creates 8 tables whose names end in _role1_r.
        assertEquals(8, tables("%\\_role1\\_r"));
        // The base table gets exactly one statistics row with non_unique = 0.
        assertEquals(1, count("information_schema.statistics where table_schema = database() and table_name = 'role1' and non_unique = 0"));
    }

    public void testDropTableRole() throws Exception {
        exec("DROP TABLE role1");
        // Dropping the table must remove every table named after it, as well as its column
        // definition.
        assertEquals(0, tables("%role1%"));
        assertEquals(0, count("xml_col_def where table_name = 'role1'"));
    }

    public void testCreateTable1() throws Exception {
        exec("CREATE TABLE testxml (ID INT NOT NULL, NAME VARCHAR(40), DOC xmltype('" + PERSON_URL + "'))");
        // 9 matches the base table plus the 8 side tables that one XML column produced for role1.
        assertEquals(9, tables("%testxml%"));
    }

    public void testCreateTableUpdaXmlLeaves() throws Exception {
        exec("CREATE TABLE leaves (ID INT, GRP VARCHAR(5), DOC xmltype('" + PERSON_URL + "'))");
        exec("INSERT INTO leaves (ID, GRP, DOC) VALUES (1, 'a', '" + PERSON + "')");
        // Row 2 differs only in its name, so the update below can be shown to touch row 1 alone.
        exec("INSERT INTO leaves (ID, GRP, DOC) VALUES (2, 'a', '" + PERSON.replace("Eva", "Ida") + "')");
        assertEquals("Eva Roth", value("SELECT XML(DOC, 'person/name') FROM leaves WHERE ID = 1"));
    }

    public void testUpdaXmlLeaves() throws Exception {
        exec("UPDATE leaves SET XML(DOC, 'person/name') = 'Eva Berg' WHERE ID = 1");
        // The attribute value is given as a number and reads back as the text "70".
        exec("UPDATE leaves SET XML(DOC, 'person/@no') = 70 WHERE ID = 1");
        assertEquals("Eva Berg", value("SELECT XML(DOC, 'person/name') FROM leaves WHERE ID = 1"));
        assertEquals("70", value("SELECT XML(DOC, 'person/@no') FROM leaves WHERE ID = 1"));
        assertEquals("Ida Roth", value("SELECT XML(DOC, 'person/name') FROM leaves WHERE ID = 2"));
    }

    public void testMinGoupBy() throws Exception {
        // These rows have no DOC. Group a's minimum ID is 1 and group b's is 4, ordered a before
        // b.
        exec("INSERT INTO leaves (ID, GRP) VALUES (5, 'b')");
        exec("INSERT INTO leaves (ID, GRP) VALUES (4, 'b')");
        Statement st = XMLDriverTest.con.createStatement();
        ResultSet rs = st.executeQuery("SELECT MIN(ID), GRP FROM leaves GROUP BY GRP ORDER BY GRP");
        assertTrue(rs.next());
        assertEquals("1", rs.getString(1));
        assertTrue(rs.next());
        assertEquals("4", rs.getString(1));
        assertFalse(rs.next());
        st.close();
        // The step drops its own table, so no later step depends on leaves.
        exec("DROP TABLE leaves");
    }

    public void testInsertElementaryTableXml() throws Exception {
        exec("INSERT INTO testxml (ID, NAME, DOC) VALUES (1, 'first', '" + PERSON + "')");
        String doc = value("SELECT DOC FROM testxml WHERE ID = 1");
        // The document had no XML declaration, yet the stored one starts with one.
        assertTrue(doc, doc.startsWith("<?xml"));
        assertTrue(doc, doc.contains("<person no=\"7\">"));
        assertTrue(doc, doc.contains("Gina Roth"));
        assertTrue(doc, doc.contains("<married>true</married>"));
        assertTrue(doc, doc.contains("1960-03-01"));
        // Two XML columns share one schema, and only B is filled.
        exec("CREATE TABLE two1 (ID INT, A XMLTYPE('" + ROLE_URL + "'), B XMLTYPE('" + ROLE_URL + "'))");
        try {
            exec("INSERT INTO two1 (ID, B) VALUES (1, '<role id=\"a&quot;b&amp;c&lt;d\"><title>t</title><level>2</level></role><!-- end -->')");
            String two = value("SELECT B FROM two1");
            // The escaped characters in the attribute must come back escaped.
            assertTrue(two, two.contains("<role id=\"a&quot;b&amp;c&lt;d\">"));
            // The comment after the root element must stay after it.
            assertTrue(two, two.indexOf("</role>") < two.indexOf("<!--"));
        } finally {
            exec("DROP TABLE two1");
        }
    }

    public void testInsertElementaryParralelXml() throws Exception {
        PreparedStatement ps = XMLDriverTest.con.prepareStatement("INSERT INTO testxml (ID, NAME, DOC) VALUES (?, ?, ?)");
        ps.setInt(1, 2);
        ps.setString(2, "parallel");
        // The second row gets no="2"; testOrderByXml expects it after row 1's 7.
        ps.setString(3, PERSON.replace("\"7\"", "\"2\""));
        ps.execute();
        ps.close();
    }

    public void testInsertParallelXML() throws Exception {
        int before = count("testxml");
        Thread[] threads = new Thread[THREADS];
        for (int i = 0; i < THREADS; i++) {
            threads[i] = new Thread(new MyParalelTest(this));
            threads[i].start();
        }
        for (int i = 0; i < THREADS; i++) {
            threads[i].join();
        }
        assertEquals(before + THREADS, count("testxml"));
        // Each stored document has three person elements, and the table holds rows 1 and 2 plus
        // one per thread.
        assertEquals(3 * (1 + THREADS + 1), count("node_testxml_doc where node_name = 'person'"));
    }

    public void testSelectElementaryXml() throws Exception {
        assertEquals("first", value("SELECT NAME FROM testxml WHERE XML(DOC, 'person/@no') > 5"));
        // position() = 2 picks the second child, Gina, and so the row named first.
        assertEquals("first", value("SELECT NAME FROM testxml WHERE XML(DOC, 'person/childs/person[position() = 2]/name') = 'Gina Roth' AND ID = 1"));
        // Every document so far has married true and a 1960 birth date, so all rows match.
        assertEquals(String.valueOf(1 + THREADS + 1), value("SELECT COUNT(*) FROM testxml WHERE XML(DOC, 'person/married') = TRUE"));
        assertEquals(String.valueOf(1 + THREADS + 1), value("SELECT COUNT(*) FROM testxml WHERE XML(DOC, 'person/birth', DATE) < SYSDATE"));
        assertNull(value("SELECT ID FROM testxml WHERE XML(DOC, 'person/@no') = 99"));
        assertEquals(String.valueOf(1 + THREADS + 1), value("SELECT COUNT(*) FROM testxml WHERE XML(DOC, 'person/note') MATCH 'chess'"));
        // violin occurs only in a child's note, so 0 shows that MATCH searches just the
        // person/note path, not the whole document.
        assertEquals("0", value("SELECT COUNT(*) FROM testxml WHERE XML(DOC, 'person/note') MATCH 'violin'"));
        String all = String.valueOf(1 + THREADS + 1);
        // Every document has descendants below person, so every row counts.
        assertEquals(all, value("SELECT COUNT(*) FROM testxml WHERE XML(DOC, 'person//*') IS NOT NULL"));
        exec("SELECT ID FROM testxml WHERE XML(DOC, 'person//@*') IS NOT NULL");
        assertEquals("first", value("SELECT NAME FROM testxml WHERE XML(DOC, 'person/name') = NULL OR ID = 1"));
        // Row 1's no is 7, which is in the list.
        assertEquals("first", value("SELECT NAME FROM testxml WHERE XML(DOC, 'person/@no') IN (7, 99)"));
        // the temporary tables of MATCH inside a union, IN or EXISTS live until the whole query has run
        assertEquals("first", value("SELECT NAME FROM testxml WHERE XML(DOC, 'person/note') MATCH 'chess' AND ID = 1 UNION SELECT NAME FROM testxml WHERE ID = 1"));
        assertEquals(all, value("SELECT COUNT(*) FROM testxml WHERE ID IN (SELECT ID FROM testxml WHERE XML(DOC, 'person/note') MATCH 'chess')"));
        assertEquals(all, value("SELECT COUNT(*) FROM testxml WHERE EXISTS (SELECT ID FROM testxml WHERE XML(DOC, 'person/note') MATCH 'chess')"));
    }

    public void testOrderByXml() throws Exception {
        Statement st = XMLDriverTest.con.createStatement();
        // NUMBER makes the XML sort key numeric. Row 1 with no 7 must come first and row 2 with no
        // 2 next.
        ResultSet rs = st.executeQuery("SELECT ID, XML(DOC, 'person/@no') FROM testxml ORDER BY XML(DOC, 'person/@no', NUMBER) DESC, ID");
        assertTrue(rs.next());
        assertEquals("1", rs.getString(1));
        assertEquals("7", rs.getString(2));
        assertTrue(rs.next());
        assertEquals("2", rs.getString(2));
        st.close();
    }

    public void testInsertDeleteElementaryTableXml() throws Exception {
        exec("INSERT INTO testxml (ID, NAME, DOC) VALUES (3, 'gone', '" + PERSON.replace("Eva", "Olga") + "')");
        // The node count is taken after the insert, so the delete must lower it.
        int nodes = count("node_testxml_doc");
        exec("DELETE FROM testxml WHERE ID = 3");
        assertEquals(0, count("testxml where ID = 3"));
        assertTrue(count("node_testxml_doc") < nodes);
        // The deleted document's string values must leave the value table too.
        assertEquals(0, count("st_testxml_doc where value = 'Olga Roth'"));
    }

    public void testCreateTablePrep() throws Exception {
        PreparedStatement ps = XMLDriverTest.con.prepareStatement("CREATE TABLE prep1 (ID INT, NAME VARCHAR(20))");
        ps.execute();
        ps.close();
        assertEquals(1, tables("prep1"));
    }

    public void testInsertPrep() throws Exception {
        PreparedStatement ps = XMLDriverTest.con.prepareStatement("INSERT INTO prep1 (ID, NAME) VALUES (?, ?)");
        ps.setString(1, "11");
        // A later set on the same index replaces the earlier one, so the row gets ID 10.
        ps.setInt(1, 10);
        ps.setString(2, "it's");
        ps.execute();
        ps.close();
        ps = XMLDriverTest.con.prepareStatement("UPDATE prep1 SET NAME = ? WHERE ID = ?");
        ps.setString(1, "renamed");
        ps.setInt(2, 10);
        ps.execute();
        ps.close();
        // Placeholders are allowed in an XPath comparison as well as in a plain one.
        ps = XMLDriverTest.con.prepareStatement("SELECT NAME FROM testxml WHERE XML(DOC, 'person/@no') = ? AND ID = ?");
        ps.setInt(1, 7);
        ps.setInt(2, 1);
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        assertEquals("first", rs.getString(1));
        ps.close();
        assertEquals("renamed", value("SELECT NAME FROM prep1 WHERE ID = 10"));
        // The ? inside the quoted literal is text, not a placeholder, so only index 1 is set.
        ps = XMLDriverTest.con.prepareStatement("INSERT INTO prep1 (ID, NAME) VALUES (?, 'why?')");
        ps.setInt(1, 12);
        ps.execute();
        ps.close();
        assertEquals("why?", value("SELECT NAME FROM prep1 WHERE ID = 12"));
    }

    public void testUpdateNoPrep() throws Exception {
        exec("UPDATE prep1 SET NAME = 'plain' WHERE ID = 10");
        assertEquals("plain", value("SELECT NAME FROM prep1 WHERE ID = 10"));
        // prep1 is no longer needed after this step.
        exec("DROP TABLE prep1");
        // Replaces the whole document of row 1 and a plain column in one statement.
        exec("UPDATE testxml SET DOC = '" + PERSON.replace("Eva", "Vera") + "', NAME = 'whole' WHERE ID = 1");
        assertEquals("Vera Roth", value("SELECT XML(DOC, 'person/name') FROM testxml WHERE ID = 1"));
        assertEquals("whole", value("SELECT NAME FROM testxml WHERE ID = 1"));
        // The DOC column holds the id used in the value table, so this checks that the old
        // document's values are gone for row 1 only.
        assertEquals(0, count("st_testxml_doc where value = 'Eva Roth' and id_xml_col_values = (select DOC from testxml where ID = 1)"));
    }

    public void testDroptestxml() throws Exception {
        exec("DROP TABLE testxml");
        assertEquals(0, tables("%testxml%"));
        // Dropping the table must remove its 9 tables and its column definition.
        assertEquals(0, count("xml_col_def where table_name = 'testxml'"));
    }

    public void testUnLoadSchema() throws Exception {
        exec("UNLOAD SCHEMA '" + PERSON_URL + "'");
        // Unloading runs after every table using this schema has been dropped.
        assertEquals(0, count("xml_form_sch where url_xml_form_sch = '" + PERSON_URL + "'"));
    }

    public void testUnLoadRoleSchema() throws Exception {
        exec("UNLOAD SCHEMA '" + ROLE_URL + "'");
        // The file-URL copy stored by testLoadRoleSchemaDirect is removed too, and the LIKE
        // pattern covers both keys.
        exec("UNLOAD SCHEMA 'file://" + resourceFile("role.xsd").getAbsolutePath() + "'");
        assertEquals(0, count("xml_form_sch where url_xml_form_sch like '%role.xsd'"));
    }
}
