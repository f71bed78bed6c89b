package de.elronia.XPath;

/* 
 * This class represents a node test.
 * 
 */
public class NodeTest
	implements SQLable {
	
	/**
	 * Produces no clause and always returns null.
	 */
	public Clause getSQLClause(Clause cl) {
		
		return null;
	}

	
}
