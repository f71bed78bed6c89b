package de.elronia.XPath;

/* 
 * This class represents a node test.
 * 
 */
public class NodeTest
	implements SQLable {

	private String name;

	public NodeTest(String name) {
		this.name = name;
	}

	/**
	 * The name tested, "*" for any name.
	 */
	public String toString() {
		return name;
	}
	
	/**
	 * Produces no clause and always returns null.
	 */
	public Clause getSQLClause(Clause cl) {
		
		return null;
	}

	
}
