/*
 * Runs one XML-typed table through its whole life through the driver, all on one Statement. It
 * stores a schema under a URL and creates a table whose DOC column is bound to that URL. It then
 * inserts two documents, queries and updates them by XPath and deletes a row. Last it drops the
 * table and then the schema. The order matters: the schema must exist before the XMLTYPE column
 * that names it, and the table is dropped before its schema is unloaded. print runs each query and
 * writes its rows to standard output.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Uses the XML-aware driver against the local database test and prints what comes back.
 */
public class Example {

    /**
     * A book element with a title of at most 100 characters, a decimal price and an integer year
     * attribute. The text is spliced between single quotes in LOAD SCHEMA, so it uses only double
     * quotes inside.
     */
    static final String SCHEMA = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
            + "<xs:element name=\"book\"><xs:complexType><xs:sequence>"
            + "<xs:element name=\"title\"><xs:simpleType><xs:restriction base=\"xs:string\">"
            + "<xs:maxLength value=\"100\"/></xs:restriction></xs:simpleType></xs:element>"
            + "<xs:element name=\"price\" type=\"xs:decimal\"/></xs:sequence>"
            + "<xs:attribute name=\"year\" type=\"xs:integer\"/></xs:complexType></xs:element></xs:schema>";

    public static void main(String[] args) throws Exception {
        // The driver class is loaded by name before getConnection, so the URL below can be matched
        // to it.
        Class.forName("com.mysql.jdbc.XMLDriver");
        Connection con = DriverManager.getConnection(
                "jdbc:mysql://localhost/test?useUnicode=true&characterEncoding=utf8", "root", "");
        Statement st = con.createStatement();
        // The first argument is the key the schema is stored under; XMLTYPE in the next statement
        // refers to the schema by that same URL.
        st.execute("LOAD SCHEMA 'http://localhost/xsd/book.xsd', '" + SCHEMA + "'");
        st.execute("CREATE TABLE books (ID INT, DOC XMLTYPE('http://localhost/xsd/book.xsd'))");
        // Both documents must match SCHEMA. Their years, 1999 and 2021, drive the filter below.
        st.execute("INSERT INTO books (ID, DOC) VALUES (1, '<book year=\"1999\"><title>Old tales</title><price>12.5</price></book>')");
        st.execute("INSERT INTO books (ID, DOC) VALUES (2, '<book year=\"2021\"><title>New tales</title><price>30</price></book>')");
        con.commit();

        // The year filter keeps only row 2 (2021 > 2000), so one row is printed: its ID and its
        // title text.
        print(st, "SELECT ID, XML(DOC, 'book/title') FROM books WHERE XML(DOC, 'book/@year') > 2000");
        print(st, "SELECT DOC FROM books WHERE ID = 1");
        // Only the price leaf of document 1 is changed, from 12.5 to 9.9; the query after it reads
        // the new value back.
        st.execute("UPDATE books SET XML(DOC, 'book/price') = 9.9 WHERE ID = 1");
        print(st, "SELECT ID, XML(DOC, 'book/price') FROM books WHERE ID = 1");
        st.execute("DELETE FROM books WHERE ID = 2");
        print(st, "SELECT ID FROM books");
        con.commit();

        st.execute("DROP TABLE books");
        st.execute("UNLOAD SCHEMA 'http://localhost/xsd/book.xsd'");
        con.close();
    }

    /**
     * Prints the SQL, then one line per row. Each line is indented by two spaces, and its columns,
     * counted from 1, are joined by " | ". A null column prints as "null", because
     * StringBuilder.append does that with a null String.
     */
    static void print(Statement st, String sql) throws Exception {
        System.out.println(sql);
        ResultSet rs = st.executeQuery(sql);
        int columns = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            StringBuilder row = new StringBuilder("  ");
            for (int i = 1; i <= columns; i++) {
                row.append(i > 1 ? " | " : "").append(rs.getString(i));
            }
            System.out.println(row);
        }
    }
}
