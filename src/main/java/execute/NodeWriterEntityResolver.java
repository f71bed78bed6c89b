/*
 * Resolves schema references during Xerces parsing by serving schema text stored in the
 * xml_form_sch table instead of fetching it from its system id. resolveEntity first checks two
 * static caches shared by every resolver instance, one holding schema text and one holding the
 * creation_time read with it, both keyed by the expanded system id. A cached entry is reused only
 * when cachedSchemaUpToDate finds no row with a later creation_time; otherwise the row is read
 * again and both caches are refreshed together. Database errors reach the parser as IOException.
 */
package execute;

import com.mysql.jdbc.PreparedStatement;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;

public class NodeWriterEntityResolver implements XMLEntityResolver {

    protected Connection  con;
    /**
     * Maps expanded system id to schema text; being static, entries persist across resolvers and
     * connections.
     */
    protected static Hashtable cachedSchemasStrings = new Hashtable();
    /**
     * Maps the same keys to the creation_time read with each text, which cachedSchemaUpToDate
     * compares against.
     */
    protected static Hashtable cachedSchemaTimeStamps = new Hashtable();

    public NodeWriterEntityResolver(Connection con) {
        this.con = con;

    }

    public XMLInputSource resolveEntity(XMLResourceIdentifier resourceIdentifier)
            throws XNIException, IOException {

        String key = resourceIdentifier.getExpandedSystemId();
        String theSchema = (String) cachedSchemasStrings.get(key);

        // Cached text with no stored timestamp counts as stale, because cachedSchemaUpToDate
        // returns false when the timestamp is missing.
        if (theSchema != null && cachedSchemaUpToDate(key, con)) {
            StringReader strr = new StringReader(theSchema);

            // The schema is handed over as a character stream, so the parser reads the cached text
            // instead of opening the system id, while the base system id is kept for relative
            // references.
            return new XMLInputSource(resourceIdentifier.getPublicId(),
                    null,
                    resourceIdentifier.getBaseSystemId(),
                    strr,
                    "UTF-8");
        }

        java.sql.PreparedStatement st = null;
        ResultSet rs = null;

        try {
            st = con.prepareStatement("select content_xml_form_sch,creation_time from xml_form_sch where url_xml_form_sch = ?");
            st.setString(1, resourceIdentifier.getExpandedSystemId());
            st.execute();
            rs = st.getResultSet();

            if (!rs.next()) {
                // An unknown system id fails with an IOException that carries no message.
                throw new IOException();
            } else {
                theSchema = rs.getString(1);
                Timestamp ts = rs.getTimestamp(2);
                // Closing and nulling here keeps the finally block from closing them a second
                // time.
                rs.close();
                rs = null;
                st.close();
                st = null;
                // Both maps are written together so a later lookup finds text and timestamp from
                // the same row.
                cachedSchemasStrings.put(resourceIdentifier.getExpandedSystemId(), theSchema);
                cachedSchemaTimeStamps.put(resourceIdentifier.getExpandedSystemId(), ts);

                StringReader strr = new StringReader(theSchema);

                return new XMLInputSource(resourceIdentifier.getPublicId(),
                        null,
                        resourceIdentifier.getBaseSystemId(),
                        strr,
                        "UTF-8");
            }
        } catch (SQLException ex) {

            // Only the message is kept, because resolveEntity may throw only XNIException or
            // IOException.
            throw new IOException(ex.getMessage());
        } finally {
            try {
                if (rs != null) rs.close();
                if (st != null) st.close();
            } catch (SQLException ex1) {
                throw new IOException(ex1.getMessage());
            }
        }
    }

    /**
     * Asks for a row with the same url and a strictly later creation_time: cached at 10:00 and
     * stored again at 10:05 yields a row, so false and resolveEntity reloads; a row still at 10:00
     * yields none, so true. The cast expects the connection to hand out MySQL driver statements.
     */
    boolean cachedSchemaUpToDate(String key, Connection con) throws IOException {
        Timestamp ts = (Timestamp) cachedSchemaTimeStamps.get(key);

        if (ts == null) {
            return false;
        }

        PreparedStatement st = null;
        ResultSet rs = null;

        try {
            st = (PreparedStatement) con.prepareStatement("select content_xml_form_sch from xml_form_sch where url_xml_form_sch = ? and creation_time > ?");
            st.setString(1, key);
            st.setTimestamp(2, ts);
            st.execute();
            rs = st.getResultSet();

            if (rs.next()) { //an update took place => out dated
                return false;
            }
            //the stored schema is not newer than the cached one
            //hence up to date
            return true;
        } catch (SQLException ex) {
            throw new IOException(ex.getMessage());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex1) {
                    throw new IOException(ex1.getMessage());
                }
            }

            if (st != null) {
                try {
                    st.close();
                } catch (SQLException ex2) {
                    throw new IOException(ex2.getMessage());
                }
            }
        }
    }
}
