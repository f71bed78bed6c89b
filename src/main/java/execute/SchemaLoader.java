/*
 * Reads schema text from a local file or a URL and stores it in the database through a
 * caller-supplied insert statement. loadSchema returns the text, which the caller then passes to
 * StoreSchema; failures in either step surface as SQLException.
 */
package execute;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SchemaLoader {


    protected String loadSchema(String source ) throws SQLException{

        // strip the enclosing delimiters
        source = source.substring(1,source.length()-1);
        InputStream inputStream = null;

        if (source.startsWith("FILE") || source.startsWith("file")) {
            try {
                String fileName = source.substring(7,source.length());
                inputStream = new FileInputStream(fileName);
            } catch (FileNotFoundException ex1) {
                throw new SQLException("File not fount in load schema");
            }
        }

        if (source.startsWith("http")||source.startsWith("HTTP")) {
            try {
                URL url = new URL(source);
                inputStream = url.openStream();
            } catch (IOException ex) {
                throw new SQLException("Url not found or incorrect in load schema");
            }
        }

        if (inputStream == null)
            throw new SQLException("Schema source must start with file or http in load schema");

        // Bytes are copied one at a time and turned into a String with the platform default
        // charset.
        ByteArrayOutputStream res = new ByteArrayOutputStream();

        try {
            int c = ' ';

            while (true) {
                c = inputStream.read();

                if (c == -1) break;

                res.write(c);
            }
        } catch (IOException e) {
            throw new SQLException("Schema could not be read in load schema: " + e.getMessage());
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }

        return res.toString();
    }

    /**
     * insertCommand must take the schema name as parameter 1 and the text as parameter 2; the
     * commit runs only after a successful update, so a failed insert leaves the transaction
     * uncommitted.
     */
    protected void StoreSchema(Connection con, String insertCommand,String schemaName, String schema) throws SQLException{
        PreparedStatement ps = con.prepareStatement(insertCommand);
        StringReader reader = new StringReader(schema);
        ps.setString(1,schemaName);
        ps.setCharacterStream(2,reader,schema.length());
        try {
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        reader.close();
        con.commit();
    }
}
