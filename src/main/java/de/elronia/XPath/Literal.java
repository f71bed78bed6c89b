package de.elronia.XPath;

/** This class represents a literal string.
 *
 */
public class Literal
	extends Expr {
		
	String value;

	public Literal(String thevalue) {
		value=thevalue;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Wraps the raw value in single quotes. A null value renders as 'null'.
	 */
	public String toString() {
		return "'"+value+"'";
	}
}
