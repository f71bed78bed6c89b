package execute;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.xerces.impl.Constants;
import org.apache.xerces.parsers.XMLDocumentParser;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLParserConfiguration;
import org.apache.xerces.xs.ElementPSVI;
import org.apache.xerces.xs.ItemPSVI;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;

/**
 * Feeds the events of a validated document to a NodeWriter. One counter numbers the nodes: each
 * node takes X when it starts and Y when it ends; the root row has X = 1.
 */
public class JDBCXMLWriter extends XMLDocumentParser {

	/** An open node: the root row or an element. */
	static class OpenNode {
		String key;
		int depth;
		int children = 0;
		HashMap nameCounts = new HashMap();
		StringBuffer text = new StringBuffer();

		OpenNode(String key, int depth) {
			this.key = key;
			this.depth = depth;
		}

		/** Counts one more child of that name and gives its position among them. */
		int nameDepthId(String name) {
			Integer n = (Integer) nameCounts.get(name);
			int pos = n == null ? 1 : n.intValue() + 1;
			nameCounts.put(name, new Integer(pos));
			return pos;
		}
	}

	protected String rootID;
	protected NodeWriter writer;
	protected LinkedList open = new LinkedList();
	protected int counter = 1;
	protected boolean declared = false;

	public JDBCXMLWriter(String rootID, XMLParserConfiguration config, Connection con, String table, String column) {
		super(config);
		config.setEntityResolver(new NodeWriterEntityResolver(con));
		this.rootID = rootID;
		writer = new NodeWriter(con, table, column, rootID);
	}

	public void startDocument(XMLLocator locator, String encoding, NamespaceContext nsContext, Augmentations augs) throws XNIException {
		try {
			writer.startDocument(rootID);
		} catch (SQLException e) {
			throw new XNIException(e);
		}
		open.addFirst(new OpenNode(rootID, 0));
		counter++;
	}

	public void xmlDecl(String version, String encoding, String standalone, Augmentations augs) throws XNIException {
		try {
			writer.XMLDecl(version, encoding, standalone);
		} catch (SQLException e) {
			throw new XNIException(e);
		}
		declared = true;
	}

	public void startElement(QName element, XMLAttributes attributes, Augmentations augs) throws XNIException {
		OpenNode parent = (OpenNode) open.getFirst();
		try {
			flushText(parent);
			String key = writer.startElement(counter++, parent.key, parent.depth + 1, ++parent.children,
					parent.nameDepthId(element.rawname), 0, 0, element.prefix, element.localpart);
			for (int i = 0; i < attributes.getLength(); i++) {
				int kind = builtInKind((ItemPSVI) attributes.getAugmentations(i).getItem(Constants.ATTRIBUTE_PSVI));
				writer.addAttribute(key, attributes.getPrefix(i), attributes.getLocalName(i), attributes.getValue(i),
						PSVITypesToDBTypes.toDBTypeForAttributes(kind), kind);
			}
			open.addFirst(new OpenNode(key, parent.depth + 1));
		} catch (SQLException e) {
			throw new XNIException(e);
		}
	}

	public void emptyElement(QName element, XMLAttributes attributes, Augmentations augs) throws XNIException {
		startElement(element, attributes, augs);
		endElement(element, augs);
	}

	public void characters(XMLString text, Augmentations augs) throws XNIException {
		((OpenNode) open.getFirst()).text.append(text.ch, text.offset, text.length);
	}

	/** A simple-typed element keeps its text as its value; a complex one gets PSVI type -1. */
	public void endElement(QName element, Augmentations augs) throws XNIException {
		OpenNode node = (OpenNode) open.removeFirst();
		ElementPSVI psvi = (ElementPSVI) augs.getItem(Constants.ELEMENT_PSVI);
		int kind = builtInKind(psvi);
		try {
			String value = null;
			if (kind == -1)
				flushText(node);
			else
				value = node.text.toString();
			writer.endElement(node.key, counter++, value, kind, psvi);
		} catch (SQLException e) {
			throw new XNIException(e);
		}
	}

	public void comment(XMLString text, Augmentations augs) throws XNIException {
		OpenNode parent = (OpenNode) open.getFirst();
		try {
			flushText(parent);
			writer.addComment(parent.key, counter, counter + 1, text.toString(), parent.depth + 1,
					++parent.children, parent.nameDepthId("#comment"), 0, 0);
		} catch (SQLException e) {
			throw new XNIException(e);
		}
		counter += 2;
	}

	/** The reader prints a processing instruction's value as it is, so the whole markup is stored. */
	public void processingInstruction(String target, XMLString data, Augmentations augs) throws XNIException {
		OpenNode parent = (OpenNode) open.getFirst();
		String pi = "<?" + target + (data.length > 0 ? " " + data : "") + "?>";
		try {
			flushText(parent);
			writer.addProcessing(parent.key, counter, counter + 1, pi, parent.depth + 1,
					++parent.children, parent.nameDepthId("#pi"), 0, 0);
		} catch (SQLException e) {
			throw new XNIException(e);
		}
		counter += 2;
	}

	/** A document without a declaration is stored as version 1.0, so that it reads back well-formed. */
	public void endDocument(Augmentations augs) throws XNIException {
		try {
			if (!declared)
				writer.XMLDecl("1.0", null, null);
			writer.endDocument(rootID, counter);
		} catch (SQLException e) {
			throw new XNIException(e);
		}
	}

	/** Non-blank text gathered in a node becomes a text node of it. */
	protected void flushText(OpenNode node) throws SQLException {
		String text = node.text.toString();
		node.text.setLength(0);
		if (text.trim().length() == 0)
			return;
		writer.addText(node.key, counter, counter + 1, text, node.depth + 1, ++node.children,
				node.nameDepthId("#text"), 0, 0);
		counter += 2;
	}

	/** The built-in kind of a simple type, or -1 for a complex or missing type. */
	protected static int builtInKind(ItemPSVI psvi) {
		XSTypeDefinition type = psvi == null ? null : psvi.getTypeDefinition();
		if (type == null || type.getTypeCategory() != XSTypeDefinition.SIMPLE_TYPE)
			return -1;
		return ((XSSimpleTypeDefinition) type).getBuiltInKind();
	}
}
