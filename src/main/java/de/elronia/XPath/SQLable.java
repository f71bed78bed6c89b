package de.elronia.XPath;

/*
 * Marks the classes that are able to produce a SQL Clause out of
 * themselves and their subexpressions.
 * 
 */
public interface SQLable  {
	
	/**
	 * Receives the context clause and returns a new clause for this expression.
	 */
	Clause getSQLClause(Clause context);

}
