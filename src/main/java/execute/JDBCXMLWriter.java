package execute;

import java.sql.Connection;

import org.apache.xerces.parsers.XMLDocumentParser;
import org.apache.xerces.xni.parser.XMLParserConfiguration;

public class JDBCXMLWriter extends XMLDocumentParser {
	public JDBCXMLWriter(String rootID, XMLParserConfiguration config, Connection con, String table, String column) {
		super(config);
	}
}
